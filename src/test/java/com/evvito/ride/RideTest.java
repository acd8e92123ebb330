/*
 * Robolectric tests for the ride screen, CaptureResultActivity, opened from the home screen. They
 * cover live sensor readings with their maximum and average, a TCP link to a PC whose address
 * comes from a scanned QR code, and a resistance bar that sets the slope. Sensor values go in
 * through AppContext statics, and the screen updates once per second of main-looper time, so the
 * tests move the paused looper on with tick() instead of sleeping. A loopback ServerSocket made
 * per test plays the PC: the app connects to it, sends JSON ride records and reads slope commands
 * back.
 */
package com.evvito.ride;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.ViewRootImpl;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.evvito.CaptureActivity;
import com.evvito.CaptureResultActivity;
import com.evvito.DragActivity;
import com.evvito.R;
import com.evvito.TestSupport;
import com.evvito.context.AppContext;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import backend.Backend;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.Arrays;

/** Jobs 13-15: live ride data, the PC link by QR code, manual resistance; from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class RideTest {
    private Backend backend;
    /**
     * Plays the PC. It is bound to loopback on a free port with a backlog of 1, and the QR text
     * names its port.
     */
    private ServerSocket pc;
    private Activity home;

    @Before
    public void setUp() throws Exception {
        // Every AppContext static that the tests read or set is reset, because statics persist
        // between tests in one process. Without this, socket and horSeekBar would still hold the
        // last test's link and drag bar.
        AppContext.speed = 0;
        AppContext.cadence = 0;
        AppContext.heart = 0;
        AppContext.power = 0;
        AppContext.qxType = null;
        AppContext.isConnectPC = false;
        AppContext.isConnectHeart = false;
        AppContext.isConnectPower = false;
        AppContext.isChangingObs = false;
        AppContext.socket = null;
        AppContext.horSeekBar = null;
        backend = Backend.start(0);
        AppContext.url = backend.url();
        pc = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // An accept that never comes fails after 10 s instead of hanging the test.
        pc.setSoTimeout(10000);
        home = TestSupport.startHome("13800000001", "123456").get();
        // Animations off, as a user can set them: the ride screen's fading title must not move the
        // clock, only tick() does.
        ValueAnimator.setDurationScale(0);
    }

    @After
    public void tearDown() throws Exception {
        // The duration scale is static, so it is put back for later tests.
        ValueAnimator.setDurationScale(1);
        pc.close();
        backend.stop();
    }

    private CaptureResultActivity openRide() {
        home.findViewById(R.id.capture).performClick();
        CaptureResultActivity ride = Robolectric.buildActivity(CaptureResultActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        // The window manager's part, which Robolectric leaves out: the window is shown (a Chronometer
        // only runs in a shown window).
        ((ViewRootImpl) ride.getWindow().getDecorView().getParent()).dispatchAppVisibility(true);
        return ride;
    }

    /** Lets the given seconds pass on the screen's clock. */
    private static void tick(int seconds) {
        // Robolectric's main looper is paused; idleFor moves its clock on and runs whatever falls
        // due, which is how the screen's once-a-second update runs here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static void sensors(int speed, int cadence, int heart, double power) {
        AppContext.speed = speed;
        AppContext.cadence = cadence;
        AppContext.heart = heart;
        AppContext.power = power;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Reads the first three bars in the order of the x labels checked in
     * rideDataShowsCurrentMaximumAndAverage: maximum, current, then average.
     */
    private static float[] bars(Activity ride) {
        IBarDataSet set = ((BarChart) ride.findViewById(R.id.power_chartmap)).getData().getDataSets().get(0);
        return new float[]{set.getEntryForIndex(0).getVal(), set.getEntryForIndex(1).getVal(),
                set.getEntryForIndex(2).getVal()};
    }

    /** A camera preview frame (NV21) showing the QR code of the text. */
    private static byte[] qrFrame(String text, int width, int height) throws Exception {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
        // NV21 holds width*height luminance bytes followed by half as many interleaved chroma
        // bytes: 640x480 gives 307200 + 153600 = 460800. Filling with 128 makes the chroma
        // neutral.
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Only the luminance plane is drawn: a set module is black (0) and every other
                // pixel is white (255).
                frame[y * width + x] = code.get(x, y) ? 0 : (byte) 255;
            }
        }
        return frame;
    }

    /** The PC's side of the link: the next JSON text the app sends, which must be strict JSON. */
    private static JSONObject received(Socket link) throws Exception {
        InputStream in = link.getInputStream();
        byte[] buf = new byte[4096];
        int len = 0;
        while (true) {
            // Each read appends at len. Until the bytes parse as a whole object, the JSONException
            // is caught and reading goes on.
            len += in.read(buf, len, buf.length - len);
            String text = new String(buf, 0, len, "UTF-8");
            try {
                JSONObject sent = new JSONObject(text);
                // A Gson parse error is not a JSONException, so text that org.json accepts but
                // Gson rejects fails the test instead of waiting for more bytes.
                new Gson().getAdapter(JsonElement.class).fromJson(text);
                return sent;
            } catch (org.json.JSONException partial) {
                // not all of it yet
            }
        }
    }

    private Socket accept() throws Exception {
        Socket link = pc.accept();
        link.setSoTimeout(10000);
        // accept can return as soon as the TCP handshake is done, before the app has set
        // isConnectPC, so the flag is polled.
        TestSupport.waitUntil(() -> AppContext.isConnectPC);
        return link;
    }

    @Test
    public void rideDataShowsCurrentMaximumAndAverage() {
        CaptureResultActivity ride = openRide();
        // Without qxType the power bars stay at 0, as powerBarsCapThePeakAndStayZeroWithoutTrainer
        // shows.
        AppContext.qxType = "01";
        sensors(30, 80, 120, 200.4);
        tick(1);
        sensors(25, 91, 101, 99.6);
        tick(1);

        // Two samples are taken and averages are truncated. Speed 30 then 25 gives a maximum of 30
        // and an average of 27 from 27.5; cadence 80 and 91 gives 85 from 85.5; heart 120 and 101
        // gives 110 from 110.5.
        assertEquals(Arrays.asList("25", "30", "27"), Arrays.asList(text(ride, R.id.ad_sudu1),
                text(ride, R.id.ad_sudu1_max), text(ride, R.id.ad_sudu1_avg)));
        assertEquals(Arrays.asList("91", "91", "85"), Arrays.asList(text(ride, R.id.ad_tapin1),
                text(ride, R.id.ad_taping1_max), text(ride, R.id.ad_tapin1_avg)));
        assertEquals(Arrays.asList("101", "120", "110"), Arrays.asList(text(ride, R.id.ad_xinlv1),
                text(ride, R.id.ad_xinlv1_max), text(ride, R.id.ad_xinlv1_avg)));
        // Power 200.4 then 99.6 gives a maximum of 200, a current value of 100 and an average of
        // 150, from 300 / 2.
        assertArrayEquals(new float[]{200, 100, 150}, bars(ride), 0);
        BarChart chart = (BarChart) ride.findViewById(R.id.power_chartmap);
        assertEquals(Arrays.asList("最大功率", "功率W", "平均功率"), chart.getData().getXVals());
        assertEquals("坡度:0%", text(ride, R.id.ad_zuli_value));
    }

    @Test
    public void pcLinkByQrCodeSendsRideDataAndTakesSlope() throws Exception {
        CaptureResultActivity ride = openRide();
        ride.findViewById(R.id.btn_saoma).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(ride).getNextStartedActivityForResult();
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup().get();
        SurfaceView preview = (SurfaceView) capture.findViewById(R.id.capture_preview);
        // Reporting a 640x480 surface lets the capture screen set up its camera; the preview size
        // read back then sizes the frame.
        shadowOf(preview).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.OPAQUE, 640, 480);
        Camera camera = ReflectionHelpers.getField(capture, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(qrFrame("127.0.0.1:" + pc.getLocalPort(), size.width, size.height));
        assertTrue(capture.isFinishing());
        // Robolectric does not pass results back, so the scanner's code and intent are handed over
        // as Android would.
        shadowOf(ride).receiveResult(scan.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        Socket link = accept();

        AppContext.qxType = "01";
        // With qxType "01" and the heart flag set, the devices sent are [31,13].
        AppContext.isConnectHeart = true;
        sensors(36, 80, 120, 150.0);
        tick(1);
        JSONObject sent = received(link);
        assertEquals(36, sent.getInt("speed"));
        assertEquals(80, sent.getInt("cadence"));
        assertEquals(120, sent.getInt("heart"));
        assertEquals(150.0, sent.getDouble("power"), 0);
        assertEquals("[31,13]", sent.getJSONArray("devices").toString());
        assertEquals("rider1", sent.getString("nickname"));
        assertEquals(1, sent.getInt("user_id"));

        // The PC writes a bare JSON object with no frame head. The app stores the slope times 100,
        // so "0.05" gives 5.
        link.getOutputStream().write("{\"slope\":\"0.05\"}".getBytes("UTF-8"));
        tick(1);
        // The record for the second tick is read and set aside; only the slope is checked here.
        received(link);
        TestSupport.waitUntil(() -> AppContext.slope == 5);
        tick(1);
        assertEquals("坡度:5%", text(ride, R.id.ad_zuli_value));
        // Three ticks have passed since the screen opened, so the ride clock shows 3 seconds.
        assertEquals("00:00:03", text(ride, R.id.ad_yongshi1));
        // The distance grows each tick by the speed times 0.0002778: 36 * 0.0002778 * 3 =
        // 0.0300024, matched within 1e-9.
        assertEquals(36 * 0.0002778 * 3, AppContext.mileage2d, 1e-9);

        // A second scan is refused while the link is up.
        ride.findViewById(R.id.btn_saoma).performClick();
        assertEquals("请先断开电脑连接", ShadowToast.getTextOfLatestToast());

        // Tapping this icon drops the link: the flag clears, the socket closes, the slope returns
        // to 0 and a toast reports it.
        ride.findViewById(R.id.iv_actionbar_com).performClick();
        assertFalse(AppContext.isConnectPC);
        assertTrue(AppContext.socket.isClosed());
        assertEquals(0, AppContext.slope);
        assertEquals(ride.getString(R.string.computerdisconnected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resistanceBarSetsTheSlope() {
        AppContext.qxType = "01";
        CaptureResultActivity ride = openRide();
        // A second passes before the click, as in the refusal test, so the screen has run an
        // update with qxType set.
        tick(1);
        ride.findViewById(R.id.ad_zuli).performClick();
        DragActivity drag = Robolectric.buildActivity(DragActivity.class, shadowOf(ride).getNextStartedActivity())
                .setup().get();
        // The drag screen publishes its seek bar in AppContext.horSeekBar; assertSame checks that
        // it is this screen's bar.
        assertSame(drag.findViewById(R.id.drag_seekbar), AppContext.horSeekBar);

        AppContext.horSeekBar.setProgress(30);
        // Moving the bar sets the slope at once and marks a change in progress until the trainer
        // confirms.
        assertEquals(30, AppContext.slope);
        assertTrue(AppContext.isChangingObs);
        assertEquals("坡度:30%", text(drag, R.id.drag_value));
        // The trainer confirms, as BlueToothActivity reports it.
        DragActivity.handler2.sendEmptyMessage(0);
        // Runs the confirmation message that was posted to the handler.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("坡度设置成功", ShadowToast.getTextOfLatestToast());
        tick(1);
        // The ride screen picks up the new slope on its next tick.
        assertEquals("坡度:30%", text(ride, R.id.ad_zuli_value));
    }

    @Test
    public void powerBarsCapThePeakAndStayZeroWithoutTrainer() {
        CaptureResultActivity ride = openRide();
        // With no qxType the bars stay at 0, even though power is 300.
        sensors(0, 0, 0, 300);
        tick(1);
        assertArrayEquals(new float[]{0, 0, 0}, bars(ride), 0);
        AppContext.qxType = "02";
        AppContext.power = 1800;
        tick(1);
        // With the trainer and power at 1800, the maximum bar is capped at 1500 while the current
        // bar shows 1800. The average is 1050 = (300 + 1800) / 2, so it still counts the first
        // second, whose bars showed 0.
        assertArrayEquals(new float[]{1500, 1800, 1050}, bars(ride), 0);
    }

    @Test
    public void refusalsWithoutTrainerWithPcLinkWithoutNetworkOrLink() {
        CaptureResultActivity ride = openRide();
        tick(1);
        ride.findViewById(R.id.ad_zuli).performClick();
        // Resistance needs a trainer and disconnecting needs a link; each refusal shows as a
        // toast.
        assertEquals("请先连接骑行台", ShadowToast.getTextOfLatestToast());
        ride.findViewById(R.id.iv_actionbar_com).performClick();
        assertEquals(ride.getString(R.string.pleasescan), ShadowToast.getTextOfLatestToast());

        AppContext.qxType = "01";
        AppContext.isConnectPC = true;
        // The tick lets the screen see the new flags before the click.
        tick(1);
        ride.findViewById(R.id.ad_zuli).performClick();
        assertEquals("请先断开电脑连接", ShadowToast.getTextOfLatestToast());
        AppContext.isConnectPC = false;

        ConnectivityManager cm = (ConnectivityManager) ride.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the scan button shows a toast and starts no scanner.
        shadowOf(cm).setActiveNetworkInfo(null);
        ride.findViewById(R.id.btn_saoma).performClick();
        assertEquals(ride.getString(R.string.network), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(ride).getNextStartedActivity());
    }

    /**
     * Scans a PC's code that names this port, and comes back to the ride screen. The screen resumes
     * before it gets the result (Android hands the result over first), so that a quick connect to
     * this machine cannot finish before onResume.
     */
    private static void scan(CaptureResultActivity ride, int port) {
        ride.findViewById(R.id.btn_saoma).performClick();
        Intent scanner = shadowOf(ride).getNextStartedActivity();
        // Pause and resume are done by hand, because receiveResult alone delivers only the result.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(ride);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(ride);
        // The result intent is built as the scanner returns it, with the address in "str".
        Intent result = new Intent().putExtra("str", "127.0.0.1:" + port).putExtra("code", 0);
        shadowOf(ride).receiveResult(scanner, Activity.RESULT_OK, result);
    }

    @Test
    public void rescanAfterAFailedLinkSendsOnceASecond() throws Exception {
        CaptureResultActivity ride = openRide();
        // Binding a port and then closing it gives a port that no one listens on, so the connect
        // is refused.
        ServerSocket gone = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        gone.close();
        scan(ride, gone.getLocalPort());
        // Each poll moves the clock on by one second until the failure toast shows.
        TestSupport.waitUntil(() -> {
            tick(1);
            return ride.getString(R.string.pcnetwork).equals(ShadowToast.getTextOfLatestToast());
        });
        scan(ride, pc.getLocalPort());
        Socket link = accept();
        tick(1);
        // Allows one second of real time to gather whatever that single tick sent.
        link.setSoTimeout(1000);
        InputStream in = link.getInputStream();
        byte[] buf = new byte[8192];
        int len = 0;
        try {
            // A read that returns -1 when the app closes the link ends the loop; otherwise the
            // timeout ends it.
            for (int n; (n = in.read(buf, len, buf.length - len)) > 0; ) {
                len += n;
            }
        } catch (SocketTimeoutException quiet) {
            // all that one second brought
        }
        // Counts records by their "{"speed"" start. One record splits into two pieces, giving 1,
        // so a single tick sends exactly one record even after the earlier failed link.
        assertEquals(1, new String(buf, 0, len, "UTF-8").split("\\{\"speed\"").length - 1);
    }

    @Test
    public void linkDropsWhenThePcGoesAway() throws Exception {
        CaptureResultActivity ride = openRide();
        ride.findViewById(R.id.btn_saoma).performClick();
        Intent result = new Intent().putExtra("str", "127.0.0.1:" + pc.getLocalPort()).putExtra("code", 0);
        shadowOf(ride).receiveResult(shadowOf(ride).getNextStartedActivity(), Activity.RESULT_OK, result);
        Socket link = accept();
        // The slope is set above 0 so the test can see it reset when the link drops.
        AppContext.slope = 5;
        link.close();

        // Each poll ticks so that the screen's per-second work runs while the test waits for the
        // drop.
        TestSupport.waitUntil(() -> {
            tick(1);
            return !AppContext.isConnectPC;
        });
        // Losing the link resets the slope to 0, and then the same failure toast shows.
        assertEquals(0, AppContext.slope);
        TestSupport.waitUntil(() -> {
            tick(1);
            return ride.getString(R.string.pcnetwork).equals(ShadowToast.getTextOfLatestToast());
        });
    }
}
