/*
 * Shows a password-change form over a looping background video and a fading app-name label, and
 * sends the change to the server. onViewCreated binds the form fields and makes the window full
 * screen. On first use it copies the raw video into app-private storage, then starts playback and
 * the label animation; onDestroyView stops playback. The save button runs onClick's checks, which
 * call editPass only when the two new-password fields match and the new one has at least six
 * characters after trimming. editPass posts MD5 hex digests made by getMD5; on an accepted reply
 * it stores the new digest in the "userInfo" preferences and in a fresh User set on AppContext,
 * then finishes the activity.
 */
package com.evvito.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.evvito.R;
import com.evvito.context.AppContext;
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
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordModifyfragment extends Fragment implements View.OnClickListener {
    //    密码
    private TextView oldpassword;
    private TextView newpassword;
    private TextView conpass;
    private TextView contxt;
    private TextView savebt;
    private ImageView back;
    /**
     * Opened on the "userInfo" preferences file in onViewCreated and written only after the server
     * accepts a change, under the keys USER_NAME and PASSWORD.
     */
    private SharedPreferences sp;
    private User user;
//    背景视频
    public static final String VIDEO_NAME = "login_video.mp4";
    private VideoView mVideoView;
    private TextView appName;

    enum InputType {
        NONE, LOGIN, SIGN_UP
    }
    private InputType inputType = InputType.NONE;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_passwordmodify, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The flag is set on the host activity's window, and onDestroyView does not clear it, so
        // it stays in effect after this fragment's view is gone.
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // These views are looked up through the activity rather than the inflated view, so the ids
        // must resolve in the activity's hierarchy at this point; a null here would throw at
        // setTypeface.
        oldpassword = (TextView) getActivity().findViewById(R.id.ac_ed_oldpass);
        oldpassword.setTypeface(Typeface.DEFAULT);
        newpassword = (TextView) getActivity().findViewById(R.id.ac_ed_newpass);
        newpassword.setTypeface(Typeface.DEFAULT);
        conpass = (TextView) getActivity().findViewById(R.id.ac_ed_cus);
        conpass.setTypeface(Typeface.DEFAULT);
        savebt = (TextView) getActivity().findViewById(R.id.bt_save);
        savebt.setOnClickListener(this);
        sp = getActivity().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
//        背景视频
        File videoFile = getActivity().getFileStreamPath(VIDEO_NAME);
        mVideoView = (VideoView) getActivity().findViewById(R.id.videoView);
        appName = (TextView) getActivity().findViewById(R.id.app_Name);
        //视频文件不存在时从res/raw复制
        if (!videoFile.exists()) {
            videoFile = copyVideoFile();
        }
        playVideo(videoFile);
        playAnim();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // VideoView.stopPlayback releases its MediaPlayer; without this call the looping playback
        // would outlive the view.
        mVideoView.stopPlayback();
    }

    private void playVideo(File videoFile) {
        mVideoView.setVideoPath(videoFile.getPath());
        // The layout params are replaced so the video fills its parent in both directions.
        mVideoView.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Looping and start are set here because the MediaPlayer handed to this callback
                // is ready only once preparation has finished.
                mp.setLooping(true);
                mp.start();
            }
        });
    }

    private void playAnim() {
        // The alpha goes 0 to 1 over 4000 ms, then repeats once in reverse, so the label fades in
        // for 4 s and out for 4 s, 8 s in all.
        ObjectAnimator enter = ObjectAnimator.ofFloat(appName, "alpha", 0, 1);
        enter.setDuration(4000);
        enter.setRepeatCount(1);
        enter.setRepeatMode(ObjectAnimator.REVERSE);
        enter.start();
        // The listener is added after start but still fires, because the end comes 8 s later;
        // hiding the label keeps it gone after the fade.
        enter.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                appName.setVisibility(View.INVISIBLE);
            }
        });
    }

    @NonNull
    private File copyVideoFile() {
        try {
            FileOutputStream fos = getActivity().openFileOutput(VIDEO_NAME, Context.MODE_PRIVATE);
            InputStream in = getResources().openRawResource(R.raw.login_video);
            // The data is copied in 1024-byte chunks, and only len bytes are written each time
            // because the last read can be short; for example, a 2500-byte file goes out as 1024,
            // 1024 and 452.
            byte[] buff = new byte[1024];
            int len = 0;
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
        File videoFile = getActivity().getFileStreamPath(VIDEO_NAME);
        // This throws only if no file was created at all; a file that was opened but then copied
        // only in part still exists and is returned.
        if (!videoFile.exists()) {
            throw new RuntimeException("video file has problem, are you sure you have welcome_video.mp4 in res/raw folder?");
        }
        return videoFile;
    }

    private void editPass() {
        RequestParams requestParams = new RequestParams();
        // "t" names the server action, and the user id comes from the user currently held by
        // AppContext.
        requestParams.addBodyParameter("t", "modifyPasswd");
        requestParams.addBodyParameter("user_id", AppContext.getUser_2().getUserID());
        requestParams.addBodyParameter("old_passwd", getMD5(oldpassword.getText().toString()));
        requestParams.addBodyParameter("new_passwd", getMD5(newpassword.getText().toString()));
        HttpUtils httputils = new HttpUtils();
        // Cache expiry is set to zero so that a stored earlier reply is not served in place of a
        // fresh request.
        httputils.configDefaultHttpCacheExpiry(0);
        // 发送修改密码请求
        httputils.send(HttpRequest.HttpMethod.POST, AppContext.url, requestParams,
                new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        // The reply must be JSON with string fields message_info and message_code.
                        // If either is missing or the body is not JSON, getString throws, and the
                        // catch below only prints it, so no toast appears.
                        String s = responseInfo.result;
                        JSONObject jsonObject = null;
                        try {
                            jsonObject = new JSONObject(s);
                            String messageinfo = jsonObject.getString("message_info");
                            // Code "0" counts as a rejection: the server's own message is shown
                            // and the form stays open. Any other code takes the success branch.
                            if (jsonObject.getString("message_code").equals("0")) {
                                Toast.makeText(getActivity(), messageinfo, Toast.LENGTH_SHORT).show();
                            } else {
                                SharedPreferences.Editor editor = sp.edit();
                                editor.putString("USER_NAME", AppContext.getUser_2().getUsername());//用户名
                                // The stored password is the same MD5 hex form that was sent as
                                // new_passwd.
                                editor.putString("PASSWORD", getMD5(newpassword.getText().toString()));
                                editor.commit();
                                //将用户信息保存在bean类中
                                user = new User();
                                user.setUserID(AppContext.getUser_2().getUserID());
                                user.setUsername(AppContext.getUser_2().getUsername());
                                user.setCloth(AppContext.getUser_2().getCloth());
                                user.setScore(AppContext.getUser_2().getScore());
                                user.setAddress(AppContext.getUser_2().getAddress());
                                user.setAge(AppContext.getUser_2().getAge());
                                user.setCity(AppContext.getUser_2().getCity());
                                user.setCreate_time(AppContext.getUser_2().getCreate_time());
                                user.setGrade(AppContext.getUser_2().getGrade());
                                user.setHeadimg(AppContext.getUser_2().getHeadimg());
                                user.setHeight(AppContext.getUser_2().getHeight());
                                user.setMedal(AppContext.getUser_2().getMedal());
                                user.setMedal_rank(AppContext.getUser_2().getMedal_rank());
                                user.setMileage(AppContext.getUser_2().getMileage());
                                user.setMonth(AppContext.getUser_2().getMonth());
                                user.setNickname(AppContext.getUser_2().getNickname());
                                user.setProvince(AppContext.getUser_2().getProvince());
                                user.setQq(AppContext.getUser_2().getQq());
                                user.setRideyuan(AppContext.getUser_2().getRideyuan());
                                user.setRole(AppContext.getUser_2().getRole());
                                user.setSex(AppContext.getUser_2().getSex());
                                user.setYy(AppContext.getUser_2().getYy());
                                user.setYear(AppContext.getUser_2().getYear());
                                user.setWeight(AppContext.getUser_2().getWeight());
                                user.setTel(AppContext.getUser_2().getTel());
                                user.setStatus(AppContext.getUser_2().getStatus());
                                user.setUpdate_time(AppContext.getUser_2().getUpdate_time());
                                user.setPassword(getMD5(newpassword.getText().toString()));
                                AppContext.setUser(user);
                                Toast.makeText(getActivity(), getString(R.string.modifysuccess), Toast.LENGTH_SHORT).show();
                                // This finishes the whole host activity, not just this fragment.
                                getActivity().finish();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(HttpException e,
                                          String s) {
                        // On a network failure nothing is saved and the form stays as entered.
                        Toast.makeText(getActivity(), "连接失败", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Hashes the UTF-8 bytes with MD5 and writes each byte as two lowercase hex digits, so 16
     * bytes give 32 characters. Masking with 0xff turns a signed byte into 0 to 255: byte -1 gives
     * "ff", and byte 10 gives "a", which is padded to "0a". If either exception is raised, the
     * result stays an empty string.
     */
    public String getMD5(String info) {
        String result = "";
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(info.getBytes("UTF-8"));
            byte[] encryption = md5.digest();
            StringBuffer strBuf = new StringBuffer();
            for (int i = 0; i < encryption.length; i++) {
                if (Integer.toHexString(0xff & encryption[i]).length() == 1) {
                    strBuf.append("0").append(Integer.toHexString(0xff & encryption[i]));
                } else {
                    strBuf.append(Integer.toHexString(0xff & encryption[i]));
                }
            }
            result = strBuf.toString();
        } catch (NoSuchAlgorithmException e) {
        } catch (UnsupportedEncodingException e) {
        }
        return result;
    }
    /**
     * 保存按钮：校验输入后修改密码
     */
    @Override
    public void onClick(View v) {
        // An empty confirmation field clears both new-password fields and shows a notice. An empty
        // new field returns with no message.
        if (v == savebt) {
            if ((conpass.getText().toString() == null) || (conpass.getText().toString().equals(""))) {
                Toast.makeText(getActivity(), getString(R.string.datanotice), Toast.LENGTH_SHORT).show();
                newpassword.setText("");
                conpass.setText("");
                return;
            }
            if ((newpassword.getText().toString() == null) || (newpassword.getText().toString().equals(""))) {
                return;
            }
            // Only the length check trims: " 12345 " has 7 characters but trims to 5 and is
            // rejected. The equality test and the value sent use the untrimmed text.
            if (newpassword.getText().toString().trim().length()<6){
                Toast.makeText(getActivity(), getString(R.string.lessthansix), Toast.LENGTH_SHORT).show();
            } else if(conpass.getText().toString().equals(newpassword.getText().toString())) {
                editPass();
            } else {
                // Reached when the confirmation text differs from the new password.
                Toast.makeText(getActivity(), getString(R.string.passsame), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
