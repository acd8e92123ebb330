/*
 * Runs the app's home screen. On creation it fetches the server's firmware record, may log in by
 * name and password or by WeChat using the launching intent's extras, copies a bundled video to
 * internal storage and loops it behind the controls, and fades the title in and out. Firmware and
 * user data pass through static AppContext accessors. The firmware version is compared with
 * per-device versions in the "oadversion" preferences to show or hide an update dot, both when the
 * reply arrives and on every resume. Buttons open other screens, and Back asks before ending the
 * process.
 */
package com.evvito;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvito.bean.FirewareBean;
import com.evvito.context.AppContext;
import com.evvito.utils.ImageLoaderUtil;
import com.evvito.utils.MyVideoView;
import com.evvito.utils.User;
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
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class StartActivity extends BaseActivity implements View.OnClickListener {

    enum InputType {NONE, LOGIN, SIGN_UP}

    private InputType inputType = InputType.NONE;
    private MyVideoView mVideoView;
    /**
     * File name in the app's private files directory; the raw resource is copied there once and
     * reused on later starts.
     */
    public static final String VIDEO_NAME = "login_video.mp4";
    /**
     * Set in onCreate to the newest instance, so other code can reach this screen statically.
     */
    public static StartActivity instance;
    private Context context;
    private TextView appName;
    private ImageView connect, saomiao, setup, singleride, morematch, moreride,dot;
    private int tag = 0;

    /**
     * 软件升级
     */
    private SharedPreferences sharedPreferences;
    /**
     * Device names whose firmware versions are kept in sharedPreferences; starts as {"0"} so
     * getStringSet has a non-empty fallback when "deviceNames" was never stored.
     */
    private Set<String> values;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The expression always yields null, so the superclass never receives saved state to
        // restore, whatever the system passes in.
        super.onCreate(savedInstanceState != null ? null : savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_start);
        // Each key in this file is a device name and its value is that device's installed firmware
        // version as a decimal string; "deviceNames" holds the set of those keys.
        sharedPreferences = getSharedPreferences("oadversion", MODE_PRIVATE);
        values = new HashSet<>();
        values.add("0");
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);//设置全屏
        connect = (ImageView) findViewById(R.id.connect);
        // Reflects the connection state at creation; onResume re-applies the same choice, so the
        // icon stays current after returning from BlueToothActivity.
        if (!AppContext.isConnectBlueDevice) {
            connect.setBackgroundResource(R.drawable.selector_ununited);
        } else {
            connect.setBackgroundResource(R.drawable.selector_lian);
        }
        connect.setOnClickListener(this);
        context = this;
        saomiao = (ImageView) findViewById(R.id.capture);
        saomiao.setOnClickListener(this);
        mVideoView = (MyVideoView) findViewById(R.id.videoView);
        appName = (TextView) findViewById(R.id.app_Name);
        dot= (ImageView) findViewById(R.id.as_imageview_dot);
        setup = (ImageView) findViewById(R.id.as_setup);
        setup.setOnClickListener(this);
        singleride = (ImageView) findViewById(R.id.as_singleride);
        singleride.setOnClickListener(this);
        morematch = (ImageView) findViewById(R.id.as_morematch);
        morematch.setOnClickListener(this);
        moreride = (ImageView) findViewById(R.id.as_moreride);
        moreride.setOnClickListener(this);
        // "REG" selects the name and password login; any other non-null value selects the WeChat
        // login. Without the extra, no login request is made. The extra is removed once the request
        // is sent, so onResume does not send it again.
        if (getIntent().getStringExtra("loginflag") != null) {

            if (getIntent().getStringExtra("loginflag").equals("REG")) {
                loginClick();
            } else {
                wxLogin();
            }
            getIntent().removeExtra("loginflag");
        }
        nickanme = (TextView) findViewById(R.id.as_nickname);
        headimage = (ImageView) findViewById(R.id.as_headimg);

        //判断服务器版本号
        getfirmware();
        // getFileStreamPath only builds the path; the copy happens just on the first start, or
        // whenever the file is absent.
        File videoFile = getFileStreamPath(VIDEO_NAME);
        if(!videoFile.exists()) {
            videoFile = copyVideoFile();
        }
        playVideo(videoFile);
        playAnim();

        //打开这个页面的同时结束掉登录页面
        try {
            // If LoginActivity has no live instance, the null reference throws here and is caught
            // and printed, so start-up continues either way.
            LoginActivity.instance.finish();
        }catch (Exception e){
            e.printStackTrace();
            System.out.println("首页时可能的异常"+e);
        }

    }

    /**
     * Posts t=getfirmware to AppContext.url. Only a reply whose message_code is 1 is used: its
     * data object becomes a FirewareBean stored in AppContext, which onResume needs before it can
     * run its own dot check.
     */
    private void getfirmware() {
        HttpUtils httpUtils = new HttpUtils();
        RequestParams requestParams = new RequestParams();
        requestParams.addBodyParameter("t", "getfirmware");
        httpUtils.send(HttpRequest.HttpMethod.POST, AppContext.url, requestParams, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                String result = responseInfo.result;

                try {
                    JSONObject jsonObject = new JSONObject(result);
                    int message_code = jsonObject.getInt("message_code");
                    if (message_code == 1) {
                        JSONObject jobj = jsonObject.getJSONObject("data");
                        if (jobj != null) {
                            FirewareBean firewarebean = new FirewareBean();
                            firewarebean.setId(jobj.getString("id"));
                            firewarebean.setVersion_no(jobj.getString("version_no"));
                            firewarebean.setCreate_time(jobj.getString("create_time"));
                            firewarebean.setFirmware_url_a(jobj.getString("firmware_url_a"));
                            firewarebean.setFirmware_url_b(jobj.getString("firmware_url_b"));
                            AppContext.setFirewareBean(firewarebean);

                            // Reloads the stored device set into values; when "deviceNames" is
                            // absent, the {"0"} set from onCreate comes back unchanged.
                            if (sharedPreferences.getAll() != null) {
                                values = sharedPreferences.getStringSet("deviceNames", values);
                                if (values.size() > 0) {
                                    for (int i = 0; i < values.size(); i++) {
                                        // The loop stops at the first device whose stored version
                                        // is below the target and shows the dot, so the dot is
                                        // hidden only when every device is up to date. A missing entry
                                        // defaults to "0". Example: with the fallback set {"0"},
                                        // key "0" is looked up, 0 >= version_no is false, and the dot
                                        // stays visible. Stored versions must be decimal integer
                                        // strings, or parseInt throws.
                                        if (Integer.parseInt(sharedPreferences.getString(values.toArray()[i].toString(), "0")) >= Integer.parseInt(AppContext.getFirewareBean().getVersion_no())) {
                                            dot.setVisibility(View.GONE);
                                        } else {
                                            dot.setVisibility(View.VISIBLE);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(HttpException e, String s) {
                // A failed request leaves AppContext's firmware bean untouched, so onResume skips
                // the dot check until a later success.
                Log.d("StartActivity", "onFailure: " + s);
            }
        });

    }

    /**
     * Delegates loading and display of the remote head image to ImageLoaderUtil.
     */
    private void setImageForImageView(String headimg, ImageView imageView) {
        //图片加载
        ImageLoaderUtil.courseImageLoader(imageView, headimg);
    }

    @NonNull
    private File copyVideoFile() {
        try {
            FileOutputStream fos = openFileOutput(VIDEO_NAME, Context.MODE_PRIVATE);
            InputStream in = getResources().openRawResource(R.raw.login_video);
            byte[] buff = new byte[1024];
            for(int len = -1; (len = in.read(buff)) != -1;) {
                fos.write(buff, 0, len);
            }
            fos.close();
            in.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        File videoFile = getFileStreamPath(VIDEO_NAME);
        if(!videoFile.exists()) {
            // Thrown when the copy left no file, which ends onCreate with an unchecked exception
            // instead of passing a missing path to the player.
            throw new  RuntimeException("video file has problem, are you sure you have welcome_video.mp4 in res/raw folder?");
        }
        return videoFile;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the looping playback so the player is released together with the activity.
        mVideoView.stopPlayback();
        System.out.println("StartActivity被关闭了");
    }

    private void playVideo(File videoFile) {
        mVideoView.setVideoPath(videoFile.getPath());
        // Replaces the view's layout params so it fills its RelativeLayout parent.
        mVideoView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Looping and start are set in onPrepared because the MediaPlayer is only handed
                // over once the file has been prepared.
                mediaPlayer.setLooping(true);//播放时可以循环播放
                mediaPlayer.start();
            }
        });
    }

    private void playAnim() {
        // Fades the title from transparent to opaque over 4000 ms, then REVERSE with one repeat
        // fades it back, 8000 ms in total; after that it is hidden.
        ObjectAnimator anim = ObjectAnimator.ofFloat(appName, "alpha", 0.0f, 1.0f);
        anim.setDuration(4000);
        anim.setRepeatCount(1);
        anim.setRepeatMode(ValueAnimator.REVERSE);
        anim.start();
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                appName.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    public void updateUi(Message msg) {

    }

    @Override
    public void initView() {

    }

    @Override
    public void onBackPressed() {
        // Built on each Back press; choosing yes kills this process and exits the VM, closing
        // every screen, while cancel just dismisses the dialog.
        AlertDialog.Builder alertdialog = new AlertDialog.Builder(context);//定义一个弹出框对象
        alertdialog.setMessage(getString(R.string.isexit));//提示文字
        alertdialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {//设置弹出框的“是”按钮事件
            @Override
            public void onClick(DialogInterface dialog, int which) {
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }
        });
        alertdialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {//设置弹出框的“否”按钮事件
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();//关闭弹出框
            }
        });
        alertdialog.create().show();
    }

    private TextView nickanme;
    private ImageView headimage;
    /**
     * name and pwd come from the launching intent in loginClick; nicknamestr and headimg, with id,
     * username, score and sex, are filled from the login reply.
     */
    private String nicknamestr, headimg, name, pwd;
    private String tel;
    private int medal_rank, rideyuanstr, status, gradestr;
    private int role;
    private String address, sex, medalstr, weight, height;
    private String score, qq;
    private int id;
    private String create_time, update_time, username, age, city, province, year, month, mileage, yy;

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the header from AppContext's current user on each resume; a missing head image
        // or nickname shows the black placeholder head.
        if (AppContext.getUser_2() != null) {
            nickanme.setText(AppContext.getUser_2().getNickname());

            if (AppContext.getUser_2().getHeadimg() == null || AppContext.getUser_2().getNickname() == null) {
                headimage.setImageResource(R.mipmap.image_headblack);
            } else {
                setImageForImageView(AppContext.getUser_2().getHeadimg(), headimage);
            }


        }
        // onCreate has already sent the login and removed the extra, so this no longer repeats it.
        if (getIntent().getStringExtra("loginflag") != null) {
            if (getIntent().getStringExtra("loginflag").equals("REG")) {
                loginClick();
            } else {
                wxLogin();
            }
        }

        // Re-read on every resume so the connect icon follows Bluetooth state changes made on
        // other screens.
        if (AppContext.isConnectBlueDevice) {
            connect.setBackgroundResource(R.drawable.selector_lian);
        } else {
            connect.setBackgroundResource(R.drawable.selector_ununited);
        }

        // Needs the firmware bean, which exists only after a successful getfirmware; if the reply
        // has not arrived yet, the check is left to that callback. The loop gives the same result
        // as there: the dot is hidden only when every stored device version is at least the server
        // version.
        if (sharedPreferences.getAll() != null
                && AppContext.getFirewareBean() != null
                ) {
            values = sharedPreferences.getStringSet("deviceNames", values);
            if (values.size() > 0) {
                for (int i = 0; i < values.size(); i++) {
                    if (Integer.parseInt(sharedPreferences.getString(values.toArray()[i].toString(), "0")) >= Integer.parseInt(AppContext.getFirewareBean().getVersion_no())) {
                        dot.setVisibility(View.GONE);
                    } else {
                        dot.setVisibility(View.VISIBLE);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Posts t=login with the user_name and password extras. The reply's data object is read
     * without checking message_code; if it has no data, getJSONObject throws and the catch below
     * just prints it.
     */
    private void loginClick() {
        final RequestParams param = new RequestParams();
        param.addBodyParameter("t", "login");
        name = getIntent().getStringExtra("name");
        pwd = getIntent().getStringExtra("password");
        param.addBodyParameter("user_name", name);
        param.addBodyParameter("user_passwd", pwd);
        HttpUtils httpUtils = new HttpUtils();
        // Sets xUtils' default cache expiry to zero for this HttpUtils instance, so responses are
        // not served from its cache.
        httpUtils.configDefaultHttpCacheExpiry(0);
        httpUtils.send(HttpRequest.HttpMethod.POST, AppContext.url, param, new RequestCallBack<String>() {

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                String result = responseInfo.result;

                try {
                    JSONObject jsonObject = new JSONObject(result);
                    JSONObject jsono = jsonObject.getJSONObject("data");
                    id = jsono.getInt("id");
                    username = jsono.getString("username");
                    nicknamestr = jsono.getString("nickname");
                    score = jsono.getString("score");
                    headimg = jsono.getString("headimg");
                    sex = jsono.getString("sex");

                    //最新存User
                    User user = new User();
                    user.setPassword(pwd);
                    user.setUserID(id + "");
                    user.setHeadimg(headimg);
                    user.setCloth(Integer.parseInt(jsono.getString("gamer_clothes")));
                    user.setUsername(username);
                    user.setNickname(nicknamestr);
                    AppContext.setUser(user);

                    // The header is refreshed from getUser_2, the same source onResume reads, so
                    // both paths show the same user.
                    if (AppContext.getUser_2() != null) {
                        System.out.println("头像地址" + AppContext.getUser_2().getHeadimg());
                        nickanme.setText(AppContext.getUser_2().getNickname());

                        if (AppContext.getUser_2().getHeadimg() == null) {
                            headimage.setImageResource(R.mipmap.image_headblack);
                        } else {
                            setImageForImageView(AppContext.getUser_2().getHeadimg(), headimage);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    System.out.println("登录时的异常" + e);
                }

            }

            @Override
            public void onFailure(HttpException e, String s) {
                System.out.println("登录失败时的异常" + e);
            }
        });
    }

    /**
     * Posts t=weixinLogin with the weixin_openid extra. A message_code of 0 opens
     * PersonInfoActivity with the openid and regflag "WX" and finishes this screen; any other code
     * builds a User from the data object and refreshes the header.
     */
    private void wxLogin() {
        RequestParams requestParams = new RequestParams();
        requestParams.addBodyParameter("t", "weixinLogin");
        requestParams.addBodyParameter("weixin_openid", getIntent().getStringExtra("weixin_openid"));
        final HttpUtils httpUtils = new HttpUtils();
        httpUtils.send(HttpRequest.HttpMethod.POST, AppContext.url, requestParams, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> stringResponseInfo) {

                try {
                    String result = stringResponseInfo.result;
                    System.out.println("结果" + result);

                    JSONObject jsonObject = new JSONObject(result);
                    int message_code = jsonObject.getInt("message_code");
                    if (message_code == 0) {
                        // finish follows startActivity so Back from the profile screen does not
                        // come back here.
                        Intent intent = new Intent(StartActivity.this, PersonInfoActivity.class);
                        intent.putExtra("openid", getIntent().getStringExtra("weixin_openid"));
                        intent.putExtra("regflag", "WX");
                        startActivity(intent);
                        finish();

                    } else {
                        JSONObject data = jsonObject.getJSONObject("data");
                        //最新存User
                        User user = new User();
                        user.setUserID(data.getString("id"));
                        user.setCloth(Integer.parseInt(data.getString("gamer_clothes")));
                        user.setNickname(data.getString("nickname"));
                        user.setHeadimg(data.getString("headimg"));
                        user.setSex(data.getString("sex"));
                        AppContext.setUser(user);


                        if (AppContext.getUser_2() != null) {
                            System.out.println("头像地址" + AppContext.getUser_2().getHeadimg());
                            nickanme.setText(AppContext.getUser_2().getNickname());
                            if (AppContext.getUser_2().getHeadimg() == null) {
                                headimage.setImageResource(R.mipmap.image_headblack);
                            } else {
                                setImageForImageView(AppContext.getUser_2().getHeadimg(), headimage);
                            }
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {

            }
        });
    }


    @Override
    public void onClick(View view) {
        // Each button opens its own screen; the two GameListActivity entries differ only in the
        // accode extra, "riderpark" or "wangshang".
        switch (view.getId()) {

            case R.id.as_moreride:

                Intent intentpark = new Intent();
                intentpark.putExtra("accode", "riderpark");
                intentpark.setClass(this, GameListActivity.class);
                startActivity(intentpark);

                break;
            case R.id.as_morematch:

                Intent intentmatch = new Intent();
                intentmatch.putExtra("accode", "wangshang");
                intentmatch.setClass(this, GameListActivity.class);
                startActivity(intentmatch);
                break;
            case R.id.as_singleride:

                Intent intent3D = new Intent();
                intent3D.setClass(this, LineListActivity.class);
                startActivity(intent3D);
                break;
            case R.id.capture://抓取

                Intent intent = new Intent();
                intent.setClass(context, CaptureResultActivity.class);
                startActivity(intent);

                break;
            case R.id.connect:
                Intent intentcon = new Intent();
                intentcon.setClass(this, BlueToothActivity.class);
                startActivity(intentcon);
                break;
            case R.id.as_setup://设置
                Intent intentsetup = new Intent();
                intentsetup.setClass(this, SetUpActivity.class);
                startActivity(intentsetup);
                break;

        }
    }

}
