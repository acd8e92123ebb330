/*
 * Robolectric tests that open the sensor hub from the home screen's connect button, pick devices
 * through the device list, and feed simulated GATT services and notifications to it. Each test
 * checks what the hub stores in AppContext and what each sensor row shows. setUp starts a backend
 * and a logged-in home for every test, and the tests then work through the hub's row clicks and
 * the Ble helper to advertise, accept and send frames. Heart-rate and cycling-power frames use the
 * standard GATT layouts. The trainer tests check the frames the hub writes back and the checksums
 * on the frames it reads, and the last three tests cover scanning, turning Bluetooth on and a scan
 * that finds nothing.
 */
package com.evvito.ble;

import static com.evvito.ble.Ble.BASE;
import static com.evvito.ble.Ble.NOTIFY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evvito.BlueToothActivity;
import com.evvito.DeviceListActivity;
import com.evvito.R;
import com.evvito.TestSupport;
import com.evvito.context.AppContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import backend.Backend;

/** Jobs 10 and 11: the sensor hub opened from the home screen, its device scan, and the trainer frames it reads and writes. */
@RunWith(RobolectricTestRunner.class)
public class SensorHubTest {
    private Backend backend;
    /**
     * The controller is kept next to the activity so a test can drive pause, resume and destroy
     * itself.
     */
    private ActivityController<BlueToothActivity> hubs;
    private BlueToothActivity hub;

    @Before
    public void setUp() {
        // The backend is started through Ble so tearDown can stop it; the home screen below logs
        // in against it.
        backend = Ble.start();
        Activity home = TestSupport.startHome("13800000001", "123456").get();
        home.findViewById(R.id.connect).performClick();
        // The hub is built from the intent that the connect click started, and setup() takes it
        // through create, start and resume before any row is clicked.
        hubs = Robolectric.buildActivity(BlueToothActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        hub = hubs.get();
        Ble.idle();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Reads a hub TextView; the rows show a state prefix string followed by a name or an address.
     */
    private String text(int id) {
        return ((TextView) hub.findViewById(id)).getText().toString();
    }

    /** A device in range is chosen for the hub's row through the row and the device list. */
    private BluetoothDevice choose(int row, String address, String name) {
        // The device advertises before the row click so it is already in range when the list
        // scans.
        BluetoothDevice device = Ble.advertise(address, name);
        hub.findViewById(row).performClick();
        Ble.choose(hub, name);
        return device;
    }

    @Test
    public void heartRateRowConnectsShowsItsDataAndDisconnectsAfterAsking() {
        BluetoothDevice belt = choose(R.id.ab_relativelayout_heart, "C0:11:22:33:44:55", "HRM-Pro");
        // Before the GATT connection is accepted, the row shows the isconnect prefix with the
        // advertised name.
        assertEquals(hub.getString(R.string.isconnect) + "HRM-Pro", text(R.id.ab_textid5));

        BluetoothGattCharacteristic measurement = Ble.characteristic("00002a37" + BASE, NOTIFY);
        // The heart rate service 0x180D and its measurement characteristic 0x2A37 are accepted.
        // Frame 0x00, 0x48 has flags 0, so the value is a single byte: 0x48 = 72 bpm.
        BluetoothGatt gatt = Ble.accept(belt, Ble.service("0000180d" + BASE, measurement));
        Ble.send(gatt, measurement, 0x00, 0x48);
        assertEquals(72, AppContext.heart);
        assertTrue(AppContext.isConnectHeart);
        // Once data flows, the row switches to the connect prefix followed by the device address
        // rather than its name.
        assertEquals(hub.getString(R.string.connect) + "C0:11:22:33:44:55", text(R.id.ab_textid5));

        // Clicking a connected row asks first, and only the positive button disconnects.
        hub.findViewById(R.id.ab_relativelayout_heart).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ble.idle();
        assertFalse(shadowOf(gatt).isConnected());
        assertFalse(AppContext.isConnectHeart);
        assertEquals(hub.getString(R.string.click), text(R.id.ab_textid5));
        // The belt still has one GATT. A disconnect that the user asked for starts no new
        // connection, unlike the drop in the next test.
        assertEquals(1, shadowOf(belt).getBluetoothGatts().size());
    }

    @Test
    public void resumedHubHandlesADropOnceAndAClosedHubEndsItsTimeoutCheck() throws InterruptedException {
        BluetoothDevice belt = choose(R.id.ab_relativelayout_heart, "C0:11:22:33:44:55", "HRM-Pro");
        BluetoothGattCharacteristic measurement = Ble.characteristic("00002a37" + BASE, NOTIFY);
        BluetoothGatt gatt = Ble.accept(belt, Ble.service("0000180d" + BASE, measurement));
        Ble.send(gatt, measurement, 0x00, 0x48);
        // Two pause/resume rounds must not leave the hub reacting twice to a single drop.
        hubs.pause().resume().pause().resume();
        // The drop is raised by the shadow GATT, the way a sensor going out of range would be.
        shadowOf(gatt).notifyDisconnection(belt.getAddress());
        Ble.idle();
        // one new connection attempt for the one drop
        assertEquals(2, shadowOf(belt).getBluetoothGatts().size());

        // a sensor still connecting when the hub closes is not timed out by the closed hub
        // (the check reads the wall clock, so its 15 s pass for real)
        choose(R.id.ab_relativelayout_cadence, "C0:11:22:33:44:59", "Cycplus C3");
        // The cadence sensor chosen just above is still connecting when the hub is closed, and its
        // timeout check must end with the hub.
        hubs.pause().stop().destroy();
        // Sleeping 15.5 s gives the 15 s timeout a 500 ms margin.
        Thread.sleep(15500);
        Ble.pass(2);
        // The latest toast must not be the timeout toast that names this sensor.
        assertNotEquals("该设备Cycplus C3连接超时，请重新点击进行连接", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thinkMeterGivesInstantaneousPowerAndItsDropShowsInItsOwnRow() {
        BluetoothDevice meter = choose(R.id.ab_relativelayout_power, "C0:11:22:33:44:56", "THINK 0123456");
        BluetoothGattCharacteristic measurement = Ble.characteristic("00002a63" + BASE, NOTIFY);
        // The meter gets the cycling power service 0x1818 with its measurement characteristic
        // 0x2A63.
        BluetoothGatt gatt = Ble.accept(meter, Ble.service("00001818" + BASE, measurement));
        // flags 0x0000, instantaneous power sint16 at offset 2: 0x00FA = 250 W
        Ble.send(gatt, measurement, 0x00, 0x00, 0xFA, 0x00);
        assertEquals(250, AppContext.power, 0);
        assertTrue(AppContext.isConnectPower);
        assertEquals(hub.getString(R.string.connect) + "C0:11:22:33:44:56", text(R.id.ab_textid2));

        // a heart belt connected after the meter does not hide the meter when the meter drops by itself
        choose(R.id.ab_relativelayout_heart, "C0:11:22:33:44:55", "HRM-Pro");
        // The trainer row's text is saved before the drop so the test can show that the meter's
        // drop leaves it unchanged.
        String trainer = text(R.id.ab_textid1);
        shadowOf(gatt).notifyDisconnection(meter.getAddress());
        Ble.idle();
        // After its own drop, the meter row falls back to the isconnect prefix with its name. The
        // belt row, which was never accepted, keeps its own text.
        assertEquals(hub.getString(R.string.isconnect) + "THINK 0123456", text(R.id.ab_textid2));
        assertEquals(trainer, text(R.id.ab_textid1));
        assertEquals(hub.getString(R.string.isconnect) + "HRM-Pro", text(R.id.ab_textid5));
        // qxType is expected to read "03" after these steps.
        assertEquals("03", AppContext.qxType);
    }

    @Test
    public void picaMeterHandsOnItsPowerAndShortNamedSensorsThatDropShowInTheirOwnRows() {
        BluetoothDevice meter = choose(R.id.ab_relativelayout_power, "C0:11:22:33:44:57", "PICA");
        BluetoothGattCharacteristic measurement = Ble.characteristic("00002a63" + BASE, NOTIFY);
        BluetoothGatt meterGatt = Ble.accept(meter, Ble.service("00001818" + BASE, measurement));
        // the meter sends its power alone, low byte first: 0x03E8 = 1000 W
        Ble.send(meterGatt, measurement, 0xE8, 0x03);
        assertEquals(1000, AppContext.power, 0);
        // A second frame replaces the value: 0xFA, 0x00 gives 250 W.
        Ble.send(meterGatt, measurement, 0xFA, 0x00);
        assertEquals(250, AppContext.power, 0);

        BluetoothDevice trainer = choose(R.id.ab_relativelayout_smarteven, "C0:11:22:33:44:78", "T1963X7");
        BluetoothGattCharacteristic data = Ble.characteristic("0000fff4" + BASE, NOTIFY);
        // This trainer gets only the data characteristic 0xFFF4 under service 0xFFF0, with no
        // control characteristic.
        BluetoothGatt trainerGatt = Ble.accept(trainer, Ble.service("0000fff0" + BASE, data));
        // This is the same page 16 frame as in the checksum test: 36 km/h with a valid checksum.
        // It turns the trainer row to the connect prefix with its name.
        Ble.send(trainerGatt, data, 0x10, 0, 0, 0, 0x10, 0x27, 0, 0, 0x47, 0x00);
        assertEquals(hub.getString(R.string.connect) + "T1963X7", text(R.id.ab_textid1));

        shadowOf(meterGatt).notifyDisconnection(meter.getAddress());
        Ble.idle();
        // The meter's drop changes only its own row, and the trainer stays connected.
        assertEquals(hub.getString(R.string.isconnect) + "PICA", text(R.id.ab_textid2));
        assertEquals(hub.getString(R.string.connect) + "T1963X7", text(R.id.ab_textid1));
        shadowOf(trainerGatt).notifyDisconnection(trainer.getAddress());
        Ble.idle();
        // The trainer's own drop then resets its row, while the meter row stays as it was.
        assertEquals(hub.getString(R.string.isconnect) + "T1963X7", text(R.id.ab_textid1));
        assertEquals(hub.getString(R.string.isconnect) + "PICA", text(R.id.ab_textid2));
    }

    @Test
    public void x3TrainerReportsSpeedAndGetsResistanceFramesWithItsId() {
        BluetoothDevice trainer = choose(R.id.ab_relativelayout_smarteven, "C0:11:22:33:44:66", "ZQ-X3");
        BluetoothGattCharacteristic data = Ble.characteristic("0000fff4" + BASE, NOTIFY);
        BluetoothGattCharacteristic control = Ble.characteristic("0000fff1" + BASE,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE);
        // Under service 0xFFF0 the trainer has a readable and writable control characteristic
        // 0xFFF1 next to the notifying data characteristic 0xFFF4.
        BluetoothGatt gatt = Ble.accept(trainer, Ble.service("0000fff0" + BASE, control, data));
        Ble.pass(1);
        // After one Ble.pass the hub has written its opening frame to the control characteristic,
        // rendered as hex by the activity's own helper.
        assertEquals("05F1000000000000000031", BlueToothActivity.byte2HexStr(shadowOf(gatt).getLatestWrittenBytes()));

        // first frame: device id from ticks 0x0000, 0x03E8 and trainer type 01; then 1000 ticks = 22 km/h
        Ble.send(gatt, data, 0xBD, 0x00, 0x00, 0x03, 0xE8, 0x01);
        // The trainer type byte 0x01 in the first frame sets qxType.
        assertEquals("01", AppContext.qxType);
        Ble.send(gatt, data, 0xBD, 0x00, 0x00, 0x03, 0xE8, 0x01);
        // Speed comes only from the repeated frame; the first one supplies the id and the type.
        assertEquals(22, AppContext.speed);
        assertEquals(hub.getString(R.string.connect) + "ZQ-X3", text(R.id.ab_textid1));

        // 22 km/h on the flat: resistance round(9.68 - 4.4) = 5; table force 10 + 6 + 2.2 = 18.2 N -> 111 W
        Ble.pass(2);
        // bytes 6-9: the id derived from ticks 0 + 1000 = 0x007B0C26
        assertEquals("05F005000000007B0C2631", BlueToothActivity.byte2HexStr(shadowOf(gatt).getLatestWrittenBytes()));
        // Power is force times speed in m/s: 18.2 * 22 / 3.6 ≈ 111.2 W, checked to within 0.01.
        assertEquals(18.2 * 22 / 3.6, AppContext.power, 0.01);
    }

    @Test
    public void tSeriesTrainerFrameFailingItsChecksumIsIgnored() {
        BluetoothDevice trainer = choose(R.id.ab_relativelayout_smarteven, "C0:11:22:33:44:77", "T1003");
        BluetoothGattCharacteristic data = Ble.characteristic("0000fff4" + BASE, NOTIFY);
        BluetoothGattCharacteristic control = Ble.characteristic("0000fff1" + BASE,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE);
        BluetoothGatt gatt = Ble.accept(trainer, Ble.service("0000fff0" + BASE, control, data));
        // slope 0 %: page 51 grade (200 + 0) / 0.01 = 20000 = 0x4E20, low byte first
        Ble.pass(1);
        // The written bytes are 0x33 (page 51), four 0xFF bytes, the grade low byte first, and a
        // last 0xFF.
        assertEquals("33FFFFFFFF204EFF", BlueToothActivity.byte2HexStr(shadowOf(gatt).getLatestWrittenBytes()));

        // page 16: speed 0x2710 mm/s * 0.0036 = 36 km/h; checksum = sum of bytes 0..7, low byte first
        Ble.send(gatt, data, 0x10, 0, 0, 0, 0x10, 0x27, 0, 0, 0x47, 0x00);
        // The bytes sum to 0x10 + 0x10 + 0x27 = 0x47, which matches the checksum bytes 0x47, 0x00,
        // so 10000 mm/s is taken.
        assertEquals(36, AppContext.speed);
        Ble.send(gatt, data, 0x10, 0, 0, 0, 0x20, 0x4E, 0, 0, 0x47, 0x00);
        // This frame would give 0x4E20 = 20000 mm/s, which is 72 km/h. Its bytes sum to 0x10 +
        // 0x20 + 0x4E = 0x7E, not 0x47, so the speed stays 36.
        assertEquals(36, AppContext.speed);
        // page 25: accumulated power 1000 over 5 events, then 1600 after 2 more = 300 W
        Ble.send(gatt, data, 0x19, 5, 0, 0xE8, 0x03, 0, 0, 0, 0x09, 0x01);
        Ble.send(gatt, data, 0x19, 7, 0, 0x40, 0x06, 0, 0, 0, 0x66, 0x00);
        // The checksums hold: 0x19 + 5 + 0xE8 + 0x03 = 0x109 and 0x19 + 7 + 0x40 + 0x06 = 0x66.
        // Power is (1600 - 1000) / (7 - 5) = 300 W.
        assertEquals(300, AppContext.power, 0);
        Ble.send(gatt, data, 0x19, 9, 0, 0x00, 0x09, 0, 0, 0, 0x00, 0x00);
        // These bytes sum to 0x19 + 9 + 0x09 = 0x2B against a checksum of 0, so the frame is
        // dropped and 300 W holds.
        assertEquals(300, AppContext.power, 0);
        assertEquals("01", AppContext.qxType);
    }
    @Test
    public void scanListsNamedAndCodedDevicesAndReturnsTheChosenOne() {
        Ble.advertise("C0:11:22:33:44:55", "HRM-Pro");
        // The second device advertises no name, only raw bytes, and the third has neither.
        Ble.advertise("C0:11:22:33:44:88", null, 0x4D, 0x54, 0x54, 0x11, 0x12, 0x01);
        Ble.advertise("C0:11:22:33:44:99", null);
        hub.findViewById(R.id.ab_relativelayout_speed).performClick();
        DeviceListActivity list = Ble.open(hub);

        ListView rows = (ListView) list.findViewById(R.id.listView1);
        // There are two rows because the nameless device with no bytes is left out.
        assertEquals(2, rows.getCount());
        View row = Ble.row(list, "HRM-Pro");
        assertEquals("C0:11:22:33:44:55", ((TextView) row.findViewById(R.id.tv_deviceAddr)).getText().toString());
        // The serial column is the last two address octets without the colon, so ...44:55 gives
        // "4455".
        assertEquals("4455", ((TextView) row.findViewById(R.id.serial)).getText().toString());
        // The list shows the coded device under the name "MTT_S".
        row = Ble.row(list, "MTT_S");
        assertEquals("4488", ((TextView) row.findViewById(R.id.serial)).getText().toString());

        // Tapping the row's click view hands the choice back and finishes the list.
        row.findViewById(R.id.adli_textview_click).performClick();
        assertTrue(list.isFinishing());
        Intent chosen = shadowOf(list).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertEquals("MTT_S", chosen.getStringExtra(BlueToothActivity.EXTRAS_DEVICE_NAME));
        assertEquals("C0:11:22:33:44:88", chosen.getStringExtra(BlueToothActivity.EXTRAS_DEVICE_ADDRESS));
        // The coded device comes back with type 1. The default of 0 makes a missing extra fail the
        // check.
        assertEquals(1, chosen.getIntExtra(BlueToothActivity.EXTRAS_DEVICE_TYPE, 0));
        // Choosing a device leaves no LE scan running.
        assertTrue(shadowOf(Ble.adapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
    }

    @Test
    public void listAsksToTurnBluetoothOnAndScansOnceItIsOn() {
        // With the adapter off, opening the list must ask for Bluetooth instead of scanning.
        shadowOf(Ble.adapter()).setEnabled(false);
        hub.findViewById(R.id.ab_relativelayout_heart).performClick();
        DeviceListActivity list = Ble.open(hub);
        Intent enable = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());

        shadowOf(Ble.adapter()).setEnabled(true);
        Ble.advertise("C0:11:22:33:44:55", "HRM-Pro");
        // The enable result is delivered only after the adapter is on and the belt is advertising,
        // so the scan that the list then starts can see the belt.
        shadowOf(list).receiveResult(enable, Activity.RESULT_OK, null);
        Ble.idle();
        // Ble.row looks up the belt's row in the list after that scan.
        Ble.row(list, "HRM-Pro");
    }

    @Test
    public void emptyScanEndsInOnePromptFromTheListStillOpen() {
        // a list left with the back key before its scan ends shows no prompt of its own
        hub.findViewById(R.id.ab_relativelayout_cadence).performClick();
        // This list is built by hand rather than through Ble.open so the test holds its controller
        // and can destroy it.
        ActivityController<DeviceListActivity> left = Robolectric.buildActivity(DeviceListActivity.class,
                shadowOf(hub).getNextStartedActivity()).setup();
        left.get().onBackPressed();
        left.pause().stop().destroy();
        hub.findViewById(R.id.ab_relativelayout_cadence).performClick();
        DeviceListActivity list = Ble.open(hub);
        // The second list is reported as the top activity of the running task, which is read from
        // ActivityManager.
        ActivityManager.RunningTaskInfo front = new ActivityManager.RunningTaskInfo();
        front.topActivity = list.getComponentName();
        shadowOf((ActivityManager) list.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(front));

        // Ble.pass(50) lets the scan run out with nothing advertising.
        Ble.pass(50);
        // ProgressDialog extends the framework AlertDialog, so it is filtered out. Exactly one
        // prompt means the list that was left raised none.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof android.app.AlertDialog
                && !(d instanceof ProgressDialog)).count());
        android.app.AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // The prompt's message is the settings string.
        assertEquals(list.getString(R.string.settings), shadowOf(prompt).getMessage().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ble.idle();
        assertTrue(list.isFinishing());
        // Confirming closes the list with RESULT_CANCELED because no device was chosen.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(list).getResultCode());
    }
}
