/*
 * Robolectric tests for the park and match lists reached from the home screen, run against a local
 * HTTP backend that setUp starts fresh on a free port and tearDown stops. setUp also points the
 * static AppContext.url at that server and logs in through TestSupport.startHome, so every test
 * begins on a logged-in home activity. The static helpers open, count, row and text find list rows
 * by id, and U3dRideTest reuses them. Tests check both the screen and the backend's matches list,
 * which the delete and create flows change.
 */
package com.evvito.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.evvito.CreateGameMatchActivity;
import com.evvito.GameListActivity;
import com.evvito.R;
import com.evvito.TestSupport;
import com.evvito.context.AppContext;

import backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 16 and 17: rider parks and online matches from the home screen; search, delete, create. */
@RunWith(RobolectricTestRunner.class)
public class GameListTest {
    private Backend backend;
    private Activity home;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and each start loads the seed again, so deletes
        // and creates in one test do not carry into the next.
        backend = Backend.start(0);
        // The app reads AppContext.url, a static, for its requests, so it must be set before
        // startHome logs in.
        AppContext.url = backend.url();
        home = TestSupport.startHome("13800000001", "123456").get();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Clicks a home button, then builds the activity that click recorded, since Robolectric
     * records a started activity without launching it. Returns only after the list has rows, so
     * callers can rely on a non-empty list.
     */
    static GameListActivity open(Activity from, int button) {
        from.findViewById(button).performClick();
        GameListActivity list = Robolectric.buildActivity(GameListActivity.class,
                shadowOf(from).getNextStartedActivity()).setup().get();
        // Rows come from a backend reply that arrives later, so the adapter count is polled.
        TestSupport.waitUntil(() -> count(list) > 0);
        return list;
    }

    static int count(Activity list) {
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.viewpager);
        // An unset adapter counts as zero, so polling before the data loads does not throw.
        return rows.getAdapter() == null ? 0 : rows.getAdapter().getItemCount();
    }

    static View row(Activity list, int position) {
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.viewpager);
        // The scroll and the main-looper idle lay the row out; findViewHolderForAdapterPosition
        // gives null for a row that has not been laid out.
        rows.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private void search(GameListActivity list, String name) {
        ((EditText) list.findViewById(R.id.agl_edittext_search)).setText(name);
        list.findViewById(R.id.agl_imageview_search).performClick();
    }

    @Test
    public void parksAndMatchesAreListedSearchedAndOwnMatchDeleted() {
        // The parks list shows two rows, the first named Lakeside, and no create button.
        GameListActivity parks = open(home, R.id.as_moreride);
        assertEquals(2, count(parks));
        assertEquals("Lakeside", text(row(parks, 0), R.id.vp_number));
        assertEquals(View.GONE, parks.findViewById(R.id.agl_creatematch).getVisibility());

        GameListActivity matches = open(home, R.id.as_morematch);
        assertEquals(2, count(matches));
        // Spaces around the name still find the match, so the search trims its input;
        // searchNeedsTextAndMatchesWholeNameOnly shows that a partial name finds nothing.
        search(matches, " Night Ride ");
        TestSupport.waitUntil(() -> count(matches) == 1);
        assertEquals("Night Ride", text(row(matches, 0), R.id.vp_number));

        ((EditText) matches.findViewById(R.id.agl_edittext_search)).setText("");
        // There is no wait here: clearing the box restores both rows at once, before any backend
        // reply could arrive.
        assertEquals(2, count(matches));
        // Row 0 is the logged-in rider's own match, and only an own match shows its delete button.
        row(matches, 0).findViewById(R.id.vp_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The deletion is checked on both sides: one row is left on screen, and only Night Ride is
        // left in backend.matches.
        TestSupport.waitUntil(() -> count(matches) == 1);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertEquals(1, backend.matches.size());
        assertEquals("Night Ride", backend.matches.get(0).name);
    }

    @Test
    public void createdMatchIsListedOnReturnAfterASearchThatFoundNothing() {
        GameListActivity matches = open(home, R.id.as_morematch);
        search(matches, "Night");
        // The not-found toast follows the search reply, so it is polled; the list keeps its two
        // rows.
        TestSupport.waitUntil(() -> "未找到相关比赛".equals(ShadowToast.getTextOfLatestToast()));
        matches.findViewById(R.id.agl_creatematch).performClick();
        // The form is started for a result; its intent is kept so that receiveResult can answer
        // the list later.
        Intent form = shadowOf(matches).getNextStartedActivityForResult().intent;
        CreateGameMatchActivity create = Robolectric.buildActivity(CreateGameMatchActivity.class, form).setup().get();
        Spinner park = (Spinner) create.findViewById(R.id.cgm_park);
        // The park spinner fills from a backend reply; two entries mean both parks have arrived.
        TestSupport.waitUntil(() -> park.getCount() == 2);
        ((EditText) create.findViewById(R.id.cgm_name)).setText("Sunday Laps");
        park.setSelection(1);
        ((EditText) create.findViewById(R.id.cgm_loop)).setText("3");
        // Clicking cgm_auto and then cgm_private sets start_model and match_property to 1, as the
        // assertion below reads.
        create.findViewById(R.id.cgm_auto).performClick();
        ((EditText) create.findViewById(R.id.cgm_time)).setText("2030-02-02 09:00:00");
        create.findViewById(R.id.cgm_private).performClick();
        create.findViewById(R.id.cgm_create).performClick();
        // The form finishes itself once the create reply has come back.
        TestSupport.waitUntil(create::isFinishing);
        assertEquals("创建成功", ShadowToast.getTextOfLatestToast());

        Backend.Match made = backend.matches.get(2);
        // The new match is appended after the two existing ones. It holds the name, park 2 from
        // spinner position 1, 3 laps, auto start, the time, private, and creator 1, the logged-in
        // rider.
        assertEquals("Sunday Laps|2|3|1|2030-02-02 09:00:00|1|1", made.name + "|" + made.park_id + "|" + made.match_loop
                + "|" + made.start_model + "|" + made.start_time + "|" + made.match_property + "|" + made.match_creator);
        // Robolectric does not return results by itself. Handing RESULT_OK to the list makes it
        // reload, giving three rows with the new one last.
        shadowOf(matches).receiveResult(form, Activity.RESULT_OK, null);
        TestSupport.waitUntil(() -> count(matches) == 3);
        assertEquals("Sunday Laps", text(row(matches, 2), R.id.vp_number));
    }

    @Test
    public void matchRowsShowLapsOrDistanceStartModelCreatorAndOwnDelete() {
        GameListActivity matches = open(home, R.id.as_morematch);
        View mine = row(matches, 0);
        // Row 0 shows the lap length with its lap count; row 1 below shows a decimal distance with
        // no lap part.
        assertEquals("3km/圈X2", text(mine, R.id.vp_mileage));
        assertEquals("2030-01-01 08:00:00\n自动开始", text(mine, R.id.vp_model));
        assertEquals("创建者:rider1", text(mine, R.id.vp_creator));
        // Only the own row shows delete and lacks the right-hand compound drawable (index 2 of
        // left, top, right, bottom); the other row is the reverse.
        assertEquals(View.VISIBLE, mine.findViewById(R.id.vp_delete).getVisibility());
        assertNull(((TextView) mine.findViewById(R.id.vp_number)).getCompoundDrawables()[2]);

        View other = row(matches, 1);
        assertEquals("12.0km", text(other, R.id.vp_mileage));
        assertEquals("手动开始", text(other, R.id.vp_model));
        assertEquals("创建者:rider2", text(other, R.id.vp_creator));
        assertEquals(View.GONE, other.findViewById(R.id.vp_delete).getVisibility());
        assertNotNull(((TextView) other.findViewById(R.id.vp_number)).getCompoundDrawables()[2]);

        GameListActivity parks = open(home, R.id.as_moreride);
        View park = row(parks, 1);
        // A park row shows a whole-number lap length, a name label and no creator line.
        assertEquals("12km/圈", text(park, R.id.vp_mileage));
        assertEquals("名称:", text(park, R.id.textview_numbertag));
        assertEquals(View.GONE, park.findViewById(R.id.vp_creator).getVisibility());
    }

    @Test
    public void searchNeedsTextAndMatchesWholeNameOnly() {
        GameListActivity matches = open(home, R.id.as_morematch);
        search(matches, "");
        // The empty-search prompt needs no wait, because the empty input is refused before any
        // request is made.
        assertEquals("请输入比赛编号", ShadowToast.getTextOfLatestToast());
        search(matches, "Night");
        TestSupport.waitUntil(() -> "未找到相关比赛".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, count(matches));
    }
}
