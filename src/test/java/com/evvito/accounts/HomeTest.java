/*
 * Robolectric tests of the home screen and the settings screen, run against the test backend: each
 * test logs in the seeded account 13800000001 with password 123456 through TestSupport.startHome
 * and then presses views by id. Results are read from started intents, toasts and dialogs, the
 * backend's user records, shared preferences and AppContext statics. clickTo checks where a button
 * leads, and settings reaches SetUpActivity from the home screen's setup button. Several tests
 * depend on how these layers share state: the exit button clears the saved login, and a changed
 * password must also be saved locally for the next start to log in.
 */
package com.evvito.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.evvito.BlueToothActivity;
import com.evvito.CaptureResultActivity;
import com.evvito.GameListActivity;
import com.evvito.LineListActivity;
import com.evvito.LoginActivity;
import com.evvito.PersonInfoActivity;
import com.evvito.R;
import com.evvito.SetUpActivity;
import com.evvito.StartActivity;
import com.evvito.TestSupport;
import com.evvito.context.AppContext;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 8-9: the home screen and the settings. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AccountsBase {

    /**
     * Clicks the button and asserts that the next started activity is of the given class, then
     * returns that intent so the caller can check its extras. getNextStartedActivity removes the
     * intent from the shadow's queue, so each call sees only the intent started by its own click.
     * If the click starts nothing, next is null and the test fails with a NullPointerException.
     */
    private static Intent clickTo(StartActivity home, int button, Class<?> type) {
        click(home, button);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    /**
     * Logs in, presses the setup button and passes SetUpActivity to follow, so every settings test
     * starts from a logged-in home screen.
     */
    private SetUpActivity settings() {
        StartActivity home = TestSupport.startHome("13800000001", "123456").get();
        click(home, R.id.as_setup);
        return follow(SetUpActivity.class);
    }

    /**
     * Both "more" buttons open GameListActivity, and only the accode extra tells them apart. Back
     * then raises an exit dialog, and its negative button must close it without finishing the home
     * screen.
     */
    @Test
    public void homeShowsUserOpensSectionsAndAsksBeforeExit() {
        StartActivity home = TestSupport.startHome("13800000001", "123456").get();
        assertEquals("rider1", text(home, R.id.as_nickname));
        assertEquals("wangshang", clickTo(home, R.id.as_morematch, GameListActivity.class).getStringExtra("accode"));
        assertEquals("riderpark", clickTo(home, R.id.as_moreride, GameListActivity.class).getStringExtra("accode"));
        clickTo(home, R.id.as_singleride, LineListActivity.class);
        clickTo(home, R.id.capture, CaptureResultActivity.class);
        clickTo(home, R.id.connect, BlueToothActivity.class);
        clickTo(home, R.id.as_setup, SetUpActivity.class);
        home.onBackPressed();
        // The cast assumes that the latest dialog is the support AlertDialog. Any other dialog
        // type fails here with a ClassCastException.
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(str(R.string.isexit), ((TextView) exit.findViewById(android.R.id.message)).getText().toString());
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The dialog may close through a posted message, so the test polls until it is gone before
        // checking that home is still running.
        TestSupport.waitUntil(() -> !exit.isShowing());
        assertFalse(home.isFinishing());
    }

    @Test
    public void firmwareDotShowsWhileAnyTrainerIsBehindTheServerVersion() {
        // The server reports version 13. T1003 already runs 13 and X3 runs 12, so the red dot must
        // show.
        backend.firmware.version_no = "13";
        // the set is read T1003 first: that trainer is up to date, X3 is not
        prefs("oadversion").edit().putStringSet("deviceNames", new HashSet<>(Arrays.asList("T1003", "X3")))
                .putString("T1003", "13").putString("X3", "12").commit();
        ActivityController<StartActivity> home = TestSupport.startHome("13800000001", "123456");
        // The dot is only judged once the firmware info from the server has arrived in AppContext.
        TestSupport.waitUntil(() -> AppContext.getFirewareBean() != null);
        assertEquals(View.VISIBLE, home.get().findViewById(R.id.as_imageview_dot).getVisibility());
        // After X3 is raised to 13, a pause and resume alone must hide the dot. This shows that
        // the check runs again on resume against the saved versions.
        prefs("oadversion").edit().putString("X3", "13").commit();
        home.pause().resume();
        assertEquals(View.GONE, home.get().findViewById(R.id.as_imageview_dot).getVisibility());
    }

    /**
     * Home is built from the intent that the profile screen started. It is then resumed a second
     * time, and the wait for the firmware info gives any extra login time to reach the backend
     * before the count must be exactly 1.
     */
    @Test
    public void homeOpenedByRegistrationLogsInOnce() {
        PersonInfoActivity info = registerPhone("13900000011", "secret1");
        type(info, R.id.api_nickname, "once");
        click(info, R.id.api_login);
        ActivityController<StartActivity> home = Robolectric.buildActivity(StartActivity.class,
                TestSupport.started(StartActivity.class)).setup();
        TestSupport.waitUntil(() -> "once".equals(text(home.get(), R.id.as_nickname)));
        home.pause().resume();
        TestSupport.waitUntil(() -> AppContext.getFirewareBean() != null);
        assertEquals(1, backend.calls("login"));
    }

    /**
     * The file with a .jpg name but text content must fail to decode.
     * setAllowInvalidImageData(false) makes Robolectric's BitmapFactory return null for such bytes
     * instead of a blank bitmap.
     */
    @Test
    public void settingsSaveNicknameAndJersey() throws Exception {
        SetUpActivity setup = settings();
        // a picked file that is no picture, then the camera left without a photo: neither is sent
        File notPicture = new File(setup.getCacheDir(), "notes.jpg");
        Files.write(notPicture.toPath(), "not a picture".getBytes());
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        Intent pick = photoFrom(setup, R.id.ac_iv_person_pic, 1);
        shadowOf(setup).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notPicture)));
        assertEquals("图片处理失败", toast());
        shadowOf(setup).receiveResult(photoFrom(setup, R.id.ac_iv_person_pic, 0), Activity.RESULT_CANCELED, null);
        type(setup, R.id.ac_ed_person_name, "renamed");
        // One press of this button is what the later assertion that gamer_clothes equals "2"
        // checks.
        click(setup, R.id.imagebutton_right);
        click(setup, R.id.bt_personal_save);
        TestSupport.waitUntil(setup::isFinishing);
        assertEquals("renamed", backend.users.get("13800000001").nickname);
        assertEquals("2", backend.users.get("13800000001").gamer_clothes);
        assertEquals("renamed", AppContext.getUser_2().getNickname());
        // After the refused pick and the cancelled camera, the stored head image path is still
        // expected to end in /head1.png.
        assertTrue(backend.users.get("13800000001").headimg.endsWith("/head1.png"));
    }

    /**
     * The new password must be saved as its MD5 both on the backend and in userInfo/PASSWORD. A
     * fresh launch that goes straight to StartActivity proves that the saved hash is enough to log
     * in again.
     */
    @Test
    public void settingsChangePassword() throws Exception {
        SetUpActivity setup = settings();
        click(setup, R.id.ae_passmodify);
        type(setup, R.id.ac_ed_oldpass, "123456");
        type(setup, R.id.ac_ed_newpass, "newpass1");
        type(setup, R.id.ac_ed_cus, "newpass1");
        click(setup, R.id.bt_save);
        waitToast(str(R.string.modifysuccess));
        assertTrue(setup.isFinishing());
        assertEquals(md5("newpass1"), backend.users.get("13800000001").password);
        assertEquals(md5("newpass1"), prefs("userInfo").getString("PASSWORD", ""));
        launch();
        follow(StartActivity.class);
    }

    /**
     * The checks fire in a fixed order. With the old field still empty, a three-character new
     * password already yields the too-short toast, and a mismatch yields the passsame toast. Both
     * checks are local, so toast() reads them at once. Only the wrong old password needs the
     * server, hence waitToast, and the stored hash stays md5("123456").
     */
    @Test
    public void passwordChangeRefusesShortMismatchedAndWrongOld() throws Exception {
        SetUpActivity setup = settings();
        click(setup, R.id.ae_passmodify);
        type(setup, R.id.ac_ed_newpass, "new");
        type(setup, R.id.ac_ed_cus, "new");
        click(setup, R.id.bt_save);
        assertEquals(str(R.string.lessthansix), toast());
        type(setup, R.id.ac_ed_newpass, "newpass1");
        type(setup, R.id.ac_ed_cus, "newpass2");
        click(setup, R.id.bt_save);
        assertEquals(str(R.string.passsame), toast());
        type(setup, R.id.ac_ed_oldpass, "654321");
        type(setup, R.id.ac_ed_cus, "newpass1");
        click(setup, R.id.bt_save);
        waitToast("原密码错误");
        assertEquals(md5("123456"), backend.users.get("13800000001").password);
    }

    /**
     * musictag holds "1" while music is off and "0" while it is on, and the button label switches
     * to the "open music" text.
     */
    @Test
    public void settingsTurnMusicOffAndOnAndLogOut() {
        SetUpActivity setup = settings();
        click(setup, R.id.ae_closemusic);
        assertEquals("1", AppContext.musictag);
        assertEquals(str(R.string.openmusic), text(setup, R.id.ae_closemusic));
        click(setup, R.id.ae_closemusic);
        assertEquals("0", AppContext.musictag);
        click(setup, R.id.ae_exit);
        assertTrue(StartActivity.instance.isFinishing());
        // The default "x" tells an absent key from an empty one, so this asserts that logout wrote
        // an empty logintag rather than removing it.
        assertEquals("", prefs("userInfo").getString("logintag", "x"));
        LoginActivity login = follow(LoginActivity.class);
        assertEquals(str(R.string.login), text(login, R.id.al_login));
    }
}
