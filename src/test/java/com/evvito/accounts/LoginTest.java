/*
 * Robolectric tests of the three ways into the app: account and password, automatic login at start
 * from the saved userInfo preferences, and WeChat. Each test drives LoginActivity,
 * PersonInfoActivity or StartActivity against the test backend. The outcome is read from toasts,
 * started activities, AppContext's user and the saved preferences. A password login stores
 * logintag "REG" and the password hash, and the start-up tests show that these saved values decide
 * whether the form appears or home opens directly.
 */
package com.evvito.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.evvito.LoginActivity;
import com.evvito.PersonInfoActivity;
import com.evvito.R;
import com.evvito.StartActivity;
import com.evvito.TestSupport;
import com.evvito.context.AppContext;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 1-3: log in with account and password, automatic login, WeChat login. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AccountsBase {

    /**
     * A successful login must leave AppContext's user set to the seeded user id "1". It must also
     * store logintag "REG" and the MD5 of the password, which the automatic login at the next
     * start relies on.
     */
    @Test
    public void loginLandsOnHomeAndSavesAccount() throws Exception {
        StartActivity home = TestSupport.startHome("13800000001", "123456").get();
        assertEquals(str(R.string.loginsuccess), toast());
        assertEquals("1", AppContext.getUser_2().getUserID());
        assertEquals("rider1", text(home, R.id.as_nickname));
        assertEquals("REG", prefs("userInfo").getString("logintag", ""));
        assertEquals(md5("123456"), prefs("userInfo").getString("PASSWORD", ""));
    }

    /**
     * The account is checked before the password, and both empty checks toast at once. The wrong
     * password is only refused by the server, so the test waits for that toast and then checks
     * that nothing was started.
     */
    @Test
    public void loginRefusesEmptyFieldsAndWrongPassword() {
        LoginActivity login = launch();
        click(login, R.id.al_login);
        assertEquals(str(R.string.hint_phone), toast());
        type(login, R.id.al_account, "13800000001");
        click(login, R.id.al_login);
        assertEquals(str(R.string.hint_pass), toast());
        type(login, R.id.al_pass, "654321");
        click(login, R.id.al_login);
        waitToast("密码错误");
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    /**
     * After a registration, a fresh launch goes straight to home.
     */
    @Test
    public void registeredAccountLogsInAtNextStartAndRefusedOneShowsForm() throws Exception {
        PersonInfoActivity info = registerPhone("13912345678", "secret1");
        type(info, R.id.api_nickname, "newbie");
        click(info, R.id.api_login);
        follow(StartActivity.class);
        launch();
        StartActivity home = follow(StartActivity.class);
        TestSupport.waitUntil(() -> "newbie".equals(text(home, R.id.as_nickname)));

        // Once the server's hash differs from the saved one, the automatic login is refused. Each
        // round lets three seconds pass on the main looper until the account field exists, which
        // means the form has been set, and no activity may have been started.
        backend.users.get("13912345678").password = md5("changed");
        LoginActivity login = launch();
        TestSupport.waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            return login.findViewById(R.id.al_account) != null;
        });
        assertNull(shadowOf(login).getNextStartedActivity());

        // Without a saved password hash, the form shows at once and no wait is needed.
        prefs("userInfo").edit().remove("PASSWORD").commit();
        assertEquals(str(R.string.login), text(launch(), R.id.al_login));
    }

    /**
     * A saved logintag "WX" with an openid is enough to log in at start, as the backend's user "3"
     * for that openid.
     */
    @Test
    public void savedWeixinOpenidLogsInAtStart() {
        prefs("userInfo").edit().putString("logintag", "WX").putString("headPath", "h.png")
                .putString("nickname", "wxrider").putString("weixin_openid", "wx_openid_3").commit();
        launch();
        StartActivity home = follow(StartActivity.class);
        assertEquals("3", AppContext.getUser_2().getUserID());
        assertEquals("wxrider", text(home, R.id.as_nickname));
    }

    /**
     * The first click must only toast the install hint. The rest of the test drives the WeChat
     * result screens directly by their intents.
     */
    @Test
    public void weixinWithoutAppAsksToInstallAndUnknownOpenidIsBound() {
        LoginActivity login = launch();
        click(login, R.id.al_wechat);
        assertEquals(str(R.string.installwx), toast());
        // the server refuses to bind an empty openid: the profile screen says so, stays, and saves no login
        PersonInfoActivity refused = Robolectric.buildActivity(PersonInfoActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                PersonInfoActivity.class).putExtra("regflag", "WX").putExtra("openid", "")).setup().get();
        type(refused, R.id.api_nickname, "newwx");
        click(refused, R.id.api_login);
        waitToast("缺少微信账号");
        assertFalse(refused.isFinishing());
        assertEquals("", prefs("userInfo").getString("logintag", ""));
        // what WeChat's sign-in hands to the home screen: an openid the server does not know yet
        Robolectric.buildActivity(StartActivity.class, new Intent(RuntimeEnvironment.getApplication(), StartActivity.class)
                .putExtra("loginflag", "WX").putExtra("weixin_openid", "wx_new")).setup();
        // An openid the server does not know leads from home to the profile screen with the head
        // image disabled. Submitting it creates a backend user keyed "wx_" plus the openid, here
        // wx_ + wx_new = wx_wx_new, and saves logintag "WX".
        PersonInfoActivity info = follow(PersonInfoActivity.class);
        assertFalse(info.findViewById(R.id.api_headimg).isEnabled());
        type(info, R.id.api_nickname, "newwx");
        click(info, R.id.api_login);
        StartActivity home = follow(StartActivity.class);
        assertEquals("newwx", backend.users.get("wx_wx_new").nickname);
        assertEquals("WX", prefs("userInfo").getString("logintag", ""));
        TestSupport.waitUntil(() -> "newwx".equals(text(home, R.id.as_nickname)));
    }
}
