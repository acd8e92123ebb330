/*
 * Drives an email sign-up screen that sits over a looping background video. onCreate lets
 * ViewUtils.inject read the annotations, makes the window full screen and wires the three buttons.
 * If the video is not yet in app-private storage, onCreate copies it there from the raw resource,
 * then starts playback and a fade of the app name. The verify button posts a getCode request for
 * the typed address to AppContext.url. The next button checks the account, code and password
 * fields and passes all three to PersonInfoActivity in an Intent, without a network call of its
 * own.
 */
package com.evvito;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.evvito.context.AppContext;
import com.evvito.utils.ParamsCheckutil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

@ContentView(R.layout.activity_email_regist)
public class EmailRegistActivity extends BaseActivity implements View.OnClickListener {
    private InputType inputType;
    private boolean isLogin;
    @ViewInject(R.id.ar_account)
    EditText accountEt;
    @ViewInject(R.id.ar_pass)
    EditText pwdEt;
    @ViewInject(R.id.ar_verify)
    TextView verify;
    @ViewInject(R.id.bt_next)
    TextView next;
    @ViewInject(R.id.ar_vcode)
    EditText verification;
    @ViewInject(R.id.ar_back)
    ImageView back;
    public static final String VIDEO_NAME ="login_video.mp4";
    private VideoView mVideoView;
    private TextView appName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.inputType = InputType.NONE;
        // Must run before any ViewInject field below is used, because until injection those fields
        // are null.
        ViewUtils.inject(this);
        //去掉信息栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Setting Typeface.DEFAULT on these fields keeps them in the same face as the other
        // inputs, where password-type fields would otherwise render in monospace.
        verification.setTypeface(Typeface.DEFAULT);
        pwdEt.setTypeface(Typeface.DEFAULT);
        verify.setOnClickListener(this);
        back.setOnClickListener(this);
        next.setOnClickListener(this);
        // The path is resolved in app-private file storage, and the file exists there only once
        // copyVideoFile has written it, on an earlier launch or just below.
        File videoFile = getFileStreamPath(VIDEO_NAME);
       
        // These two views are looked up directly rather than injected, and they must be set before
        // playVideo and playAnim run.
        appName = (TextView) findViewById(R.id.app_Name);
        mVideoView = (VideoView) findViewById(R.id.videoView);
        if(!videoFile.exists()){
            videoFile = copyVideoFile();
        }
        playVideo(videoFile);
        playAnim();
        initView();
    }

    @Override
    public void initView() {

    }

    @Override
    public void updateUi(Message msg) {

    }
    enum InputType {
        NONE,
        LOGIN,
        SIGN_UP
    }

    @NonNull
    private File copyVideoFile() {
        try {
            FileOutputStream fos = openFileOutput(VIDEO_NAME, MODE_PRIVATE);
            InputStream in = getResources().openRawResource(R.raw.login_video);
            byte[] buff = new byte[1024];
            int len = 0;
            // read returns how many bytes it filled, which can be fewer than 1024 on the last
            // chunk, so only len bytes are written; -1 marks the end of the stream.
            while ((len=in.read(buff))!=-1){
                fos.write(buff,0,len);
            }
            fos.close();
            in.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        File videoFile = getFileStreamPath(VIDEO_NAME);
        if(!videoFile.exists()){
            throw new RuntimeException("video file has problem, are you sure you have welcome_video.mp4 in res/raw folder?");
        }
        return videoFile;
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the looping video and releases its player when the screen is destroyed.
        mVideoView.stopPlayback();
    }

    private void playVideo(File videoFile) {
        mVideoView.setVideoPath(videoFile.getPath());
        // MATCH_PARENT in both directions stretches the video over the whole RelativeLayout
        // parent, so it serves as the full background.
        RelativeLayout.LayoutParams relLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mVideoView.setLayoutParams(relLayout);
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // The MediaPlayer is only handed over once the path is prepared, so looping is set
                // here, and start begins playback without any other call.
                mediaPlayer.setLooping(true);
                mediaPlayer.start();
            }
        });
    }

    private void playAnim() {
        // Fades appName from transparent to opaque over 4000 ms, then one REVERSE repeat fades it
        // back, for 8000 ms in all. The listener is added after start but still fires when that
        // run ends, and it then marks the name INVISIBLE.
        ObjectAnimator animator = ObjectAnimator.ofFloat(appName, "alpha", 0f, 1f);
        animator.setDuration(4000);
        animator.setRepeatCount(1);
        animator.setRepeatMode(Animation.REVERSE);
        animator.start();
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                appName.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // These are separate ifs rather than else-ifs, but v can equal only one of the views, so
        // at most one branch runs per click.
        if (v == back) {
            onBackPressed();
        }

        // Checks run in this order: account non-empty, account passes isEmailNO, code non-empty,
        // then password length from 6 to 18 inclusive. The first failure shows its toast and
        // returns. For example, a 5-character password fails and an 18-character one passes.
        if (v == next) {
            if (accountEt.getText().length() == 0) {
                Toast.makeText(this, getString(R.string.hint), Toast.LENGTH_SHORT).show();
                return;
            } else {
                if (!ParamsCheckutil.isEmailNO(accountEt.getText().toString())) {
                    Toast.makeText(this, getString(R.string.emailnotempty), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            if (TextUtils.isEmpty(verification.getText())) {
                Toast.makeText(this, getString(R.string.codenotempty), Toast.LENGTH_SHORT).show();
                return;
            }
            if (pwdEt.getText().length() == 0) {
                Toast.makeText(this, getString(R.string.hint_pass), Toast.LENGTH_SHORT).show();
                return;
            } else {
                if (pwdEt.getText().toString().length() < 6 || pwdEt.getText().toString().length() > 18) {
                    Toast.makeText(this, getString(R.string.passlimit), Toast.LENGTH_SHORT).show();
                    return;
                }

            }
            Intent intent = new Intent();
            // The typed code travels under the key conpwd, and regflag is set to REG. finish drops
            // this screen, so Back from PersonInfoActivity does not return here.
            intent.putExtra("name", accountEt.getText().toString());
            intent.putExtra("conpwd", verification.getText().toString());
            intent.putExtra("pwd", pwdEt.getText().toString());
            intent.putExtra("regflag", "REG");

            intent.setClass(EmailRegistActivity.this, PersonInfoActivity.class);
            startActivity(intent);
            finish();
        }

        if (v == verify) {
            checkclick();
        }
    }

    /**
     * Makes the same empty and email checks as the next button, and either failure toasts and
     * returns before any request is sent. Only a valid address is posted, always with
     * register_type email.
     */
    private void checkclick() {
        RequestParams params = new RequestParams();
        params.addBodyParameter("t", "getCode");
        if (TextUtils.isEmpty(accountEt.getText())) {
            Toast.makeText(this, getString(R.string.hint_email), Toast.LENGTH_SHORT).show();
            return;
        } else {
            if (ParamsCheckutil.isEmailNO(accountEt.getText().toString())) {

                params.addBodyParameter("user_name", accountEt.getText().toString());
                params.addBodyParameter("register_type", "email");
            } else {
                Toast.makeText(this, getString(R.string.emailnotempty), Toast.LENGTH_SHORT).show();
                return;
            }
        }
        HttpUtils httpUtils = new HttpUtils();
        //设置Http缓存时间为过期
        httpUtils.configDefaultHttpCacheExpiry(0);
        httpUtils.send(HttpRequest.HttpMethod.POST, AppContext.url, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                String json = responseInfo.result;
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    // getInt and getString throw JSONException when a key is missing, so a reply
                    // without message_code or message_info is only printed. A non-zero code shows
                    // the vcode string, and zero shows nothing.
                    int messagecode = jsonObject.getInt("message_code");
                    jsonObject.getString("message_info");
                    if (messagecode != 0) {
                        Toast.makeText(EmailRegistActivity.this, getString(R.string.vcode), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                Toast.makeText(EmailRegistActivity.this, "连接异常，稍后重试", Toast.LENGTH_SHORT).show();
            }
        });


    }
}
