/*
 * Runs the settings screen over a looping background video. It switches between a profile fragment
 * and a password fragment in the R.id.content container, toggles the shared music flag
 * AppContext.musictag, opens the firmware upgrade screen, and logs out by clearing the stored
 * login fields. A "new" badge appears when any device's stored firmware version is below the
 * version in AppContext.getFirewareBean(). onCreate builds the views and restores or adds
 * fragments before it starts the video and the title fade. onResume refreshes the music label and
 * the badge each time the screen returns.
 */
package com.evvito;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.evvito.context.AppContext;
import com.evvito.fragment.PasswordModifyfragment;
import com.evvito.fragment.PersonalInfoModifyfragment;
import com.evvito.utils.User;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

public class SetUpActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView exit;
    private TextView personinfo;
    private TextView modifypw;
    private TextView closemusic;
    private ImageView backimg;
    private ImageView newimg;
    private TextView contxt;
    private TextView ae_oad;
    private SharedPreferences sp;

    private VideoView mVideoView;
    private TextView appName;
    public static final String VIDEO_NAME = "login_video.mp4";

    /**
     * The "oadversion" preferences hold a "deviceNames" string set and, under each name, that
     * device's firmware version as a decimal string.
     */
    private SharedPreferences deviceSharedPreferences;
    /**
     * Fullscreen is set after setContentView, and values is seeded with "0" so that a missing
     * "deviceNames" set still yields one name to check.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);

        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

        deviceSharedPreferences = getSharedPreferences("oadversion",MODE_PRIVATE);
        values = new HashSet<>();
        values.add("0");
        exit = (TextView)findViewById(R.id.ae_exit);
        exit.setOnClickListener(this);
        personinfo = (TextView)findViewById(R.id.ae_personinfo);
        personinfo.setOnClickListener(this);
        modifypw = (TextView)findViewById(R.id.ae_passmodify);
        modifypw.setOnClickListener(this);
        closemusic = (TextView)findViewById(R.id.ae_closemusic);
        closemusic.setOnClickListener(this);
        ae_oad = (TextView)findViewById(R.id.ae_oad);
        ae_oad.setOnClickListener(this);
        backimg = (ImageView)findViewById(R.id.as_back);
        backimg.setOnClickListener(this);
        newimg = (ImageView)findViewById(R.id.as_imageview_new);

        // A tag of "0" means music is on: the icon shows sound_open and the label offers the close
        // action. Any other value shows the opposite pair.
        if (AppContext.musictag.equals("0")) {
            Drawable rightDrawable= getResources().getDrawable(R.mipmap.sound_open);
            rightDrawable.setBounds(0, 0, rightDrawable.getMinimumWidth(),
                    rightDrawable.getMinimumHeight());
            closemusic.setCompoundDrawables(null, null, rightDrawable, null);
            closemusic.setText(getString(R.string.closemusic));
        } else {
            Drawable rightDrawable= getResources().getDrawable(R.mipmap.sound_close);
            rightDrawable.setBounds(0, 0, rightDrawable.getMinimumWidth(),
                    rightDrawable.getMinimumHeight());
            closemusic.setCompoundDrawables(null, null, rightDrawable, null);
            closemusic.setText(getString(R.string.openmusic));
        }

        sp = getSharedPreferences("userInfo", MODE_PRIVATE);
        // Any non-empty stored weixin_openid hides the password entry; an empty or missing one
        // keeps it visible.
        if (!sp.getString("weixin_openid", "").equals("")) {
            modifypw.setVisibility(View.GONE);
        }
        else
        {
            modifypw.setVisibility(View.VISIBLE);
        }

        File videoFile = getFileStreamPath(VIDEO_NAME);
        mVideoView = (VideoView) findViewById(R.id.videoView);
        appName = (TextView) findViewById(R.id.app_Name);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // After a recreation the restored fragments are taken up instead of adding new ones.
        for (Fragment fragment : fragmentManager.getFragments()) {
            if (fragment instanceof PersonalInfoModifyfragment) {
                personalInfoModifyfragment = (PersonalInfoModifyfragment) fragment;
            } else if (fragment instanceof PasswordModifyfragment) {
                passwordModifyfragment = (PasswordModifyfragment) fragment;
            }
        }

        // With no restored profile fragment a new one is added; the profile page is always the one
        // shown first.
        if (personalInfoModifyfragment  == null) {
            personalInfoModifyfragment = new PersonalInfoModifyfragment();
            transaction.add(R.id.content, personalInfoModifyfragment);
        }
        hideFragment(transaction);
        transaction.show(personalInfoModifyfragment);
        transaction.commit();

        // The video is copied out of res/raw only when the private file is absent, so later
        // launches reuse the copy.
        if (!videoFile.exists()) {
            videoFile = copyVideoFile();
        }

        // Each stored version is parsed with Integer.parseInt, so both it and version_no must be
        // decimal integers. For example, device "A" stored as "3" against version_no "5" gives 3
        // >= 5 false: the badge shows and the loop stops. If every device is up to date, the badge
        // stays hidden. With the "0" default and no stored entry, the version is read as 0.
        if (deviceSharedPreferences.getAll() != null && AppContext.getFirewareBean() != null) {
            values = deviceSharedPreferences.getStringSet("deviceNames",values);
            if (values.size() > 0) {
                for (int i = 0; i < values.size(); i++) {
                    if (Integer.parseInt(deviceSharedPreferences.getString(values.toArray()[i].toString(), "0")) >= Integer.parseInt(AppContext.getFirewareBean().getVersion_no())) {
                        newimg.setVisibility(View.GONE);
                    } else {
                        newimg.setVisibility(View.VISIBLE);
                        break;
                    }

                }
            }
        }

        playVideo(videoFile);
        playAnim();
    }

    /**
     * Hold the two pages once created or restored, so later clicks show the existing instances
     * instead of adding duplicates.
     */
    private PersonalInfoModifyfragment personalInfoModifyfragment;
    private PasswordModifyfragment passwordModifyfragment;
    private Set<String> values;
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.as_back:
                onBackPressed();
                break;
            case R.id.ae_personinfo:
                    // Same steps as in onCreate: add the fragment if needed, hide both pages, then
                    // show this one, so only one page is visible after the commit.
                    FragmentManager personfragmentManager = getSupportFragmentManager();
                    FragmentTransaction personaltransaction = personfragmentManager.beginTransaction();

                    if (personalInfoModifyfragment  == null) {
                        personalInfoModifyfragment = new PersonalInfoModifyfragment();
                        personaltransaction.add(R.id.content, personalInfoModifyfragment);
                    }
                    hideFragment(personaltransaction);
                    personaltransaction.show(personalInfoModifyfragment);
                    personaltransaction.commit();
                break;
            case R.id.ae_passmodify:
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();

                if (passwordModifyfragment == null) {
                    passwordModifyfragment = new PasswordModifyfragment();
                    transaction.add(R.id.content, passwordModifyfragment);
                }
                hideFragment(transaction);
                transaction.show(passwordModifyfragment);
                transaction.commit();
                break;
            case R.id.ae_closemusic:
                // The current label decides the toggle. If it offers the close action, music is
                // turned off (tag "1") and the label switches to the open action, and the reverse
                // otherwise. The label and the tag must stay in step, because onResume sets the
                // label from the tag.
                if (closemusic.getText().toString().equals(getString(R.string.closemusic))) {
                    AppContext.musictag = "1";
                    Drawable rightDrawable= getResources().getDrawable(R.mipmap.sound_close);
                    rightDrawable.setBounds(0, 0, rightDrawable.getMinimumWidth(),
                            rightDrawable.getMinimumHeight());
                    closemusic.setCompoundDrawables(null, null, rightDrawable, null);
                    closemusic.setText(getString(R.string.openmusic));
                } else {
                    AppContext.musictag = "0";
                    Drawable rightDrawable= getResources().getDrawable(R.mipmap.sound_open);
                    rightDrawable.setBounds(0, 0, rightDrawable.getMinimumWidth(),
                            rightDrawable.getMinimumHeight());
                    closemusic.setCompoundDrawables(null, null, rightDrawable, null);
                    closemusic.setText(getString(R.string.closemusic));
                }
                break;
            case R.id.ae_oad:
                startActivity(new Intent(this, OADUpGradeActivity.class));
                break;
            case R.id.ae_exit:
                // Logging out finishes StartActivity.instance, blanks the login fields in
                // "userInfo", and replaces the user with a fresh User. It also resets music to on
                // before starting LoginActivity and closing this screen.
                StartActivity.instance.finish();
                Intent intent = new Intent();
                intent.setClass(this,LoginActivity.class);
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("USER_NAME", "");
                editor.putString("PASSWORD","");
                editor.putString("logintag", "");
                editor.putString("headPath", "");
                editor.putString("nickname", "");
                editor.putString("weixin_openid", "");
                editor.putString("USER_NAME", "");
                editor.commit();
                User user = new User();
                AppContext.setUser(user);
                AppContext.musictag = "0";
                startActivity(intent);
                finish();

                break;
        }
    }


    enum InputType {
        NONE, LOGIN, SIGN_UP
    }

    private InputType inputType = InputType.NONE;
    /**
     * Hides whichever of the two fragments exist. Callers then show one page, so the container
     * displays exactly that page.
     */
    private void hideFragment(FragmentTransaction transaction) {
        if (passwordModifyfragment != null) {
            transaction.hide(passwordModifyfragment);
        }
        if (personalInfoModifyfragment != null) {
            transaction.hide(personalInfoModifyfragment);
        }

    }

    /**
     * Streams the raw video into private storage in 1 KB chunks. IO errors are only printed, but
     * if the file still does not exist afterwards a RuntimeException is thrown, so callers always
     * get an existing file.
     */
    @NonNull
    private File copyVideoFile() {
        try {
            FileOutputStream fos = openFileOutput(VIDEO_NAME, MODE_PRIVATE);
            InputStream in = getResources().openRawResource(R.raw.login_video);
            byte[] buff = new byte[1024];
            int len = -1;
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
        File videoFile = getFileStreamPath(VIDEO_NAME);
        if (!videoFile.exists()) {
            throw new RuntimeException("video file has problem, are you sure you have welcome_video.mp4 in res/raw folder?");
        }
        return videoFile;
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Only the label text is refreshed here, not the icon; an empty tag leaves the label as it
        // is.
        if (!AppContext.musictag.equals("")) {
            if (AppContext.musictag.equals("0")) {
                closemusic.setText(getString(R.string.closemusic));
            }
            else {
                closemusic.setText(getString(R.string.openmusic));
            }
        }

        // This is the same badge check as in onCreate, but it returns as soon as one device is
        // below the current version. If there is no firmware bean, the badge is left as it was.
        if (deviceSharedPreferences != null && newimg != null && AppContext.getFirewareBean() != null) {
            values = deviceSharedPreferences.getStringSet("deviceNames",values);
            if (values.size() > 0) {
                for (int i = 0; i < values.size(); i++) {
                    if (Integer.parseInt(deviceSharedPreferences.getString(values.toArray()[i].toString(), "0")) >= Integer.parseInt(AppContext.getFirewareBean().getVersion_no())) {
                        newimg.setVisibility(View.GONE);
                    } else {
                        newimg.setVisibility(View.VISIBLE);
                        return;
                    }

                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the video so its player is not left running after the screen is gone.
        mVideoView.stopPlayback();
    }


    private void playVideo(File videoFile) {
        mVideoView.setVideoPath(videoFile.getPath());
        mVideoView.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The video starts only once the player is prepared, and looping keeps it playing behind
        // the screen for as long as the screen is shown.
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.setLooping(true);
                mediaPlayer.start();
            }
        });
    }

    private void playAnim() {
        // The title fades in over 4000 ms and, with one reversed repeat, fades back out over
        // another 4000 ms. After those 8 seconds the end listener makes it invisible.
        ObjectAnimator anim = ObjectAnimator.ofFloat(appName, "alpha", 0f, 1f);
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
}
