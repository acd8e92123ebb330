/*
 * Robolectric tests of registration by phone and by e-mail, of the profile screen that follows it,
 * and of the forgotten-password screen. Each test opens its screen from the login form and types
 * into fields by id. It then checks toasts, where control goes next, and the users, hashes and
 * uploads the backend stored. The refusal tests follow the order in which each screen checks its
 * input: local checks answer at once, while code and password errors come back from the server and
 * are awaited.
 */
package com.evvito.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.evvito.EmailRegistActivity;
import com.evvito.ForgetPasswordActivity;
import com.evvito.PersonInfoActivity;
import com.evvito.R;
import com.evvito.RegisterActivity;
import com.evvito.StartActivity;
import com.evvito.TestSupport;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;

/** Jobs 4-7: register by phone or e-mail, the profile at registration, forgotten password. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest extends AccountsBase {

    /**
     * Choosing female is stored as sex "2", and one press of imagebutton_right as gamer_clothes
     * "1". The account, the tel field and the key of the backend user are all the phone number,
     * and the password is kept only as its MD5.
     */
    @Test
    public void registerByPhoneThenHomeLogsIn() throws Exception {
        PersonInfoActivity info = registerPhone("13900000009", "secret1");
        type(info, R.id.api_nickname, "newbie");
        click(info, R.id.api_female);
        click(info, R.id.imagebutton_right);
        click(info, R.id.api_login);
        StartActivity home = follow(StartActivity.class);
        Backend.User u = backend.users.get("13900000009");
        assertEquals(md5("secret1"), u.password);
        assertEquals("2", u.sex);
        assertEquals("1", u.gamer_clothes);
        assertEquals("13900000009", u.tel);
        TestSupport.waitUntil(() -> "newbie".equals(text(home, R.id.as_nickname)));
    }

    @Test
    public void registerByEmailWithHeadPhoto() throws Exception {
        // The code is whatever the helper code returns for this address after the verify button.
        EmailRegistActivity reg = open(R.id.al_email, EmailRegistActivity.class);
        type(reg, R.id.ar_account, "new@example.com");
        type(reg, R.id.ar_vcode, code(reg, R.id.ar_verify, "new@example.com"));
        type(reg, R.id.ar_pass, "secret1");
        click(reg, R.id.bt_next);
        PersonInfoActivity info = follow(PersonInfoActivity.class);
        Intent pick = photoFrom(info, R.id.api_headimg, 1);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File photo = new File(info.getCacheDir(), "me.jpg");
        FileOutputStream out = new FileOutputStream(photo);
        // The photo is a real 40×40 JPEG, so the decode succeeds, unlike the text file used in the
        // settings test.
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // then the camera, left without a photo: the picked one stays
        Intent camera = photoFrom(info, R.id.api_headimg, 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        shadowOf(info).receiveResult(camera, Activity.RESULT_CANCELED, null);
        type(info, R.id.api_nickname, "mailer");
        click(info, R.id.api_login);
        follow(StartActivity.class);
        Backend.User u = backend.users.get("new@example.com");
        // An e-mail account has an empty tel.
        assertEquals("", u.tel);
        // The upload key is the part of headimg after its last '/', so ".../a.jpg" looks up
        // "a.jpg". A non-empty entry proves that the picked photo, not the cancelled camera, was
        // sent.
        assertTrue(backend.uploads.get(u.headimg.substring(u.headimg.lastIndexOf('/') + 1)).length > 0);
    }

    /**
     * The order of checks is: an empty account gives hint_phone, then "1234" pressed on verify
     * gives namenotempty, then a missing code gives codenotempty, then a three-character password
     * gives passlimit.
     */
    @Test
    public void registerRefusesBadInputAndWrongCode() {
        RegisterActivity reg = open(R.id.al_regist, RegisterActivity.class);
        click(reg, R.id.bt_next);
        assertEquals(str(R.string.hint_phone), toast());
        type(reg, R.id.ar_account, "1234");
        click(reg, R.id.ar_verify);
        assertEquals(str(R.string.namenotempty), toast());
        type(reg, R.id.ar_account, "13900000008");
        click(reg, R.id.bt_next);
        assertEquals(str(R.string.codenotempty), toast());
        type(reg, R.id.ar_vcode, "0000");
        type(reg, R.id.ar_pass, "123");
        click(reg, R.id.bt_next);
        assertEquals(str(R.string.passlimit), toast());
        type(reg, R.id.ar_pass, "secret1");
        click(reg, R.id.bt_next);
        // The wrong code "0000" passes every local check and reaches the profile screen. There an
        // empty nickname is refused first with datanotice.
        PersonInfoActivity info = follow(PersonInfoActivity.class);
        click(info, R.id.api_login);
        assertEquals(str(R.string.datanotice), toast());
        type(info, R.id.api_nickname, "newbie");
        click(info, R.id.api_login);
        // The code is only refused when the profile is submitted. The profile screen then
        // finishes, and no user is created for the number.
        waitToast("验证码错误");
        assertTrue(info.isFinishing());
        assertNull(backend.users.get("13900000008"));
    }

    /**
     * A successful reset finishes the screen with RESULT_OK and stores the MD5 of the new password
     * for the seeded user 13800000004.
     */
    @Test
    public void forgotPasswordSetsNewOne() throws Exception {
        ForgetPasswordActivity forget = open(R.id.al_textview_forgetpass, ForgetPasswordActivity.class);
        type(forget, R.id.ac_ed_phone, "13800000004");
        type(forget, R.id.ac_ed_code, code(forget, R.id.al_textview_yanzheng, "13800000004"));
        waitToast(str(R.string.applyfriend));
        type(forget, R.id.ac_new_pwd, "newpass1");
        type(forget, R.id.al_confirm_pwd, "newpass1");
        click(forget, R.id.textview_commit);
        TestSupport.waitUntil(forget::isFinishing);
        assertEquals(str(R.string.modifysuccess), toast());
        assertEquals(Activity.RESULT_OK, shadowOf(forget).getResultCode());
        assertEquals(md5("newpass1"), backend.users.get("13800000004").password);
    }

    /**
     * A malformed phone is refused before anything else. The mismatch between the two passwords is
     * caught locally. The wrong code is refused by the server, and then the screen stays open and
     * the seeded hash md5("123456") is kept.
     */
    @Test
    public void forgotPasswordRefusesBadPhoneMismatchAndWrongCode() throws Exception {
        ForgetPasswordActivity forget = open(R.id.al_textview_forgetpass, ForgetPasswordActivity.class);
        type(forget, R.id.ac_ed_phone, "1234");
        click(forget, R.id.textview_commit);
        assertEquals(str(R.string.namenotempty), toast());
        type(forget, R.id.ac_ed_phone, "13800000004");
        type(forget, R.id.ac_ed_code, "0000");
        type(forget, R.id.ac_new_pwd, "newpass1");
        type(forget, R.id.al_confirm_pwd, "newpass2");
        click(forget, R.id.textview_commit);
        assertEquals("两次密码不一致", toast());
        type(forget, R.id.al_confirm_pwd, "newpass1");
        click(forget, R.id.textview_commit);
        waitToast("验证码错误");
        assertFalse(forget.isFinishing());
        assertEquals(md5("123456"), backend.users.get("13800000004").password);
    }
}
