/*
 * Robolectric tests for the friends list, adding a friend, the personal list, road book search,
 * and the practise rows with their item page. Each test runs against a fresh Backend whose URL is
 * put into AppContext. The screens load over the network, so the helpers wait: loaded polls until
 * a list's adapter holds the expected count, and addFriend waits for a new toast after the add
 * click. The backend's friends list serves as both fixture and result: one test adds a record
 * before login to create a second request, and others read it after an add. Tests that need a user
 * log in through TestSupport.startHome, and the rest rely on setUp clearing the user.
 */
package com.evvito.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evvito.BlueToothActivity;
import com.evvito.FriendActivity;
import com.evvito.FriendAddActivity;
import com.evvito.LoginActivity;
import com.evvito.PersonalListActivity;
import com.evvito.PractiseItemActivity;
import com.evvito.R;
import com.evvito.RoadBookLineListActivity;
import com.evvito.SetUpActivity;
import com.evvito.TestSupport;
import com.evvito.adapter.PractiseAdapter;
import com.evvito.context.AppContext;
import com.evvito.utils.ImagesUrl;

import backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Jobs 20-23: friends, personal list, road books, practise rows and their item page. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {
    /**
     * A fresh backend per test; tests read and change its friends list directly.
     */
    private Backend b;

    @Before
    public void setUp() {
        b = Backend.start(0);
        // Pointing AppContext.url at this backend sends every screen's requests to it.
        AppContext.url = b.url();
        // Clearing the user makes every test start logged out, which the no-login test depends on.
        AppContext.setUser(null);
    }

    @After
    public void tearDown() {
        b.stop();
    }

    private static void login() {
        TestSupport.startHome("13800000001", "123456");
    }

    /**
     * Loading is asynchronous, so this waits until the adapter exists and holds exactly count rows
     * before returning it.
     */
    private static ListAdapter loaded(Activity a, int list, int count) {
        ListView lv = (ListView) a.findViewById(list);
        TestSupport.waitUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == count);
        return lv.getAdapter();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * A match needs the ids in this direction and status "0". A record with any other status, or
     * the reverse direction, does not count.
     */
    private static boolean hasFriend(Backend b, String from, String to) {
        for (Backend.Friend f : b.friends) {
            if (f.user_id.equals(from) && f.friend_id.equals(to) && f.status.equals("0")) {
                return true;
            }
        }
        return false;
    }

    private static FriendAddActivity addFriend(FriendActivity friends, String name) {
        friends.findViewById(R.id.v_im_top_add).performClick();
        Intent intent = shadowOf(friends).getNextStartedActivity();
        FriendAddActivity add = Robolectric.buildActivity(FriendAddActivity.class, intent).setup().get();
        ((EditText) add.findViewById(R.id.afa_username)).setText(name);
        // Counting toasts before the click makes the wait end on the reply's toast, not on one
        // shown earlier.
        int toasts = ShadowToast.shownToastCount();
        add.findViewById(R.id.afa_add).performClick();
        TestSupport.waitUntil(() -> ShadowToast.shownToastCount() > toasts);
        return add;
    }

    @Test
    public void friendsListRequestsAndFriendsAndAddsOneByUsername() {
        login();
        FriendActivity a = Robolectric.buildActivity(FriendActivity.class).setup().get();
        // There are two rows: one friend request and one friend.
        ListAdapter adapter = loaded(a, R.id.af_listiview, 2);
        View request = adapter.getView(0, null, null);
        // The first row carries the request section heading above the asking user.
        assertEquals("好友请求", text(request, R.id.ifl_section));
        assertEquals("rider4", text(request, R.id.ifl_name));
        View friend = adapter.getView(1, null, null);
        // The friend row carries the friends heading and that user's rank, medal, ride and mileage
        // figures.
        assertEquals("我的好友", text(friend, R.id.ifl_section));
        assertEquals("rider2", text(friend, R.id.ifl_name));
        assertEquals("段位:2", text(friend, R.id.ifl_duanwei));
        assertEquals("勋章:1", text(friend, R.id.ifl_xunzhang));
        assertEquals("骑缘:12", text(friend, R.id.ifl_qiyuan));
        assertEquals("里程:64km", text(friend, R.id.ifl_licheng));

        // The logged-in user is id 1, so adding this username must leave a pending record from 1
        // to 3.
        addFriend(a, "wx_wx_openid_3");
        assertEquals("好友申请已发送", ShadowToast.getTextOfLatestToast());
        assertTrue(hasFriend(b, "1", "3"));
    }

    @Test
    public void friendsAreListedWhenNoOneAsksToBeAFriend() {
        // Logging in by email picks a user who has a friend but no requests.
        TestSupport.startHome("rider@example.com", "123456");
        FriendActivity a = Robolectric.buildActivity(FriendActivity.class).setup().get();
        ListAdapter adapter = loaded(a, R.id.af_listiview, 2);
        // Row 0 stands for the empty request section, and none of its fields may print "null".
        View none = adapter.getView(0, null, null);
        for (int id : new int[] {R.id.ifl_section, R.id.ifl_name, R.id.ifl_duanwei, R.id.ifl_xunzhang, R.id.ifl_qiyuan, R.id.ifl_licheng}) {
            assertFalse(text(none, id).contains("null"));
        }
        View friend = adapter.getView(1, null, null);
        assertEquals("我的好友", text(friend, R.id.ifl_section));
        assertEquals("rider1", text(friend, R.id.ifl_name));
    }

    @Test
    public void friendsWithoutLoginOnlyToast() {
        FriendActivity a = Robolectric.buildActivity(FriendActivity.class).setup().get();
        // Without a user, the screen only shows a toast and never sets an adapter.
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        assertNull(((ListView) a.findViewById(R.id.af_listiview)).getAdapter());
    }

    @Test
    public void sectionHeadOnlyOnFirstRowOfEachSection() {
        // The added record from user 3 to user 1 makes a second request row for the logged-in
        // user, ahead of the friend row.
        Backend.Friend f = new Backend.Friend();
        f.user_id = "3";
        f.friend_id = "1";
        b.friends.add(f);
        login();
        FriendActivity a = Robolectric.buildActivity(FriendActivity.class).setup().get();
        ListAdapter adapter = loaded(a, R.id.af_listiview, 3);
        assertEquals(View.VISIBLE, adapter.getView(0, null, null).findViewById(R.id.ifl_section).getVisibility());
        View second = adapter.getView(1, null, null);
        assertEquals("wxrider", text(second, R.id.ifl_name));
        // The heading is hidden on the second row of the same section and shown again where the
        // friends section starts.
        assertEquals(View.GONE, second.findViewById(R.id.ifl_section).getVisibility());
        assertEquals("我的好友", text(adapter.getView(2, null, null), R.id.ifl_section));
    }

    @Test
    public void friendRequestTheServerRefusesShowsItsMessage() {
        login();
        FriendActivity a = Robolectric.buildActivity(FriendActivity.class).setup().get();
        int before = b.friends.size();
        // The backend knows no user named "nobody". Its refusal message becomes the toast, and
        // nothing is stored.
        addFriend(a, "nobody");
        assertEquals("用户不存在", ShadowToast.getTextOfLatestToast());
        assertEquals(before, b.friends.size());
    }

    @Test
    public void personalListOpensAccountAndVehicleScreens() {
        // No login is needed here, because the rows only start other screens.
        PersonalListActivity a = Robolectric.buildActivity(PersonalListActivity.class).setup().get();
        a.findViewById(R.id.tv_account).performClick();
        Intent account = shadowOf(a).getNextStartedActivity();
        assertEquals(SetUpActivity.class.getName(), account.getComponent().getClassName());
        a.findViewById(R.id.tv_info_car).performClick();
        Intent car = shadowOf(a).getNextStartedActivity();
        assertEquals(BlueToothActivity.class.getName(), car.getComponent().getClassName());
    }

    /** Searches the road books with the icon and returns the rows then shown. */
    private static ListAdapter search(RoadBookLineListActivity a, String text, int count) {
        ((EditText) a.findViewById(R.id.ac_ed_login_search)).setText(text);
        // The search runs on the icon click, not while typing.
        a.findViewById(R.id.ac_im_login_bg_search).performClick();
        return loaded(a, R.id.listView_line_road, count);
    }

    @Test
    public void roadBooksLoadAndTheSearchIconKeepsRowsWhoseNameHoldsTheText() {
        login();
        RoadBookLineListActivity a = Robolectric.buildActivity(RoadBookLineListActivity.class).setup().get();
        // The title comes from the faquir string.
        assertEquals(a.getString(R.string.faquir), ((TextView) a.findViewById(R.id.top_title)).getText().toString());
        loaded(a, R.id.listView_line_road, 3);

        // "Coastal Loop" matches exactly one of the three road books.
        View row = search(a, "Coastal Loop", 1).getView(0, null, null);
        assertEquals("Coastal Loop", text(row, R.id.irb_name));
        ImageView image = (ImageView) row.findViewById(R.id.irb_image);
        // the backend paints each picture in a colour of its own file name
        TestSupport.waitUntil(() -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0) == (0xFF000000 | "lushu3.png".hashCode()));

        // " st " matches two names, so the text must be trimmed before matching: untrimmed, " st "
        // does not occur in "West Lake".
        ListAdapter shared = search(a, " st ", 2);
        assertEquals("West Lake", text(shared.getView(0, null, null), R.id.irb_name));
        assertEquals("Coastal Loop", text(shared.getView(1, null, null), R.id.irb_name));
        // Empty text brings back all three rows.
        search(a, "", 3);
    }

    /**
     * City and mileage are fixed, so every row built from this map shows Hangzhou and 12km.
     */
    private static Map<String, String> item(String id, String name, String state) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("id", id);
        map.put("name", name);
        map.put("city", "Hangzhou");
        map.put("total_mileage", "12");
        map.put("game_state", state);
        return map;
    }

    /**
     * Builds a new adapter over data and inflates one row with no recycled view and no parent.
     */
    private static View practiseRow(Activity host, List<Map<String, String>> data, int position) {
        ImagesUrl.Urls = new String[data.size()];
        return new PractiseAdapter(data, host).getView(position, null, null);
    }

    private static int barColor(View row) {
        // The state bar's colour is read from its ColorDrawable background.
        return ((ColorDrawable) row.findViewById(R.id.tv_game_state).getBackground()).getColor();
    }

    @Test
    public void practiseRowShowsItemAndOpensItsPageOrTheLoginForm() {
        login();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        List<Map<String, String>> data = new ArrayList<Map<String, String>>();
        data.add(item("2", "Night Ride", "1"));
        // State "1" shows the in-race label, with blue 0xFF017BE8 on both the text and the bar.
        View row = practiseRow(host, data, 0);
        assertEquals("Night Ride", text(row, R.id.tv_title_name));
        assertEquals("Hangzhou", text(row, R.id.tv_start_time));
        assertEquals("12km", text(row, R.id.tv_total));
        assertEquals("比赛中", text(row, R.id.tv_state));
        assertEquals(0xFF017BE8, ((TextView) row.findViewById(R.id.tv_state)).getCurrentTextColor());
        assertEquals(0xFF017BE8, barColor(row));

        row.findViewById(R.id.ix_relative).performClick();
        Intent intent = shadowOf(host).getNextStartedActivity();
        // The userid extra carries the logged-in user's id, "1".
        assertEquals("1", intent.getStringExtra("userid"));
        PractiseItemActivity page = Robolectric.buildActivity(PractiseItemActivity.class, intent).setup().get();
        // The item page loads its own details, so the test waits for the name to appear.
        TestSupport.waitUntil(() -> text(page.getWindow().getDecorView(), R.id.api_name).equals("Night Ride"));
        assertEquals("12km", text(page.getWindow().getDecorView(), R.id.api_total));
        assertEquals("比赛中", text(page.getWindow().getDecorView(), R.id.api_state));

        // After logout, the same row opens the login form with fromType 2 and finishes the host.
        AppContext.setUser(null);
        row.findViewById(R.id.ix_relative).performClick();
        Intent toLogin = shadowOf(host).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
        assertEquals(2, toLogin.getIntExtra("fromType", 0));
        assertTrue(host.isFinishing());
    }

    @Test
    public void practiseStateColours() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        List<Map<String, String>> data = new ArrayList<Map<String, String>>();
        // State "0" gives grey text 0xFF9A9A9A on a green bar, and state "2" gives the same grey
        // text on a grey bar 0xFF999999.
        data.add(item("1", "Morning Race", "0"));
        data.add(item("3", "Old Race", "2"));
        View soon = practiseRow(host, data, 0);
        assertEquals("即将开始", text(soon, R.id.tv_state));
        assertEquals(0xFF9A9A9A, ((TextView) soon.findViewById(R.id.tv_state)).getCurrentTextColor());
        assertEquals(0xFF7DC849, barColor(soon));
        View over = practiseRow(host, data, 1);
        assertEquals("比赛结束", text(over, R.id.tv_state));
        assertEquals(0xFF9A9A9A, ((TextView) over.findViewById(R.id.tv_state)).getCurrentTextColor());
        assertEquals(0xFF999999, barColor(over));
    }
}
