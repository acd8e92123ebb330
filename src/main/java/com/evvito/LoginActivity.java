/*
 * Runs the app's landscape login screen, and either logs the user in automatically or shows the
 * login form. initView checks the network, then reads the "userInfo" preferences: a stored account
 * with a password is sent to loginClick, a stored WeChat profile is sent to wxClick, and anything
 * else calls showLogin, which builds the form over a looping background video. Form logins go
 * through login(), which posts the MD5 of the password to AppContext.url. On success, the login
 * paths fill a User, hand it to AppContext and start StartActivity. Meanwhile onResume and doNext
 * ask for storage, camera and coarse location permissions one at a time, and doNext calls initView
 * again once the last one is granted. If a permission is permanently refused, showDialog sends the
 * user to the system settings.
 */
package com.evvito;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaExtractor;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvito.context.AppContext;
import com.evvito.getui.DemoPushService;
import com.evvito.utils.MyVideoView;
import com.evvito.utils.User;
import com.igexin.sdk.PushManager;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the single click listener for the form's five buttons, which showLogin registers.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {
    private EditText accountET, passET;
    private TextView login, regist, forgetpass, wechat, email;
    /**
     * Static handle to the running screen, set each time initView runs.
     */
    public static LoginActivity instance;
    /**
     * File name used both for the copy of the raw video resource in the app's private files
     * directory and for the existence check in showLogin.
     */
    public static final String VIDEO_NAME = "login_video.mp4";
    private TextView appName;
    private MyVideoView mVideoView;
    private int fromType;
    private boolean isServiceRunning = true;
    /**
     * Request code that onRequestPermissionsResult treats as the push SDK's two-permission
     * request; the permission chain in this class uses 100 to 102 instead.
     */
    private static final int REQUEST_PERMISSION = 0;
    private static final String MASTERSECRET = "您的MASTERSECRET";
    private String appkey = "";
    private String appsecret = "";
    private String appid = "";
    /**
     * Service class handed to PushManager.initialize in both branches of the REQUEST_PERMISSION
     * result.
     */
    private Class userPushService = DemoPushService.class;
    private static String TAG = "LoginActivity";
    /**
     * Static WeChat API handle, created again on every wxLogin call.
     */
    private static IWXAPI WXapi;
    private String WX_APP_ID = "YOUR_WX_APP_ID";
    /**
     * True when initView or showLogin's callers went straight to the form, false when an automatic
     * login was started; onDestroy reads it before stopping the video.
     */
    private boolean isLogin;

    enum InputType {
        NONE, LOGIN, SIGN_UP
    }
    private InputType inputType = InputType.NONE;
    /**
     * Push client id read in showLogin and sent as push_token by login(); concatenating a null
     * value there yields the text "null".
     */
    private String cid;
    /**
     * Request codes for the permission chain; each result comes back through doNext, which uses
     * the code to decide which permission to ask for next.
     */
    private int WRITE_EXTERNAL_STORAGE_REQUEST_CODE=100;
    private int CAMERA_CODE=101;
    private int ACCESS_COARSE_LOCATION_CODE=102;
    private int BLUETOOTH_CODE=103;
    //登陆成功获取的用户信息
    private String username, nickname, score, headimg, sex, age, year, month, weight, height, province, city,
            address, tel, qq, yy, mileage, medal, update_time, create_time;
    /**
     * Numeric profile values. The response parsing in login() and loginClick fills these and the
     * string fields above, and then copies all of them into a User.
     */
    private int rideyuan,grade,medal_rank, role, status,id;
    private AudioManager am;
    private MediaExtractor mediaExtractor;
    /**
     * Preferences named "userInfo", assigned in initView only when the network is up; login() and
     * wxClick read and write them later.
     */
    private SharedPreferences sp;
    /**
     * Starts the screen's decision logic right away; the permission chain started in onResume may
     * run initView a second time.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }
    /**
     * Gives the permission chain its chance first through doNext, then handles the push SDK's own
     * request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        doNext(requestCode, grantResults);
        //处理权限申请的回调。
        if (requestCode == REQUEST_PERMISSION) {
            // The push request is expected to return exactly two results; any other count is
            // treated as a refusal.
            if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                //如果权限被打开，则直接初始化SDK
                PushManager.getInstance().initialize(this.getApplicationContext(), userPushService);
            } else {
                //如果权限被拒绝，则提示错误信息
                Log.e(TAG, "We highly recommend that you need to grant the special permissions before initializing the SDK, otherwise some "
                        + "functions will not work");
                // The SDK is initialized in both branches, so a refusal only adds a log line.
                PushManager.getInstance().initialize(this.getApplicationContext(), userPushService);
            }
        }else {
            // Codes 100 to 102 land here, after doNext has already handled them.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    /**
     * Moves the chain storage → camera → coarse location forward one step per result. A grant asks
     * for the next missing permission, or calls initView when none is missing. Example: storage is
     * granted, camera is already held and location is missing, so location is requested with code
     * 102.
     */
    private void doNext(int requestCode, int[] grantResults) {
        System.out.println("requestCode:" + requestCode+","+"grantResults-l:" + grantResults.length);
        // An empty result array, as returned when the request is interrupted, does nothing, and
        // the chain stops until the next onResume.
        if (grantResults.length > 0) {
            if (requestCode == WRITE_EXTERNAL_STORAGE_REQUEST_CODE) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //判断是否具有权限
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)!= PackageManager.PERMISSION_GRANTED) {
                        //申请权限
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_CODE);;
                    }else if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)!=PackageManager.PERMISSION_GRANTED) {
                        //申请权限
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, ACCESS_COARSE_LOCATION_CODE);
                    }else {
                        initView();
                    }

                } else {
                    //判断是否拒绝授予权限
                    Boolean is=ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    // shouldShowRequestPermissionRationale returns false after "don't ask again"
                    // and also when the system would not show a rationale. Both cases open the
                    // settings dialog; otherwise the same permission is requested again.
                    if (!is){
                        showDialog();
                    }else {
                        //判断是否具有权限
                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) {
                            //申请权限
                            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXTERNAL_STORAGE_REQUEST_CODE);;
                        }
                    }
                }
            } else if (requestCode == CAMERA_CODE) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //判断是否具有权限
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)!= PackageManager.PERMISSION_GRANTED) {
                        //申请权限
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, ACCESS_COARSE_LOCATION_CODE);
                    }else {

                        initView();
                    }
                } else {
                    //判断是否拒绝授予权限
                    Boolean is=ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA);
                    if (!is){
                        showDialog();
                    }else {
                        //判断是否具有权限
                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)!= PackageManager.PERMISSION_GRANTED) {
                            //申请权限
                            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_CODE);;
                        }
                    }
                }
            } else if (requestCode == ACCESS_COARSE_LOCATION_CODE) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Location is the last link in the chain, so a grant here goes straight to
                    // initView.
                    initView();
                } else {
                    //判断是否拒绝授予权限
                    Boolean is=ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION);
                    if (!is){
                        showDialog();
                    }else {
                        //判断是否具有权限
                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)!= PackageManager.PERMISSION_GRANTED) {
                            //申请权限
                            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, ACCESS_COARSE_LOCATION_CODE);;
                        }
                    }
                }
            }
        }
    }


    /**
     * Lets onResume request permissions. It is cleared while the settings dialog is open, so
     * returning to the screen does not fire new requests on top of the dialog.
     */
    private boolean checkPermission=true;
    /**
     * Shows a dialog that can't be dismissed, with two buttons: one closes the activity, the other
     * opens this app's system settings page.
     */
    public  void showDialog(){
        checkPermission=false;
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle("警告");
        // Without this, a back press could close the dialog and leave checkPermission false, so
        // onResume would stop asking.
        builder.setCancelable(false);
        builder.setMessage("当前应用缺少必要权限，请进入权限设置界面，开启相应的权限");
        builder.setNegativeButton("退出", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setPositiveButton("设置", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //跳转到系统的权限管理界面
                System.out.println("点击这里");
                // Opens the app details settings for this package, then sets checkPermission again
                // so the next onResume, after the user returns from settings, checks the
                // permissions again.
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", getPackageName(), null));
                startActivity(intent);
                //对话框关闭后的处理
                checkPermission=true;
            }
        });
        builder.create();
        builder.show();
    }
    /**
     * Routes each form button by view id. Login and WeChat are handled in this class; forgotten
     * password, phone sign-up and email sign-up each open their own screen.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.al_textview_forgetpass: {
                Intent forgetintent = new Intent(LoginActivity.this, ForgetPasswordActivity.class);
                startActivityForResult(forgetintent, 0);
                break;
            }
            case R.id.al_login:
                login();
                break;
            case R.id.al_regist: {
                Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.al_email: {
                Intent intent_email = new Intent(LoginActivity.this, EmailRegistActivity.class);
                startActivity(intent_email);
                break;
            }
            case R.id.al_wechat:
                wxLogin();
                break;
            default:
                break;
        }
    }

    //MD5加密
    public String getMD5(String info) {
        // Returns the lowercase hex MD5 of the UTF-8 bytes of info, or "" if the digest or
        // encoding is unavailable; a null info throws NullPointerException.
        String s = "";
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(info.getBytes("UTF-8"));
            byte[] encryption = md5.digest();
            StringBuffer strBuf = new StringBuffer();
            for (int i = 0; i < encryption.length; i++) {
                // Each byte is masked to 0–255 and padded to two hex digits, so the 16-byte digest
                // always gives 32 characters. Example: byte 0x0a gives "a", which is padded to
                // "0a"; byte -1 becomes 255, which gives "ff".
                if (Integer.toHexString(0xff & encryption[i]).length() == 1) {
                    strBuf.append("0").append(Integer.toHexString(0xff & encryption[i]));
                } else {
                    strBuf.append(Integer.toHexString(0xff & encryption[i]));
                }
            }
            s = strBuf.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {

        }
        return s;
    }

    /**
     * Sends a WeChat authorization request if the WeChat client is installed, and otherwise shows
     * a toast asking the user to install it. The request is asynchronous; this method does not
     * wait for an answer.
     */
    private void wxLogin() {
        if (LoginActivity.isWeixinAvilible(LoginActivity.this)) {
            WXapi = WXAPIFactory.createWXAPI(LoginActivity.this, WX_APP_ID, true);
            WXapi.registerApp(WX_APP_ID);
            SendAuth.Req req = new SendAuth.Req();
            // The scope asks for user profile access; state is returned unchanged with the
            // response and can be used to match it.
            req.scope = "snsapi_userinfo";
            req.state = "wechat_sdk_demo";
            WXapi.sendReq(req);
        } else {
            Toast.makeText(this, getString(R.string.installwx), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 判断微信客户端是否存在
     */
    public static boolean isWeixinAvilible(Context context) {
        // Scans every installed package for the WeChat client's package name. The loop keeps going
        // after a match, and a null list returns false.
        boolean isWeiXin = false;
        List<PackageInfo> pinfo = context.getPackageManager()
                .getInstalledPackages(0);
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                String pn = pinfo.get(i).packageName;
                if (pn.equals("com.tencent.mm")) {
                    isWeiXin = true;
                }
            }
        }
        return isWeiXin;
    }

    /**
     * Decides what the screen shows. With no network it only shows a toast and sets no layout.
     * Otherwise the "logintag" preference picks the path: "REG" means a stored account, and any
     * other value means WeChat.
     */
    @Override
    public void initView() {
        // Forces landscape and, on KitKat and later, a translucent status bar before any layout is
        // set, so they apply to the form whichever path shows it.
        instance = LoginActivity.this;
        //设置login 界面是横屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        //设置透明状态栏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        //判断网络是否可用
        if (isNetworkAvailable(this) == true) {
            // MODE_PRIVATE keeps the stored name, the hashed password and the WeChat id readable
            // only by this app.
            sp = getSharedPreferences("userInfo", MODE_PRIVATE);
            String flag = sp.getString("logintag", "");
            //注册登录
            if (flag.equals("REG")) {
                // When a key is missing, getString returns the default "" literal itself, which is
                // what the comparisons below test against.
                String namestr = sp.getString("USER_NAME", "");
                String passstr = sp.getString("PASSWORD", "");
                // With no stored name, a fresh empty User is installed and the form is shown; with
                // no stored password the form is shown without changing the User.
                if (namestr == null || namestr == "") {
                    isLogin = true;
                    User user=new User();
                    AppContext.setUser(user);
                    showLogin();
                } else {
                    if (passstr == null || passstr == "") {
                        isLogin = true;
                        showLogin();
                    } else {
                        // If AppContext already reports a logged-in state, the form is shown
                        // instead of sending the stored credentials again.
                        if (AppContext.isLogin) {
                            showLogin();
                        } else {
                            isLogin = false;
                            //log in
                            loginClick(namestr, passstr);
                        }
                    }
                }
            } else {
                // The WeChat path needs a head image path, a nickname and an openid. If any of the
                // three is empty, an empty User is installed and the form is shown; otherwise the
                // stored openid is used to log in automatically.
                String headPath = sp.getString("headPath", "");
                String nickname = sp.getString("nickname", "");
                String weixin_openId = sp.getString("weixin_openid", "");
                if (headPath.equals("") || nickname.equals("") || weixin_openId.equals("")) {
                    isLogin = true;
                    User user=new User();
                    AppContext.setUser(user);
                    showLogin();
                } else {
                    isLogin = false;
                    wxClick();
                }
            }
        } else {
            // No layout is set here, so the screen stays blank apart from the toast until initView
            // runs again.
            Toast.makeText(this, getString(R.string.networkinfo), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    /**
     * Message 0 is what loginClick posts after the server rejects the stored credentials, and it
     * brings up the form.
     */
    @Override
    public void updateUi(Message message) {
        if (message.what == 0) {
            showLogin();
        }
    }

    /**
     * Counts as online only when there is an active network that is both connected and in the
     * CONNECTED state; a missing manager or a missing active network returns false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo info = connectivity.getActiveNetworkInfo();
            if (info != null && info.isConnected() && info.getState() == NetworkInfo.State.CONNECTED) {
                return true;
            }
        }
        return false;
    }


    /**
     * Builds the form: it sets the layout, goes fullscreen, binds the fields, attaches the click
     * listener, reads the push client id, and starts the video and the title fade. It can run more
     * than once, and each run replaces the previous content view.
     */
    public void showLogin() {
        setContentView(R.layout.activity_login);
        //隐藏状态栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        wechat = (TextView) findViewById(R.id.al_wechat);
        wechat.setOnClickListener(this);
        accountET = (EditText) findViewById(R.id.al_account);
        passET = (EditText) findViewById(R.id.al_pass);
        login = (TextView) findViewById(R.id.al_login);
        // The button label is set from resources here rather than left to the layout.
        login.setText(getResources().getString(R.string.login));
        login.setOnClickListener(this);
         //获取推送的 clientid
         cid = getCid();

        forgetpass = (TextView) findViewById(R.id.al_textview_forgetpass);
        forgetpass.setOnClickListener(this);
        regist = (TextView) findViewById(R.id.al_regist);
        regist.setOnClickListener(this);
        email = (TextView) findViewById(R.id.al_email);
        email.setOnClickListener(this);
        // The raw video is copied to private storage only if no earlier run has already left the
        // file there; either way the same file path is played.
        final File videoFile = getFileStreamPath(VIDEO_NAME);
        appName = (TextView) findViewById(R.id.app_Name);
        mVideoView = (MyVideoView) findViewById(R.id.videoView);
        if (!videoFile.exists()) {
            playVideo(copyVideoFile());
            playAnim();
        } else {
            playVideo(videoFile);
            playAnim();
        }
    }

    /**
     * Reads the client id the push SDK has assigned; its value depends on whether the SDK has
     * registered yet.
     */
    private String getCid() {
         return PushManager.getInstance().getClientid(this);
    }

    /**
     * Logs in with the typed credentials. The account must be non-empty and the trimmed password
     * must be non-empty; each missing field gets its own hint toast and no request is sent.
     */
    private void login() {
        RequestParams param = new RequestParams();
        param.addBodyParameter("t", "login");
        // The account is tested before trimming, so an account made only of spaces passes this
        // check and is then sent as an empty string.
        if (!TextUtils.isEmpty(accountET.getText())) {
            param.addBodyParameter("user_name", accountET.getText().toString().trim());
            if (!TextUtils.isEmpty(passET.getText().toString().trim())) {
                // Only the MD5 hex of the trimmed password is sent. The same hash is stored on
                // success, and loginClick recognises it by its 32-character length.
                param.addBodyParameter("user_passwd", getMD5(passET.getText().toString().trim()));
                param.addBodyParameter("os","android");
                param.addBodyParameter("push_token",""+cid);
                HttpUtils httpUtils = new HttpUtils();
                // Sets the library's response cache expiry to zero for this request.
                httpUtils.configDefaultHttpCacheExpiry(0);
                httpUtils.send(HttpRequest.HttpMethod.POST, AppContext.url, param, new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        // The editor is created up front but written only in the success branch.
                        SharedPreferences.Editor editor = sp.edit();
                        String s=responseInfo.result;
                        System.out.println("s+++++++"+s);
                        try {
                            JSONObject jsonObject = new JSONObject(responseInfo.result);
                            int messagecode = jsonObject.getInt("message_code");
                            String messageinfo = jsonObject.getString("message_info");

                            // message_code 0 means a rejected login, and the server's message_info
                            // is shown as-is; any other code is read as success and must carry a
                            // "data" object.
                            if (messagecode == 0) {
                                Toast.makeText(LoginActivity.this, messageinfo, Toast.LENGTH_SHORT).show();
                                Log.i(TAG, "messageinfo: " + messageinfo);

                            } else {
                                JSONObject jsono = jsonObject.getJSONObject("data");
                                // The credentials are committed before the profile fields are
                                // parsed. So if a later field is missing, the resulting
                                // JSONException still leaves "REG", the name, the hash and the id
                                // stored for the next automatic login.
                                editor.putString("logintag", "REG");
                                editor.putString("USER_NAME", accountET.getText().toString().trim());
                                editor.putString("PASSWORD", getMD5(passET.getText().toString().trim()));
                                id = jsono.getInt("id");
                                editor.putString("USER_ID", id+"");
                                // commit writes synchronously, so the values are on disk before
                                // StartActivity opens.
                                editor.commit();
                                username = jsono.getString("username");
                                nickname = jsono.getString("nickname");
                                score = jsono.getString("score");
                                headimg = jsono.getString("headimg");
                                sex = jsono.getString("sex");
                                age = jsono.getString("age");
                                year = jsono.getString("year");
                                month = jsono.getString("month");
                                weight = jsono.getString("weight");
                                height = jsono.getString("height");
                                province = jsono.getString("province");
                                city = jsono.getString("city");
                                address = jsono.getString("address");
                                tel = jsono.getString("tel");
                                qq = jsono.getString("qq");
                                yy = jsono.getString("yy");
                                mileage = jsono.getString("mileage");
                                rideyuan=jsono.getInt("rideyuan");
                                grade = jsono.getInt("grade");
                                medal = jsono.getString("medal");
                                medal_rank = jsono.getInt("medal_rank");
                                role = jsono.getInt("role");
                                status = jsono.getInt("status");
                                update_time = jsono.getString("update_time");
                                create_time = jsono.getString("create_time");

                                User user = new User();
                                user.setCloth(Integer.parseInt(jsono.getString("gamer_clothes")));
                                user.setUsername(accountET.getText().toString());
                                user.setPassword(getMD5(passET.getText().toString()));
                                user.setUserID(id + "");
                                // This second setUsername replaces the typed account with the
                                // server's username.
                                user.setUsername(username);
                                user.setScore(score);
                                user.setAddress(address);
                                user.setAge(age);
                                user.setCity(city);
                                user.setCreate_time(create_time);
                                user.setGrade(grade);
                                user.setHeadimg(headimg);
                                user.setHeight(height);
                                user.setMedal(medal);
                                user.setMedal_rank(medal_rank);
                                user.setMileage(mileage);
                                user.setMonth(month);
                                user.setNickname(nickname);
                                user.setProvince(province);
                                user.setQq(qq);
                                user.setRideyuan(rideyuan);
                                user.setRole(role);
                                user.setSex(sex);
                                user.setYy(yy);
                                user.setYear(year);
                                user.setWeight(weight);
                                user.setTel(tel);
                                user.setStatus(status);
                                user.setUpdate_time(update_time);
                                AppContext.setUser(user);

                                Toast.makeText(LoginActivity.this, getString(R.string.loginsuccess), Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent();
                                intent.setClass(LoginActivity.this, StartActivity.class);
                                LoginActivity.this.startActivity(intent);

                                // 隐藏键盘
                                InputMethodManager imm = (InputMethodManager) accountET.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                // The keyboard is hidden before finish() so it does not stay on
                                // screen over the next activity.
                                imm.hideSoftInputFromWindow(passET.getWindowToken(), 0);
                                LoginActivity.this.finish();

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        Toast.makeText(LoginActivity.this, "连接失败", Toast.LENGTH_SHORT).show();

                    }
                });

            } else {
                Toast.makeText(LoginActivity.this, getString(R.string.hint_pass), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(LoginActivity.this, getString(R.string.hint_phone), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Logs in again with stored credentials and no form on screen. On rejection it installs an
     * empty User and brings the form up after 3 seconds; on success it builds the User and opens
     * StartActivity.
     */
    private void loginClick(final String namestr, final String passstr) {
        RequestParams param = new RequestParams();
        param.addBodyParameter("t", "login");
        param.addBodyParameter("user_name", namestr);
        // A 32-character value is treated as an MD5 hex that was already stored and is sent
        // unchanged; any other length is hashed first. Example: the hash saved by login() is 32
        // characters long and is not hashed again.
        final String passwd = passstr.length() == 32 ? passstr : getMD5(passstr);
        param.addBodyParameter("user_passwd", passwd);
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.configDefaultHttpCacheExpiry(0);
        httpUtils.send(HttpRequest.HttpMethod.POST, AppContext.url, param, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                String result = responseInfo.result;
                try {
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    int messagecode = jsonObject.getInt("message_code");
                    String messageinfo = jsonObject.getString("message_info");
                    if (messagecode == 0) {
                        User user = new User();
                        AppContext.setUser(user);
                        //隐藏状态栏
                        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        // The 3000 ms delay, rather than a direct showLogin call, keeps the screen
                        // fullscreen and empty for three seconds before message 0 reaches
                        // updateUi.
                        handler.sendEmptyMessageDelayed(0, 3000);
                    } else {
                        // The same profile parsing as in login(), except that nothing is written
                        // to preferences because the credentials are already stored.
                        JSONObject jsono = jsonObject.getJSONObject("data");
                        id = jsono.getInt("id");
                        username = jsono.getString("username");
                        nickname = jsono.getString("nickname");
                        score = jsono.getString("score");
                        headimg = jsono.getString("headimg");
                        sex = jsono.getString("sex");
                        age = jsono.getString("age");
                        year = jsono.getString("year");
                        month = jsono.getString("month");
                        weight = jsono.getString("weight");
                        height = jsono.getString("height");
                        province = jsono.getString("province");
                        city = jsono.getString("city");
                        address = jsono.getString("address");
                        tel = jsono.getString("tel");
                        qq = jsono.getString("qq");
                        yy = jsono.getString("yy");
                        mileage = jsono.getString("mileage");
                        rideyuan=jsono.getInt("rideyuan");
                        grade = jsono.getInt("grade");
                        medal = jsono.getString("medal");
                        medal_rank = jsono.getInt("medal_rank");
                        role = jsono.getInt("role");
                        status = jsono.getInt("status");
                        update_time = jsono.getString("update_time");
                        create_time = jsono.getString("create_time");

                        User user = new User();
                        user.setUsername(namestr);
                        user.setCloth(Integer.parseInt(jsono.getString("gamer_clothes")));
                        user.setPassword(passwd);
                        user.setUserID(id + "");
                        user.setUsername(username);
                        user.setScore(score);
                        user.setAddress(address);
                        user.setAge(age);
                        user.setCity(city);
                        user.setCreate_time(create_time);
                        user.setGrade(grade);
                        user.setHeadimg(headimg);
                        user.setHeight(height);
                        user.setMedal(medal);
                        user.setMedal_rank(medal_rank);
                        user.setMileage(mileage);
                        user.setMonth(month);
                        user.setNickname(nickname);
                        user.setProvince(province);
                        user.setQq(qq);
                        user.setRideyuan(rideyuan);
                        user.setRole(role);
                        user.setSex(sex);
                        user.setYy(yy);
                        user.setYear(year);
                        user.setWeight(weight);
                        user.setTel(tel);
                        user.setStatus(status);
                        user.setUpdate_time(update_time);
                        AppContext.setUser(user);

                        Toast.makeText(LoginActivity.this, R.string.loginsuccess, Toast.LENGTH_SHORT).show();
                        // Unlike login(), this path starts StartActivity without finishing this
                        // activity or calling showLogin.
                        Intent intent = new Intent(LoginActivity.this, StartActivity.class);
                        LoginActivity.this.startActivity(intent);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                Toast.makeText(LoginActivity.this, "连接失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Logs in with the WeChat openid saved in preferences, and only that openid; the response
     * decides whether the user goes on to PersonInfoActivity or to StartActivity.
     */
    private void wxClick() {

        RequestParams requestParams = new RequestParams();
        requestParams.addBodyParameter("t", "weixinLogin");
        requestParams.addBodyParameter("weixin_openid", sp.getString("weixin_openid", ""));
        HttpUtils httpUtils = new HttpUtils();
        // Unlike the password logins, the response cache expiry is left at the library's default
        // here.
        httpUtils.send(HttpRequest.HttpMethod.POST, AppContext.url,
                requestParams, new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {
                            String result= responseInfo.result;
                            System.out.println("结果"+result);
                            JSONObject jsonObject = new JSONObject(result);

                            int messagecode = jsonObject.getInt("message_code");

                            // Code 0 passes the openid with regflag "WX" to PersonInfoActivity and
                            // closes this screen.
                            if (messagecode == 0) {
                                Intent intent = new Intent(LoginActivity.this, PersonInfoActivity.class);
                                intent.putExtra("openid", sp.getString("weixin_openid", ""));
                                intent.putExtra("regflag", "WX");
                                LoginActivity.this.startActivity(intent);
                                LoginActivity.this.finish();
                            } else {
                                // Any other code builds a User with only the id, clothes,
                                // nickname, head image, sex and age from "data"; the other fields
                                // keep the values a new User starts with.
                                JSONObject data = jsonObject.getJSONObject("data");
                                User user = new User();
                                user.setUserID(data.getString("id"));
                                user.setCloth(Integer.parseInt(data.getString("gamer_clothes")));
                                user.setNickname(data.getString("nickname"));
                                user.setHeadimg(data.getString("headimg"));
                                user.setSex(data.getString("sex"));
                                user.setAge(data.getString("age"));
                                AppContext.setUser(user);
                                Intent intent = new Intent(LoginActivity.this, StartActivity.class);
                                LoginActivity.this.startActivity(intent);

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
    /**
     * Copies the raw login video into the app's private files under VIDEO_NAME and returns that
     * file. IO errors are only printed, but if the file still does not exist afterwards a
     * RuntimeException stops the screen.
     */
    @NonNull
    private File copyVideoFile() {
        try {
            int length = 0;
            byte[] buff = new byte[1 * 1024];
            FileOutputStream fos = openFileOutput(VIDEO_NAME, MODE_PRIVATE);
            InputStream in = getResources().openRawResource(R.raw.login_video);
            // Copies in 1 KB chunks until read returns -1. Example: a 2500-byte resource is
            // written as 1024, 1024 and 452 bytes.
            while ((length = in.read(buff)) != -1) {
                fos.write(buff, 0, length);
            }
            fos.close();
            in.close();
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        final File videoFile = getFileStreamPath(VIDEO_NAME);
        // This existence check is what turns a failed copy into a crash instead of a silent blank
        // video.
        if (!videoFile.exists()) {
            throw new RuntimeException("video file has problem, are you sure you have welcome_video.mp4 in res/raw folder?");
        }
        return videoFile;
    }

    /**
     * Points the video view at the file and stretches it to fill the layout; playback starts only
     * once the player reports it is prepared.
     */
    private void playVideo(File videoFile) {
        mVideoView.setVideoPath(videoFile.getPath());

        mVideoView.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Looping is set on the MediaPlayer inside onPrepared because the player only
                // exists at that point.
                mp.setLooping(true);
                mp.start();
            }
        });
    }

    /**
     * Fades the app name in and back out, then hides it.
     */
    private void playAnim() {
        ObjectAnimator anim = ObjectAnimator.ofFloat(appName, "alpha", 0f, 1f);
        anim.setDuration(4000);
        // One repeat in REVERSE mode plays 0→1 over 4000 ms and then 1→0 over another 4000 ms, so
        // the title is gone after 8 seconds.
        anim.setRepeatCount(1);
        anim.setRepeatMode(ValueAnimator.REVERSE);
        anim.start();
        // Adding the listener after start still catches the end, because the animation runs over
        // later frames.
        anim.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                appName.setVisibility(View.INVISIBLE);
            }

        });
    }

    /**
     * Stops the video only when isLogin is true.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isLogin) {
            mVideoView.stopPlayback();
        }
    }

    /**
     * Asks for the first missing permission in the order storage, camera, coarse location, and
     * only while checkPermission is set. Each answer goes to doNext, which continues the chain.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // If all three permissions are already held, no request is made, and the screen relies on
        // the initView call from onCreate.
        if (checkPermission) {
            System.out.println("checkPermission  is true");
            //判断是否具有权限
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) {
                //申请权限
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXTERNAL_STORAGE_REQUEST_CODE);;
            }else if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)!= PackageManager.PERMISSION_GRANTED) {
                //申请权限
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_CODE);;
            }else if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)!= PackageManager.PERMISSION_GRANTED) {
                //申请权限
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, ACCESS_COARSE_LOCATION_CODE);
            }
        }else {
            // Reached while the settings dialog is open, so no request is fired on top of it.
            System.out.println("checkPermission  is false");
        }
    }
}
