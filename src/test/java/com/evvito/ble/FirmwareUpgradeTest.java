/*
 * Robolectric tests of the trainer firmware (OAD) upgrade. setUp logs in, waits for the server's
 * firmware info, opens settings and then the upgrade screen, and advertises a heart-rate strap and
 * the trainer T1003. OadTrainer replaces the app's GATT callback on the trainer's connection and
 * passes each event on to the app's own callback. It also plays the trainer's side: it answers
 * image queries with a header and records the identify write and each block written in order. The
 * tests check the screen's labels, the downloaded image against backend.uploads, the bytes burned
 * and the version saved in the oadversion preferences.
 */
package com.evvito.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.widget.TextView;

import com.evvito.DeviceListActivity;
import com.evvito.OADUpGradeActivity;
import com.evvito.R;
import com.evvito.SetUpActivity;
import com.evvito.TestSupport;
import com.evvito.context.AppContext;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** Job 12: trainer firmware upgrade, from the home screen through settings. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpgradeTest {
    /**
     * The same address is advertised as T1003, looked up after the choice and reported as
     * connected by OadTrainer.
     */
    private static final String TRAINER = "C0:11:22:33:55:77";
    private Backend backend;
    private OADUpGradeActivity upgrade;

    /** A trainer's TI OAD side: answers the image query (00 01 on ffc1) with its image header from the second query on (the first comes while it starts), records identify and blocks. */
    static class OadTrainer extends BluetoothGattCallback {
        /**
         * The app's callback, taken before this object replaces it, so that every event can still
         * reach the app.
         */
        final BluetoothGattCallback app;
        /**
         * Being notifiable, the characteristic gets a 2902 descriptor from Ble.characteristic,
         * which the app can write to enable notifications.
         */
        final BluetoothGattCharacteristic identify = Ble.characteristic("f000ffc1-0451-4000-b000-000000000000",
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | Ble.NOTIFY);
        final BluetoothGattCharacteristic block = Ble.characteristic("f000ffc2-0451-4000-b000-000000000000",
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        final byte[] header;
        /**
         * The last identify write that is not a two-byte query. It stays null until the app sends
         * one.
         */
        byte[] identified;
        /**
         * The 16-byte payloads of the accepted blocks, appended in order.
         */
        final ByteArrayOutputStream burned = new ByteArrayOutputStream();
        /**
         * The number of blocks accepted so far, which is also the index expected next.
         */
        int blocks;
        int queries;

        /** Running the given version, its image uid bytes all uid ("A" for bank A). */
        OadTrainer(BluetoothGatt gatt, int version, int uid) {
            // The version is shifted left by one bit, so 10 becomes 20. The test still expects the
            // screen to show 10.
            int ver = version << 1;
            // Bytes 2-3 (0, 4) read little-endian give 1024 words, which is 4096 bytes. The last
            // four bytes repeat uid.
            header = new byte[]{(byte) ver, 0, 0, 4, (byte) uid, (byte) uid, (byte) uid, (byte) uid};
            // The callback must be read before setGattCallback, or the app's handler would be
            // lost. notifyConnection then runs the connection and service discovery through this
            // object.
            app = shadowOf(gatt).getGattCallback();
            shadowOf(gatt).setGattCallback(this);
            shadowOf(gatt).addDiscoverableService(Ble.service("f000ffc0-0451-4000-b000-000000000000", identify, block));
            shadowOf(gatt).notifyConnection(TRAINER);
            Ble.idle();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            // The value is copied before the app's handler runs, because that handler may set new
            // bytes on the same characteristic, and the answer below also calls setValue on
            // identify.
            byte[] value = c.getValue().clone();
            app.onCharacteristicWrite(gatt, c, status);
            if (c == identify && value.length == 2) {
                if (++queries > 1) {
                    identify.setValue(header);
                    app.onCharacteristicChanged(gatt, identify);
                }
            } else if (c == identify) {
                identified = value;
            } else if ((value[0] & 0xFF | (value[1] & 0xFF) << 8) == blocks) {
                blocks++;
                burned.write(value, 2, 16);
            }
        }

        /**
         * After the callback is replaced, the shadow delivers every event here. Without these
         * forwarders the app would never learn of the connection, the discovered services or the
         * descriptor writes.
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(gatt, descriptor, status);
        }
    }

    /**
     * The firmware info must have arrived before settings opens. The two devices are advertised
     * only after the upgrade screen is up, and a device found during the scan is listed at once.
     */
    @Before
    public void setUp() {
        backend = Ble.start();
        Activity home = TestSupport.startHome("13800000001", "123456").get();
        TestSupport.waitUntil(() -> AppContext.getFirewareBean() != null);
        home.findViewById(R.id.as_setup).performClick();
        SetUpActivity settings = Robolectric.buildActivity(SetUpActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        settings.findViewById(R.id.ae_oad).performClick();
        upgrade = Robolectric.buildActivity(OADUpGradeActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        Ble.idle();
        Ble.advertise("C0:11:22:33:44:55", "HRM-Pro");
        Ble.advertise(TRAINER, "T1003");
    }

    @After
    public void tearDown() {
        // Stops the backend that Ble.start began, so the next test starts a fresh one.
        backend.stop();
    }

    private TextView view(int id) {
        return (TextView) upgrade.findViewById(id);
    }

    /**
     * Each choice opens a new connection, so the latest GATT is the one OadTrainer must take over.
     */
    private OadTrainer chooseTrainer(int version, int uid) {
        view(R.id.ao_textview_burning_qi).performClick();
        Ble.choose(upgrade, "T1003");
        List<BluetoothGatt> gatts = shadowOf(Ble.adapter().getRemoteDevice(TRAINER)).getBluetoothGatts();
        return new OadTrainer(gatts.get(gatts.size() - 1), version, uid);
    }

    /**
     * The strap offers no OAD service and is refused with a toast. The trainer, which runs version
     * 10 from bank A, is then offered the image for the other bank.
     */
    @Test
    public void trainerGetsTheOtherBanksImageBurnedBlockByBlock() {
        view(R.id.ao_textview_burning_qi).performClick();
        Ble.choose(upgrade, "HRM-Pro");
        assertEquals("此设备不支持固件升级", ShadowToast.getTextOfLatestToast());

        OadTrainer trainer = chooseTrainer(10, 'A');
        // the unanswered query is sent again a second later, not at once
        assertEquals(1, trainer.queries);
        Ble.pass(1);
        assertEquals(2, trainer.queries);
        assertEquals("T1003\n固件:A版本号:10", view(R.id.ao_textview_burning_qi).getText().toString());
        assertTrue(view(R.id.ao_textview_firmware).isEnabled());

        view(R.id.ao_textview_firmware).performClick();
        TestSupport.waitUntil(() -> "下载成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("固件:B版本号12", view(R.id.ao_textview_firmware).getText().toString());

        view(R.id.ao_textview_burning).performClick();
        // The burn runs on another thread, so this waits up to 30 real seconds while idling the
        // main looper.
        Ble.waitFor(30, () -> "升级成功".equals(view(R.id.ao_textview_burning).getText().toString()));
        byte[] image = backend.uploads.get("firmware_B.bin");
        // identify: header bytes 4-11 (ver, len in words, uid); then len / 4 blocks of 16 bytes
        assertArrayEquals(java.util.Arrays.copyOfRange(image, 4, 12), java.util.Arrays.copyOf(trainer.identified, 8));
        // 1024 words at four words per 16-byte block gives 256 blocks, which is 4096 bytes.
        assertEquals(4096 / 4 / 4, trainer.blocks);
        assertArrayEquals(image, trainer.burned.toByteArray());
        // After the burn, the image's version 12 is saved for the trainer's name.
        assertEquals("12", upgrade.getSharedPreferences("oadversion", Context.MODE_PRIVATE).getString("T1003", null));
    }

    /**
     * Version 12 in bank B matches the server's image, so the download is disabled.
     */
    @Test
    public void upToDateTrainerIsNotOfferedADownloadAndListedAsLatest() {
        // a second trainer whose version 11 was read on an earlier visit
        upgrade.getSharedPreferences("oadversion", Context.MODE_PRIVATE).edit().putString("T2003", "11").commit();
        Ble.advertise("C0:11:22:33:44:88", "T2003");
        // an image whose uid bytes are left unset (FF) is taken as bank B
        chooseTrainer(12, 0xFF);
        Ble.pass(1);
        assertEquals("T1003\n固件:B版本号:12", view(R.id.ao_textview_burning_qi).getText().toString());
        assertEquals("当前已是最新版本，不用升级", view(R.id.ao_textview_firmware).getText().toString());
        assertFalse(view(R.id.ao_textview_firmware).isEnabled());

        // The list shows each device's version state: T1003, just read at 12, shows the up-to-date
        // text, T2003, saved at 11, shows the text asking for an upgrade, and the strap, with
        // nothing saved, shows the text for checking the version.
        view(R.id.ao_textview_reset).performClick();
        DeviceListActivity list = Ble.open(upgrade);
        assertEquals("当前已是最新版本", text(list, "T1003"));
        assertEquals("请先升级", text(list, "T2003"));
        assertEquals("检测版本", text(list, "HRM-Pro"));
    }

    /**
     * Reads the version column of the named row. If the name is not listed, Ble.row fails the
     * test.
     */
    private static String text(DeviceListActivity list, String name) {
        return ((TextView) Ble.row(list, name).findViewById(R.id.adli_textview_oadversion)).getText().toString();
    }
}
