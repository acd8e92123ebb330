/*
 * Lets a user who is registering fill in a nickname, sex, avatar and car-clothes colour, then
 * sends them to the server to finish either an account registration or a WeChat binding. onCreate
 * wires the views, plays a looping background video from internal storage, fades the app name in
 * and out, and fills the form from AppContext.getUser_2() when that user has a nickname. The
 * avatar goes from the camera or album dialog through onActivityResult into a compressed JPEG, and
 * regLogin later uploads the path held in imagepath. The "regflag" extra of the launching intent
 * picks the path: "WX" locks the avatar and sends the login button to wxLogin, and any other value
 * sends it to regLogin.
 */
package com.evvito;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;
import android.widget.ViewFlipper;

import com.evvito.context.AppContext;
import com.evvito.utils.ImageLoaderUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.makeramen.roundedimageview.RoundedImageView;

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

/**
 * 个人资料编辑界面
 *
 */
@ContentView(R.layout.activity_person_info)
public class PersonInfoActivity extends BaseActivity implements View.OnClickListener {

    @ViewInject(R.id.api_nickname)
    EditText nickname;
    @ViewInject(R.id.api_rg_sex)
    RadioGroup sex;
    @ViewInject(R.id.api_female)
    RadioButton female;
    @ViewInject(R.id.api_male)
    RadioButton male;
    @ViewInject(R.id.api_headimg)
    RoundedImageView headimg;//头像
    @ViewInject(R.id.ap_back)
    ImageView backimg;
    @ViewInject(R.id.api_login)
    TextView logintxt;
    /**
     * Path of the compressed avatar JPEG written by onActivityResult. It stays null until a
     * picture is chosen and becomes null again when compression fails; in that case regLogin
     * uploads no avatar.
     */
    private String imagepath;
    /**
     * Camera output target, set in uploadImag before the camera starts; onActivityResult reads its
     * path for request 102.
     */
    private Uri imageFileUri;
    /**
     * "userInfo" preferences, written after a server reply to remember the login tag and
     * credentials.
     */
    private SharedPreferences sp;
    private TextView appName;
    private InputType inputType = InputType.NONE;

    /**
     * Car-clothes images, added to the flipper in this order so that a child index means the same
     * colour here and in colorresources.
     */
    private int[] resources = {R.mipmap.cloth_red, R.mipmap.cloth_green,
            R.mipmap.cloth_yellow, R.mipmap.cloth_blue, R.mipmap.cloth_orange};
    /**
     * Colour swatches indexed by the flipper's displayed child, so this array needs the same
     * length and order as resources.
     */
    private int[] colorresources = {R.drawable.shape_clothred, R.drawable.shape_clothgreen,
            R.drawable.shape_clothyellow, R.drawable.shape_clothblue, R.drawable.shape_clothorange};
    @ViewInject(R.id.viewflipper)
    ViewFlipper viewFlipper;
    @ViewInject(R.id.colorview)
    ImageView colorview;
    @ViewInject(R.id.imagebutton_left)
    ImageButton leftbtn;
    @ViewInject(R.id.imagebutton_right)
    ImageButton rightbtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection must run before any annotated field is used; the listener calls below read
        // those fields.
        ViewUtils.inject(this);
        backimg.setOnClickListener(this);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The launching intent must carry "regflag". With "WX" the avatar comes from the WeChat
        // profile, so tapping it is disabled and no click listener is set.
        if (getIntent().getStringExtra("regflag").equals("WX")){
            headimg.setEnabled(false);
        }else {
            headimg.setEnabled(true);
            headimg.setOnClickListener(this);
        }
        male.setOnClickListener(this);
        female.setOnClickListener(this);
        sp = getSharedPreferences("userInfo", Activity.MODE_PRIVATE);


        logintxt.setOnClickListener(this);

        // Internal-storage copy of the background video, created from the raw resource on the
        // first run below.
        File videoFile = getFileStreamPath(VIDEO_NAME);
        mVideoView = (VideoView) findViewById(R.id.videoView);
        // One ImageView per colour, so child i shows resources[i].
        for (int i = 0; i < resources.length; i++) {
            //创建图像控件
            ImageView imageView = new ImageView(this);
            //设置图像控件的图片from resources
            imageView.setImageResource(resources[i]);
            //设置图像缩放
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            //把图像控件增加到ViewFliper里面
            viewFlipper.addView(imageView);
        }
        leftbtn.setOnClickListener(this);
        rightbtn.setOnClickListener(this);

        appName = (TextView) findViewById(R.id.app_Name);
        // The copy is made only once; later launches reuse the file already in internal storage.
        if (!videoFile.exists()) {
            videoFile = copyVideoFile();
        }


        playVideo(videoFile);
        playAnim();

        // The form is pre-filled only when a cached user with a nickname exists. Sex "2" means
        // female and any other value means male, matching the values sent by regLogin and wxLogin.
        if (AppContext.getUser_2() != null && AppContext.getUser_2().getNickname() != null) {
            setImageForImageView(AppContext.getUser_2().getHeadimg(), headimg);
            if (AppContext.getUser_2().getSex().equals("2")) {
                female.setChecked(true);
            } else {
                male.setChecked(true);
            }
            nickname.setText(AppContext.getUser_2().getNickname());
        }


    }

    @Override
    public void initView() {

    }

    /**
     * Loads the remote avatar URL into the view through ImageLoaderUtil's course loader.
     */
    private void setImageForImageView(String imageUrl, ImageView imageView) {
        ImageLoaderUtil.courseImageLoader(imageView, imageUrl);

    }

    enum InputType {
        NONE, LOGIN, SIGN_UP
    }

    private VideoView mVideoView;

    /**
     * File name under the app's internal files directory, used both by the existence check and by
     * the copy.
     */
    public static final String VIDEO_NAME = "login_video.mp4";

    @NonNull
    private File copyVideoFile() {
        try {
            FileOutputStream fos = openFileOutput(PersonInfoActivity.VIDEO_NAME, MODE_PRIVATE);
            InputStream in = this.getResources().openRawResource(R.raw.login_video);
            byte[] buff = new byte[1024];
            int len;
            // read returns -1 at end of stream. On the last chunk len can be less than 1024, so
            // only that many bytes are written.
            while ((len = in.read(buff)) != -1) {
                fos.write(buff, 0, len);
            }
            fos.close();
            in.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        File videoFile = getFileStreamPath(PersonInfoActivity.VIDEO_NAME);
        if (!videoFile.exists()) {
            throw new RuntimeException(
                    "video file has problem, are you sure you have welcome_video.mp4 in res/raw folder?");
        }
        return videoFile;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops the looping video so the player does not keep running after the screen is gone.
        mVideoView.stopPlayback();
    }

    private void playVideo(File videoFile) {
        // The view is set to full-screen size, but playback begins only once the player reports it
        // is prepared.
        mVideoView.setVideoPath(videoFile.getPath());
        mVideoView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Looping keeps the background video running for as long as the screen is open.
                mediaPlayer.setLooping(true);
                mediaPlayer.start();
            }
        });
    }

    private void playAnim() {
        // Fades the app name from transparent to opaque over 4000 ms. One reversed repeat fades it
        // back out, so the whole run lasts 8 s.
        ObjectAnimator anim = ObjectAnimator.ofFloat(appName, "alpha", 0f, 1f);
        anim.setDuration(4000);
        anim.setRepeatCount(1);
        anim.setRepeatMode(ValueAnimator.REVERSE);
        anim.start();
        // 动画结束回调
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                appName.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    public void updateUi(Message message) {

    }

    @Override
    public void onClick(View v) {

        // Dispatches by view id; every listener set in onCreate routes here.
        switch (v.getId()) {
            case R.id.ap_back:
                onBackPressed();
                break;
            case R.id.api_headimg:

                // The avatar directory must exist before the dialog opens, because the camera
                // output and the compressed copies are both written into it. mkdir creates only
                // the last directory level.
                File file = new File(AppContext.dirpath);
                if (!file.exists())
                    file.mkdir();
                uploadImag();
                break;
            case R.id.api_male:
                // Both sex buttons share compareSex, which reads the checked state left by the tap
                // and redraws both icons.
                compareSex();
                break;
            case R.id.api_female:
                compareSex();
                break;
            case R.id.imagebutton_left:
                //左一帧
                viewFlipper.showPrevious();
                // ViewFlipper wraps past either end, so the displayed child stays within 0..4,
                // which is a valid index into colorresources.
                colorview.setBackgroundResource(colorresources[viewFlipper.getDisplayedChild()]);
                break;
            case R.id.imagebutton_right:
                //右一帧
                viewFlipper.showNext();
                // The same lookup after moving forward; for example, showNext from child 4 goes to
                // child 0 and shows colorresources[0].
                colorview.setBackgroundResource(colorresources[viewFlipper.getDisplayedChild()]);
                break;
            case R.id.api_login:
                loginClick();
                break;

            default:
                break;


        }
    }

    /**
     * 根据选择设置按钮点击事件
     */
    private void compareSex() {
        // If male is unchecked after the tap, female gets the checked state and the check icon
        // while male gets the uncheck icon; otherwise the roles are swapped.
        if (!male.isChecked()) {
            Drawable drawable = getResources().getDrawable(R.mipmap.check);
            // 这一步必须要做,否则不会显示.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());

            female.setChecked(true);
            female.setCompoundDrawables(drawable, null, null, null);
            Drawable undrawable = getResources().getDrawable(R.mipmap.uncheck);
            // 这一步必须要做,否则不会显示.
            undrawable.setBounds(0, 0, undrawable.getMinimumWidth(), undrawable.getMinimumHeight());
            male.setChecked(false);
            male.setCompoundDrawables(undrawable, null, null, null);
        } else {
            Drawable drawable = getResources().getDrawable(R.mipmap.check);
            // 这一步必须要做,否则不会显示.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());

            male.setChecked(true);
            male.setCompoundDrawables(drawable, null, null, null);

            Drawable undrawable = getResources().getDrawable(R.mipmap.uncheck);
            // 这一步必须要做,否则不会显示.
            undrawable.setBounds(0, 0, undrawable.getMinimumWidth(), undrawable.getMinimumHeight());
            female.setChecked(false);
            female.setCompoundDrawables(undrawable, null, null, null);
        }
    }

    /**
     * 个人头像选择
     */
    private void uploadImag() {

        // Two-item chooser. Item 0 starts the camera with request code 102 and item 1 opens the
        // album with 101; onActivityResult handles both codes.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final String items[] = {getString(R.string.takephoto), getString(R.string.localpic)};
        builder.setItems(items, new DialogInterface.OnClickListener() {

            /*
             * which为点击item的序号，从0开始
             */
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {// 拍照
                    // Camera capture requires mounted external storage, because the photo is
                    // written under AppContext.dirpath.
                    if (Environment.getExternalStorageState().equals(
                            Environment.MEDIA_MOUNTED)) {// 检查sd卡是否可用
                        // The millisecond timestamp gives each capture its own file: dirpath +
                        // "filename" + millis + ".jpg".
                        String photopath = AppContext.dirpath
                                + "filename"
                                + System.currentTimeMillis()
                                + ".jpg";// 图片路径的保存路径
                        File temp = new File(photopath);
                        System.out.println("imageFilePath-----拍照" + photopath);
                        imageFileUri = Uri.fromFile(temp);//路径
                        Intent it = new Intent(
                                MediaStore.ACTION_IMAGE_CAPTURE);//启动相机
                        // EXTRA_OUTPUT makes the camera write the full image to imageFileUri
                        // instead of returning a thumbnail.
                        it.putExtra(MediaStore.EXTRA_OUTPUT, imageFileUri);
                        startActivityForResult(it, 102);
                    } else {
                        Toast.makeText(PersonInfoActivity.this, "拍照失败", Toast.LENGTH_SHORT).show();
                    }
                } else {// 从相册中选取
                    Intent albumIntent = new Intent(Intent.ACTION_PICK, null);
                    albumIntent.setDataAndType(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            "image/*");//相册
                    startActivityForResult(albumIntent, 101);
                }
            }

        });
        builder.create().show();
    }

    /**
     * 登录方法
     */
    private void loginClick() {

        // The same "regflag" extra read in onCreate decides which request the login button sends.
        if (getIntent().getStringExtra("regflag").equals("WX")) {
            wxLogin();
        } else {
            regLogin();

        }
    }

    /**
     * 账号注册请求
     */
    private void regLogin() {
        // Registration request. Code, user name, MD5 password, nickname, t=register and sex go in
        // the query string; clothes colour, register type and the avatar file go in the body.
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("code", getIntent()
                .getStringExtra("conpwd"));
        params.addQueryStringParameter("user_name", getIntent()
                .getStringExtra("name"));//账号
        // Index of the flipper child on screen, 0 to 4, sent as the chosen colour.
        params.addBodyParameter("gamer_clothes", "" + viewFlipper.getDisplayedChild());//车衣颜色
        // A user name containing "@" is sent as an email registration; any other name gets an
        // empty register type.
        if (getIntent().getStringExtra("name").contains("@")) {

            params.addBodyParameter("register_type", "email");//注册类型：邮箱

        } else {
            params.addBodyParameter("register_type", "");//注册类型：手机号码

        }
        params.addQueryStringParameter("user_passwd", getMD5(getIntent()
                .getStringExtra("pwd")));
        // The nickname is mandatory. If the field is empty, nothing is sent and the datanotice
        // toast is shown instead.
        if (nickname.getText().toString() != null
                && !nickname.getText().toString().equals("")) {
            params.addQueryStringParameter("nickname", nickname.getText()
                    .toString());//昵称
            params.addQueryStringParameter("t", "register");
            if (imagepath != null) {
                params.addBodyParameter("headimg", new File(imagepath), "image/jpg");//头像
            }
            if (female.isChecked()) {

                params.addQueryStringParameter("sex", "2");//2：女生
            } else {
                params.addQueryStringParameter("sex", "1");//1:男生
            }
            HttpUtils http = new HttpUtils();
            // A cache expiry of 0 stops a registration POST from being answered out of the HTTP
            // cache.
            http.configDefaultHttpCacheExpiry(0);
            http.send(HttpRequest.HttpMethod.POST, AppContext.url,
                    params, new RequestCallBack<String>() {

                        @Override
                        public void onSuccess(
                                ResponseInfo<String> responseInfo) {
                            // logintag "REG" is committed before the reply is parsed, so it is
                            // stored even when the server refuses the registration.
                            SharedPreferences.Editor editor = sp.edit();

                            editor.putString("logintag", "REG");

                            editor.commit();
                            String s = responseInfo.result;
                            Log.i("PersonInfoActivity", "s: " + s);
                            try {
                                JSONObject jsonObject = new JSONObject(responseInfo.result);
                                int messagecode = jsonObject
                                        .getInt("message_code");
                                String messageinfo = jsonObject
                                        .getString("message_info");
                                // A message_code of 0 means the server refused: its message_info
                                // is shown and the screen closes. Any other code is handled as a
                                // successful registration.
                                if (messagecode == 0) {
                                    Toast.makeText(
                                            PersonInfoActivity.this,
                                            messageinfo,
                                            Toast.LENGTH_SHORT
                                    ).show();

                                    finish();
                                    System.out.println("错误信息" + messageinfo);
                                } else {
                                    // Stores the account name and the MD5 of the password, not the
                                    // plain password.
                                    editor.putString("USER_NAME", getIntent().
                                            getStringExtra("name"));

                                    editor.putString("PASSWORD", getMD5(getIntent()
                                            .getStringExtra("pwd")));
                                    editor.commit();
                                    Toast.makeText(
                                            PersonInfoActivity.this,
                                            getString(R.string.regsucess),
                                            Toast.LENGTH_SHORT
                                    ).show();

                                    // Passes the name, the hashed password, fragment 5 and
                                    // loginflag "REG" to StartActivity, then closes this screen.
                                    Intent intent = new Intent();
                                    intent.putExtra("name", getIntent().getStringExtra("name"));
                                    intent.putExtra("password", getMD5(getIntent()
                                            .getStringExtra("pwd")));
                                    intent.putExtra("fragment", 5);
                                    intent.putExtra("loginflag", "REG");
                                    intent.setClass(PersonInfoActivity.this, StartActivity.class);
                                    startActivity(intent);

                                    finish();
                                }
                            } catch (JSONException e) {
                                // A reply without message_code or message_info, or one that is not
                                // JSON, ends here with only a stack trace, and the screen stays
                                // open.
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(HttpException e,
                                              String s) {
                            Toast.makeText(
                                    PersonInfoActivity.this,
                                    "连接异常，请检查网络",
                                    Toast.LENGTH_SHORT
                            ).show();
                            e.printStackTrace();
                        }

                    });
        } else {
            Toast.makeText(PersonInfoActivity.this,
                    getString(R.string.datanotice), Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * 获取MD5加密密码
     */
    public String getMD5(String info) {
        // Hashes the UTF-8 bytes of info with MD5 and returns 32 lowercase hex characters. If MD5
        // or UTF-8 is unavailable, the exception is swallowed and the empty string is returned; a
        // null info throws.
        String s = "";
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(info.getBytes("UTF-8"));
            byte[] encryption = md5.digest();

            StringBuffer strBuf = new StringBuffer();
            for (int i = 0; i < encryption.length; i++) {
                // toHexString drops leading zeros, so a byte like 0x0a becomes "a" and gets a "0"
                // prefix to keep exactly two characters per byte.
                if (Integer.toHexString(0xff & encryption[i]).length() == 1) {
                    strBuf.append("0").append(
                            Integer.toHexString(0xff & encryption[i]));
                } else {
                    strBuf.append(Integer.toHexString(0xff & encryption[i]));
                }
            }
            s = strBuf.toString();
        } catch (NoSuchAlgorithmException e) {
        } catch (UnsupportedEncodingException e) {
        }
        return s;
    }

    /**
     * 微信登陆
     */
    private void wxLogin() {
        // WeChat binding request. Unlike regLogin, every field goes in the body, the nickname is
        // optional, and only the profile's headimg path is sent rather than an uploaded file.
        RequestParams requestParams = new RequestParams();
        requestParams.addBodyParameter("t", "bindWx");
        if (AppContext.getUser_2() != null) {
            requestParams.addBodyParameter("headPath", AppContext.getUser_2().getHeadimg());
        }
        if (nickname.getText() != null && !nickname.getText().toString().equals("")) {
            requestParams.addBodyParameter("nickname", nickname.getText().toString());
        }
        if (female.isChecked()) {
            requestParams.addBodyParameter("sex", "2");
        } else {
            requestParams.addBodyParameter("sex", "1");
        }
        requestParams.addBodyParameter("gamer_clothes", "" + viewFlipper.getDisplayedChild());
        // The WeChat openid arrives as the "openid" intent extra and is also stored and forwarded
        // on success.
        requestParams.addBodyParameter("weixin_openid", getIntent().getStringExtra("openid"));

        HttpUtils httpUtils = new HttpUtils();
        httpUtils.send(HttpRequest.HttpMethod.POST, AppContext.url, requestParams,
                new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        String result = responseInfo.result;
                        JSONObject jsonObject = null;
                        try {
                            jsonObject = new JSONObject(result);
                            System.out.println("微信注册结果"+jsonObject);
                            // As in regLogin, a message_code of 0 is the refusal case, but here
                            // the screen stays open after the message is shown.
                            if (jsonObject.getInt("message_code") == 0) {
                                Toast.makeText(PersonInfoActivity.this, jsonObject.getString("message_info"), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // Saves the head path, nickname, openid and logintag "WX", then hands
                            // the openid to StartActivity.
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putString("headPath", AppContext.getUser_2().getHeadimg());
                            editor.putString("nickname", nickname.getText().toString());
                            editor.putString("weixin_openid", getIntent().getStringExtra("openid"));
                            editor.putString("logintag", "WX");
                            editor.commit();
                            Intent intent = new Intent();
                            intent.putExtra("loginflag", "WX");
                            intent.putExtra("weixin_openid", getIntent().getStringExtra("openid"));
                            intent.setClass(PersonInfoActivity.this, StartActivity.class);
                            startActivity(intent);

                            finish();

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        Toast.makeText(PersonInfoActivity.this, "连接异常，请检查网络", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes come from uploadImag: 101 for the album pick and 102 for the camera.
        switch (requestCode) {
            case 101:
                if (resultCode == RESULT_OK) {
                    Uri uri = data.getData();
                    // The URI string of the picked image; its scheme decides how a file path is
                    // obtained.
                    String path = uri.toString();   //原始路径格式

                    if (((path.substring(0, 7)).equals("content"))) {
                        imagepath = getRealPathFromUri(this, uri);
                        System.out.println("content路径" + imagepath);
                    } else {
                        imagepath = path.substring(7);
                        System.out.println("file路径" + imagepath);
                    }
                    // The original picture is shown in the avatar view, and a downscaled copy is
                    // then written to a new timestamped file.
                    Bitmap bmp = BitmapFactory.decodeFile(imagepath);
                    headimg.setImageBitmap(bmp);
                    String s = AppContext.dirpath + "filename" + System.currentTimeMillis() + ".jpg";
                    if (PersonInfoActivity.compressImage_Bitmap(imagepath, s, 80) == null) {
                        Toast.makeText(this, "图片处理失败", Toast.LENGTH_SHORT).show();
                        s = null;
                    }
                    // imagepath ends up pointing at the compressed copy, or null if compression
                    // failed, so regLogin never uploads the original picture.
                    imagepath = s;
                }
                break;
            case 102:

                if (resultCode == RESULT_OK) {
                    String s = AppContext.dirpath + "filename" + System.currentTimeMillis() + ".jpg";
                    // The camera wrote its image to imageFileUri, so that path is the compression
                    // source.
                    if (PersonInfoActivity.compressImage_Bitmap(imageFileUri.getPath(), s, 80) == null) {
                        Toast.makeText(this, "图片处理失败", Toast.LENGTH_SHORT).show();
                        s = null;
                    }
                    imagepath = s;
                    // Unlike the album case, the preview here shows the compressed copy.
                    Bitmap bmp = BitmapFactory.decodeFile(imagepath);
                    headimg.setImageBitmap(bmp);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Downscales the picture at filePath with getSmallBitmap and writes it as JPEG at the given
     * quality (0 to 100) to targetPath. It returns the decoded bitmap, or null when compress
     * reports failure or any exception occurs, including a source that could not be decoded.
     */
    public static Bitmap compressImage_Bitmap(String filePath, String targetPath, int quality) {

        Bitmap bm = getSmallBitmap(filePath);
        File outputFile = new File(targetPath);
        try {
            // If the target is missing, its parent directories are created first; if it already
            // exists, the old file is deleted before writing.
            if (!outputFile.exists()) {
                outputFile.getParentFile().mkdirs();
            } else {
                outputFile.delete();
            }
            FileOutputStream out = new FileOutputStream(outputFile);
            if (!bm.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
                bm = null;
            }
            out.close();
        } catch (Exception e) {
            bm = null;
        }
        return bm;
    }

    public static Bitmap getSmallBitmap(String filePath) {
        // Two-pass decode. The first pass, with inJustDecodeBounds, reads only the size; the
        // second decodes pixels at the chosen sample size, so a large photo is never loaded at
        // full resolution.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        options.inSampleSize = calculateInSampleSize(options, 480, 800);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filePath, options);
    }

    /**
     * Returns 1 when the image fits within reqWidth by reqHeight; otherwise it returns the smaller
     * of the rounded height and width ratios. For example, a 3000-wide by 4000-high image against
     * 480 by 800 gives round(5.0)=5 and round(6.25)=6, so the result is 5.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // 源图片的高度和宽度
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            // 计算出实际宽高和目标宽高的比率
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            // 选择宽和高中最小的比率作为inSampleSize的值，这样可以保证最终图片的宽和高
            // 一定都会大于等于目标的宽和高。
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }

    /**
     * Queries the MediaStore DATA column for contentUri and returns the first row's value. The
     * finally block closes the cursor whether the lookup returns or throws.
     */
    public static String getRealPathFromUri(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }


    }

}
