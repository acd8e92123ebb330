/*
 * Runs a password-reset screen whose single account field accepts either an email address or a
 * mobile number. The sendcode button posts getCode for that account. The commit button validates
 * the account, code and new password, MD5-hashes the password and hands the request to commitpass,
 * which posts findMyPasswd to AppContext.url. A reply with a non-zero message_code toasts success,
 * returns RESULT_OK and closes the screen. Like the sign-up screen, it goes full screen, copies
 * the raw login_video into private storage if absent, loops it behind the form and fades the app
 * name in and out.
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
import android.util.Log;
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
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

//忘记密码页面
public class ForgetPasswordActivity extends BaseActivity implements View.OnClickListener{
    private DeviceListActivity.InputType inputType;
    private ImageView back;
    /**
     * Captured from AppContext.url when the activity is created. checkclick posts here, while
     * commitpass reads AppContext.url again at send time.
     */
    private String url=AppContext.url;
    private EditText code, newpwd, confirmpwd, phone;
    private TextView commit, sendcode;
    public static final String VIDEO_NAME ="login_video.mp4";
    private VideoView mVideoView;
    private TextView appName;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This screen sets its layout directly, so every findViewById below must come after this
        // call.
        setContentView(R.layout.activity_forget_password);
        this.inputType = DeviceListActivity.InputType.NONE;
        //去掉信息栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        back= (ImageView) findViewById(R.id.ao_back);
        back.setOnClickListener(this);

        phone=(EditText) findViewById(R.id.ac_ed_phone);
        code= (EditText) findViewById(R.id.ac_ed_code);
        newpwd= (EditText) findViewById(R.id.ac_new_pwd);
        // Setting DEFAULT keeps the password fields from rendering in the monospace face that
        // password input otherwise uses, matching the plain fields.
        newpwd.setTypeface(Typeface.DEFAULT);
        commit= (TextView) findViewById(R.id.textview_commit);
        commit.setOnClickListener(this);

        sendcode= (TextView) findViewById(R.id.al_textview_yanzheng);
        sendcode.setOnClickListener(this);

        confirmpwd= (EditText) findViewById(R.id.al_confirm_pwd);
        confirmpwd.setTypeface(Typeface.DEFAULT);
        File videoFile = getFileStreamPath(VIDEO_NAME);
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
        // commit already got this listener in onCreate, and setting it again only replaces it with
        // the same one.
        commit.setOnClickListener(this);
    }

    @Override
    public void updateUi(Message msg) {

    }
    enum InputType {
        NONE,
        LOGIN,
        SIGN_UP
    }
    // 32位小写十六进制MD5，失败时返回空串
    public  String getMD5(String pass){
        String re_md5="";
        try{
            MessageDigest md=MessageDigest.getInstance("MD5");
            // pass must not be null, because calling getBytes on it would throw a
            // NullPointerException that neither catch below handles.
            md.update(pass.getBytes("UTF-8"));
            byte b[]=md.digest();
            StringBuffer buf=new StringBuffer("");
            for(int offset=0;offset<b.length;offset++){
                // Masking with 0xff turns negative bytes into 0 to 255. Values below 16 have a
                // one-digit hex form, so they get a leading zero. For example, byte 0x0a gives "a"
                // and is written "0a", which keeps the 16-byte digest at 32 characters.
                if (Integer.toHexString(0xff & b[offset]).length() == 1) {
                    buf.append("0").append(Integer.toHexString(0xff & b[offset]));
                } else {
                    buf.append(Integer.toHexString(0xff & b[offset]));
                }
            }
            re_md5=buf.toString();
        }catch(NoSuchAlgorithmException e){
        }catch (UnsupportedEncodingException e){
        }
        return re_md5;
    }

    /**
     * If the field is empty, the request still goes out, carrying only t=getCode. Otherwise an @
     * anywhere in the trimmed text selects register_type email, and anything else sends an empty
     * register_type. user_name is taken from the untrimmed text.
     */
    private void checkclick(){
        RequestParams params=new RequestParams();
        params.addBodyParameter("t","getCode");
        if(!TextUtils.isEmpty(phone.getText().toString().trim())){
            if(phone.getText().toString().trim().contains("@")){
                params.addBodyParameter("register_type","email");
            }else{
                params.addBodyParameter("register_type","");
            }
            params.addBodyParameter("user_name",phone.getText().toString());
        }
        HttpUtils httpUtils=new HttpUtils();
        //设置Http缓存时间为过期
        httpUtils.configDefaultHttpCacheExpiry(0);
        httpUtils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                String json=responseInfo.result;
                try {
                    JSONObject jsonObject=new JSONObject(json);
                    int messagecode=jsonObject.getInt("message_code");
                    String messageinfo=jsonObject.getString("message_info");

                    // A message_code of 0 toasts the server's own message_info, and any other code
                    // toasts the applyfriend string. A reply missing either key is only printed.
                    if(messagecode==0){
                        Toast.makeText(ForgetPasswordActivity.this,messageinfo,Toast.LENGTH_SHORT).show();
                    }
                    else {
                        Toast.makeText(ForgetPasswordActivity.this, getString(R.string.applyfriend),Toast.LENGTH_SHORT).show();
                    }
                }catch(JSONException e){
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(HttpException e, String s) {
                Toast.makeText(ForgetPasswordActivity.this,"连接异常，稍后重试",Toast.LENGTH_SHORT).show();
            }
        });
    }

    @NonNull
    private File copyVideoFile() {
        try {
            FileOutputStream fos = openFileOutput(VIDEO_NAME, MODE_PRIVATE);
            InputStream in = getResources().openRawResource(R.raw.login_video);
            byte[] buff = new byte[1024];
            int len = 0;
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
        // Stops the background video and releases its player when the screen is destroyed.
        mVideoView.stopPlayback();
    }

    private void playVideo(File videoFile) {
        mVideoView.setVideoPath(videoFile.getPath());
        // Makes the video fill its RelativeLayout parent so it covers the whole background.
        RelativeLayout.LayoutParams relLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mVideoView.setLayoutParams(relLayout);
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Looping is set once the player is prepared, so the clip restarts on its own
                // until onDestroy stops it.
                mediaPlayer.setLooping(true);
                mediaPlayer.start();
            }
        });
    }

    private void playAnim() {
        // Fades the name in over 4000 ms and back out through one REVERSE repeat, then hides it
        // when the 8000 ms run ends.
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
        // Only one of these branches can match a given view. Back just finishes, with no result
        // set.
        if (v == back) {
            finish();
        }

        if(v==commit){
            // Parameters are added as each check passes. Any failed check returns before
            // commitpass, so nothing is sent. Both kinds of account go under the key phone, and
            // only register_type differs.
            RequestParams params=new RequestParams();

            if (TextUtils.isEmpty(phone.getText().toString().trim())) {
                Toast.makeText(this, getString(R.string.hint), Toast.LENGTH_SHORT).show();
                return;
            }
            // An @ anywhere routes the text to isEmailNO, and any other text must pass isMobileNO.
            // For example, "abc" fails as a mobile number and shows namenotempty.
            if (phone.getText().toString().trim().contains("@")) {
                params.addBodyParameter("register_type", "email");
                if (!ParamsCheckutil.isEmailNO(phone.getText().toString().trim())) {
                    Toast.makeText(this, getString(R.string.emailnotempty), Toast.LENGTH_SHORT).show();
                    return;
                }
                params.addBodyParameter("phone", phone.getText().toString());
            } else {
                params.addBodyParameter("register_type", "");
                if (!ParamsCheckutil.isMobileNO(phone.getText().toString().trim())) {
                    Toast.makeText(this, getString(R.string.namenotempty), Toast.LENGTH_SHORT).show();
                    return;
                }
                params.addBodyParameter("phone", phone.getText().toString());
            }

            if (TextUtils.isEmpty(code.getText())) {
                Toast.makeText(this, getString(R.string.codenotempty), Toast.LENGTH_SHORT).show();
                return;
            }
            params.addBodyParameter("code",code.getText().toString());

            if(newpwd.getText().length() == 0 )
            {
                Toast.makeText(this,"请输入密码",Toast.LENGTH_SHORT).show();
                return;
            }
            else {
                // The length limit is 6 to 18 characters inclusive, the same as on sign-up, and it
                // is checked on the plain text before hashing.
                if (this.newpwd.getText().toString().length() < 6 || this.newpwd.getText().toString().length()>18) {
                    Toast.makeText(this, getString(R.string.passlimit), Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            // 修改密码需要md5
            String new_md5pwd = getMD5(newpwd.getText().toString());
            params.addBodyParameter("passwd",new_md5pwd);

            // The confirmation is checked after hashing but still before any request, so a missing
            // or mismatched confirmation sends nothing.
            params.addBodyParameter("t","findMyPasswd");

            if(confirmpwd.getText().length() == 0 || newpwd.getText() == null)
            {
                Toast.makeText(this,"请确认密码",Toast.LENGTH_SHORT).show();
                return;
            }
            else
            {
                // equals compares the exact text, so a trailing space in only one of the two
                // fields fails the match.
                if(!confirmpwd.getText().toString().equals(newpwd.getText().toString()))
                {
                    Toast.makeText(this,"两次密码不一致",Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            commitpass(params);
        }

        if(v==sendcode){
            checkclick();
        }
    }



    private void commitpass(RequestParams params)
    {
        HttpUtils httpUtils=new HttpUtils();
        httpUtils.configDefaultHttpCacheExpiry(0);
        httpUtils.send(HttpRequest.HttpMethod.POST, AppContext.url, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                String result = responseInfo.result;
                try {
                    JSONObject json = new JSONObject(result);
                    int messagecode = json.getInt("message_code");
                    if(messagecode == 0) { //操作失败
                        Log.i("ForgetPasswordActivity","错误信息: "+json.getString("message_info"));
                        Toast.makeText(ForgetPasswordActivity.this, json.getString("message_info"),Toast.LENGTH_SHORT).show();
                    } else { // 操作成功
                        Toast.makeText(ForgetPasswordActivity.this, getString(R.string.modifysuccess),Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent();
                        intent.setClass(ForgetPasswordActivity.this,LoginActivity.class);
                        // setResult must come before finish for RESULT_OK to reach a caller that
                        // started this screen for a result.
                        setResult(RESULT_OK);
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                Toast.makeText(ForgetPasswordActivity.this,"连接异常，请检查网络", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
