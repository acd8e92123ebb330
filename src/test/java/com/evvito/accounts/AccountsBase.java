package com.evvito.accounts;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.evvito.LoginActivity;
import com.evvito.PersonInfoActivity;
import com.evvito.R;
import com.evvito.RegisterActivity;
import com.evvito.TestSupport;
import com.evvito.context.AppContext;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** Runs each test against its own backend, with the app's shared state as a fresh start leaves it. */
abstract class AccountsBase {
    Backend backend;

    @Before
    public void startBackend() {
        backend = Backend.start(0);
        AppContext.url = backend.url();
        AppContext.setUser(null);
        AppContext.setFirewareBean(null);
        AppContext.musictag = "0";
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    static LoginActivity launch() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static void waitToast(String text) {
        TestSupport.waitUntil(() -> text.equals(toast()));
    }

    static <T extends Activity> T open(int button, Class<T> type) {
        click(launch(), button);
        return follow(type);
    }

    /** Asks the server for a code for the account typed in and returns the code it "sent". */
    String code(Activity a, int button, String account) {
        click(a, button);
        TestSupport.waitUntil(() -> backend.lastCode(account) != null);
        return backend.lastCode(account);
    }

    /** Registers a phone number from the launcher with its code and returns the profile screen that follows. */
    PersonInfoActivity registerPhone(String phone, String pass) {
        RegisterActivity reg = open(R.id.al_regist, RegisterActivity.class);
        type(reg, R.id.ar_account, phone);
        type(reg, R.id.ar_vcode, code(reg, R.id.ar_verify, phone));
        waitToast(str(R.string.vcode));
        type(reg, R.id.ar_pass, pass);
        click(reg, R.id.bt_next);
        return follow(PersonInfoActivity.class);
    }

    /** Taps the head photo and chooses the camera (0) or the album (1), with the SD card mounted; returns the request the screen starts. */
    static Intent photoFrom(Activity a, int photo, int which) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaStand.class, MediaStore.AUTHORITY);
        click(a, photo);
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(items.getAdapter().getView(which, null, items), which, which);
        return shadowOf(a).getNextStartedActivityForResult().intent;
    }

    /** The media store's part in a camera request: it scans the file the camera is to write and hands back its uri. */
    public static class MediaStand extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
    }

    static String md5(String s) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))));
    }

    /** Waits until the app starts an activity of this class (skipping others) and starts it. */
    static <T extends Activity> T follow(Class<T> type) {
        return Robolectric.buildActivity(type, TestSupport.started(type)).setup().get();
    }
}
