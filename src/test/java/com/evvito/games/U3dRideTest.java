package com.evvito.games;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvito.BlueToothActivity;
import com.evvito.LineListActivity;
import com.evvito.LoginActivity;
import com.evvito.R;
import com.evvito.TestSupport;
import com.evvito.UnityPlayerActivity;
import com.evvito.context.AppContext;

import backend.Backend;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs 18 and 19: choosing a match or route opens the engine stand-in, and the test plays the
 * engine's side of U3dServer. The server listens on 8721 for the process's life, so every socket
 * test is in this class and reuses the one server.
 */
@RunWith(RobolectricTestRunner.class)
public class U3dRideTest {
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = Backend.start(0);
        AppContext.url = backend.url();
    }

    @After
    public void tearDown() {
        backend.stop();
        // These statics outlive the test; zeroing them keeps a later wait such as slope == 250
        // from passing on a leftover value.
        AppContext.speed = AppContext.heart = AppContext.slope = 0;
    }

    /** Taps the picture of a row and opens the engine stand-in the app starts; returns what it shows. */
    private static String ride(Activity list, int position) {
        // Tapping the row picture starts the ride. The target class is checked before the screen
        // is built from the recorded intent.
        GameListTest.row(list, position).findViewById(R.id.vp_image).performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), next.getComponent().getClassName());
        Activity engine = Robolectric.buildActivity(UnityPlayerActivity.class, next).setup().get();
        ViewGroup content = (ViewGroup) engine.findViewById(android.R.id.content);
        // The engine screen's first content child is a TextView that names the map, such as "map:
        // lakeside".
        return ((TextView) content.getChildAt(0)).getText().toString();
    }

    /**
     * The app's server may not be listening yet when the screen is built, so the connect is
     * retried every 50 ms for up to 10 s, after which the last IOException is rethrown.
     */
    private static Socket connect() throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try {
                return new Socket("127.0.0.1", 8721);
            } catch (IOException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
    }

    /** Reads one frame of the given size and checks its head and type; returns its JSON. */
    private static JSONObject frame(Socket engine, int size, int type) throws Exception {
        byte[] b = new byte[size];
        // readFully blocks for exactly size bytes, so the caller must pass the right frame size or
        // later reads fall out of step.
        new DataInputStream(engine.getInputStream()).readFully(b);
        ByteBuffer buf = ByteBuffer.wrap(b);
        assertEquals((byte) 0xBD, buf.get());
        // ByteBuffer reads big-endian. The length counts the 6 head bytes plus the JSON, so the
        // JSON runs from byte 6 to length and any padding after it is skipped.
        int length = buf.getInt();
        assertEquals(type, buf.get());
        return new JSONObject(new String(b, 6, length - 6, StandardCharsets.UTF_8));
    }

    /**
     * Builds an unpadded type 1 frame in the same layout. For "2.5" the JSON is 15 bytes, so the
     * frame is 21 bytes and carries 21 in its length field.
     */
    private static byte[] slope(String value) {
        byte[] json = ("{\"slope\":\"" + value + "\"}").getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(json.length + 6).put((byte) 0xBD).putInt(json.length + 6).put((byte) 1)
                .put(json).array();
    }

    @Test
    public void matchRideOpensEngineAndServesRiderMatchLiveDataAndTakesSlope() throws Exception {
        Activity home = TestSupport.startHome("13800000001", "123456").get();
        Activity matches = GameListTest.open(home, R.id.as_morematch);
        assertEquals("map: lakeside", ride(matches, 0));

        try (Socket engine = connect()) {
            JSONObject first = frame(engine, 1024, 1);
            JSONObject user = first.getJSONObject("user");
            // Several fields are joined into one string so that one assertion shows them all.
            assertEquals("1|rider1|1", user.getLong("userId") + "|" + user.getString("nickname") + "|" + user.getInt("cloth"));
            // For match 0 these are matchId 1, matchType 1, 2 laps, matchMiles "3" and roleType 1.
            assertEquals("1|1|2|3|1", first.getLong("matchId") + "|" + first.getLong("matchType") + "|"
                    + first.getInt("matchLoop") + "|" + first.getString("matchMiles") + "|" + first.getInt("roleType"));
            // The app reads live values from these statics as it builds each frame, so they are
            // set after the first frame.
            AppContext.speed = 27;
            AppContext.heart = 140;
            JSONObject live = frame(engine, 2048, 2);
            // Frames built before the assignment still carry 0, so up to ten more frames are read
            // until speed 27 appears.
            for (int i = 0; i < 10 && live.getDouble("speed") != 27; i++) {
                live = frame(engine, 2048, 2);
            }
            assertEquals(27, live.getDouble("speed"), 0);
            assertEquals(140, live.getInt("heart"));

            // The app stores the slope times 100: "2.5" becomes 250, and "-1.5" in a later test
            // becomes -150.
            engine.getOutputStream().write(slope("2.5"));
            // The slope is set from the socket's reader rather than the test thread, so it is
            // polled.
            TestSupport.waitUntil(() -> AppContext.slope == 250);
        }
    }

    @Test
    public void freeRideOpensEngineOnTheRouteWithNoMatch() throws Exception {
        Activity home = TestSupport.startHome("13800000001", "123456").get();
        home.findViewById(R.id.as_singleride).performClick();
        LineListActivity routes = Robolectric.buildActivity(LineListActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        TestSupport.waitUntil(() -> GameListTest.count(routes) == 2);
        assertEquals("Mountain", GameListTest.text(GameListTest.row(routes, 1), R.id.vp_number));
        assertEquals("map: mountain", ride(routes, 1));

        try (Socket engine = connect()) {
            JSONObject first = frame(engine, 1024, 1);
            // With no match, the match fields are 0 while matchMiles still carries 12.
            assertEquals("0|0|0|12", first.getLong("matchId") + "|" + first.getLong("matchType") + "|"
                    + first.getInt("matchLoop") + "|" + first.getString("matchMiles"));
            // A live frame must follow on a free ride too.
            frame(engine, 2048, 2);
        }
    }

    @Test
    public void loggedOutRiderIsSentToLogin() {
        // With no user set, tapping a route starts LoginActivity with fromType 1 instead of the
        // engine screen. The list is built directly, without the home screen.
        AppContext.setUser(null);
        LineListActivity routes = Robolectric.buildActivity(LineListActivity.class).setup().get();
        TestSupport.waitUntil(() -> GameListTest.count(routes) == 2);
        GameListTest.row(routes, 0).findViewById(R.id.vp_image).performClick();
        Intent next = shadowOf(routes).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("fromType", 0));
    }

    @Test
    public void framesCarryLengthPaddingDevicesAndSplitOrBadSlopeFrames() throws Exception {
        Activity home = TestSupport.startHome("13800000001", "123456").get();
        Activity matches = GameListTest.open(home, R.id.as_morematch);
        ride(matches, 1);
        // These are set before connecting so that the first frame already carries them: qxType
        // "00" with only the heart flag set gives devices [32,13].
        BlueToothActivity.qxType = "00";
        BlueToothActivity.isConnectHeart = true;
        BlueToothActivity.isConnectMS = BlueToothActivity.isConnectMC = BlueToothActivity.isConnectPower = false;
        try (Socket engine = connect()) {
            byte[] b = new byte[1024];
            new DataInputStream(engine.getInputStream()).readFully(b);
            // Reads the length at offset 1 directly, past the marker byte.
            int length = ByteBuffer.wrap(b).getInt(1);
            String json = new String(b, 6, length - 6, StandardCharsets.UTF_8);
            // Comparing a char count with a byte count holds here only because this JSON is ASCII.
            assertEquals(json.length() + 6, length);
            for (int i = length; i < b.length; i++) {
                assertEquals(0, b[i]);
            }
            assertEquals("[32,13]", new JSONObject(json).getJSONArray("devices").toString());
            assertEquals("[32,13]", frame(engine, 2048, 2).getJSONArray("devices").toString());

            OutputStream out = engine.getOutputStream();
            byte[] bad = slope("9");
            // Byte 4 is the low byte of the length field. This 19-byte frame ({"slope":"9"} is 13
            // bytes) now claims a length of 2, shorter than its own head; the later wait for -150
            // shows that the reader gets past it.
            bad[4] = 2;
            out.write(bad);
            out.flush();
            // The pause makes the bad frame and the next one arrive as separate reads.
            Thread.sleep(100);
            byte[] good = slope("-1.5");
            // The first 8 bytes are the 6-byte head and 2 JSON bytes, and the rest follows after a
            // pause, so the reader must join a frame that is split over reads.
            out.write(good, 0, 8);
            out.flush();
            Thread.sleep(100);
            out.write(good, 8, good.length - 8);
            TestSupport.waitUntil(() -> AppContext.slope == -150);
        } finally {
            BlueToothActivity.qxType = null;
            BlueToothActivity.isConnectHeart = false;
        }
    }
}
