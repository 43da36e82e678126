/*
 * Checks the plug-in's answers through BlePluginExample's Host and Device: errors while Bluetooth
 * is off or the MAC is bad, scan filtering and ending, writes and notifications, connect and
 * disconnect events, close, web resource unpacking and the toast. Each test gets a fresh
 * application, Device and BleClient singleton, and callbacks turns the recorded scripts for one
 * callback id into comparable text. connect brings a link up and clears the scripts so that later
 * assertions see only newer ones.
 */
package io.dcloud.plugin;

import static io.dcloud.plugin.BlePluginExample.Device.MAC;
import static io.dcloud.plugin.BlePluginExample.Device.NAME;
import static io.dcloud.plugin.BlePluginExample.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Intent;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.ecsc.client.R;

import io.dcloud.cigarette.ble.BleClient;
import io.dcloud.cigarette.utils.ToastUtil;
import io.dcloud.cigarette.utils.WebResUpdate;
import io.dcloud.plugin.BlePluginExample.Device;

import java.io.File;
import java.lang.reflect.Field;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BlePluginTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Device device = new Device(app);
    private final File zip = new File(app.getCacheDir(), "www.zip");
    private final File webDir = new File(app.getFilesDir(), "www");
    private final File to = new File(app.getFilesDir(), "to");
    private BlePluginExample.Host host;

    @Before
    public void setUp() throws Exception {
        // static fields outlive each test's application
        Field singleton = BleClient.class.getDeclaredField("sSingleton");
        singleton.setAccessible(true);
        // The next getSingleton therefore builds a new client on this test's application.
        singleton.set(null, null);
        host = new BlePluginExample.Host(app);
        // This archive has an explicit directory entry, www/, and one empty file.
        BlePluginExample.zip(zip, "www/", "www/js/app.js");
        webDir.mkdirs();
        // old.html shows whether an update deleted or kept the earlier contents of webDir.
        new File(webDir, "old.html").createNewFile();
    }

    /** Callbacks to id as "status, message, keep);" with ' for ". */
    private String callbacks(String id) {
        StringBuilder found = new StringBuilder();
        for (String js : host.scripts) {
            if (js.startsWith("callback(\"" + id + "\", ")) {
                // 13 is the length of `callback("` plus `", `; for id "c", `callback("c", 2,
                // {...}, false);` becomes `2, {...}, false);`.
                found.append(js.substring(id.length() + 13).replace('"', '\''));
            }
        }
        return found.toString();
    }

    private String connect() throws Exception {
        host.call("openBle");
        // Scan time 0 with the device's real service and characteristic UUIDs, so that discovery
        // succeeds.
        host.call("setBleConfig", 0, "", Device.SERVICE, Device.WRITE, Device.NOTIFY);
        host.call("setBleEventListener", "e");
        host.call("connectDevice", "c", MAC);
        // Runs the posted connection, so discovery and the connected report happen before the
        // callbacks are read.
        idle(0);
        String callbacks = callbacks("c") + callbacks("e");
        host.scripts.clear();
        return callbacks;
    }

    @Test
    public void openBleTurnsBluetoothOnAndActionsAnswerErrorWhileOffOrOnABadMac() throws Exception {
        assertEquals("true", host.call("isSupportBle"));
        assertEquals("false", host.call("isOpenBle"));
        host.call("scanDevice", "s");
        host.call("connectDevice", "c", MAC);
        host.call("setBleSwitchListener", "o");
        assertEquals("true", host.call("openBle"));
        assertEquals("true", host.call("isOpenBle"));
        device.broadcastState();
        // Only five pairs, so checkBluetoothAddress rejects it.
        host.call("connectDevice", "c", "00:11:22:33:44");
        host.call("connectDevice", "c", MAC); // no service set: the link closes
        idle(0);
        // Discovery failed, so the client disconnected and the callback closed the link.
        assertTrue(shadowOf(device.gatt).isClosed());
        host.call("sendData", "w", new JSONArray("[1]"));
        String error = "2, {'result':'error'}, false);";
        // Every error answer has keep false, so the page drops that callback afterwards.
        assertEquals(error + error + error + error, callbacks("s") + callbacks("c") + callbacks("w"));
        // The switch listener got on once from broadcastState and keeps its callback.
        assertEquals("1, {'switch':'on'}, true);", callbacks("o"));
    }

    @Test
    public void scanKeepsDevicesUnderTheConfiguredNameOnceAndEndsAfterScanTimeOrWhenStopped() throws Exception {
        device.advertise("AA:BB:CC:DD:EE:FF", "OTHER");
        // Only this advertiser matches the configured name.
        device.advertise(MAC, NAME);
        host.call("openBle");
        assertEquals("true", host.call("setBleConfig", 1000, NAME));
        host.call("scanDevice", "s");
        // At 999 ms the device is listed once and the scan hasn't ended yet; the next 1 ms reaches
        // the 1000 ms timeout.
        idle(999);
        String devices = "1, {'result':'devices','list':[{'mac':'" + MAC + "','name':'" + NAME + "'}]}, true);";
        assertEquals(devices, callbacks("s"));
        idle(1);
        String end = "1, {'result':'end'}, false);";
        assertEquals(devices + end, callbacks("s"));
        host.call("scanDevice", "s");
        assertEquals("true", host.call("stopScanDevice"));
        // stopScanDevice already sent end and cancelled the timeout, so idling adds no second end;
        // the device is listed again because each scan clears the list.
        idle(1000);
        assertEquals(devices + end + devices + end, callbacks("s"));
    }

    @Test
    public void sendDataAnswersByTheWriteAndNotificationsComeAsHexText() throws Exception {
        host.call("setBleRecvCallback", "r");
        connect();
        host.call("sendData", "w", new JSONArray("[1, 2, 255]"));
        // 255 in the JSON array arrives as the byte 0xFF.
        assertArrayEquals(new byte[]{1, 2, (byte) 0xFF}, shadowOf(device.gatt).getLatestWrittenBytes());
        device.reply();
        // Each received byte comes as 0x-prefixed hex followed by a comma.
        assertEquals("1, {'recv':'0x01,0xAB,'}, true);", callbacks("r"));
        BluetoothGattCallback client = shadowOf(device.gatt).getGattCallback();
        // Wraps the client's callback so that the next write reports GATT_FAILURE.
        shadowOf(device.gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
                client.onCharacteristicWrite(gatt, c, BluetoothGatt.GATT_FAILURE);
            }
        });
        host.call("sendData", "w", new JSONArray("[1]"));
        // The first write answers success and the forced one answers fail, both with keep false.
        assertEquals("1, {'result':'success'}, false);2, {'result':'fail'}, false);", callbacks("w"));
    }

    @Test
    public void connectDeviceReportsConnectingConnectedThenDisconnectingDisconnected() throws Exception {
        assertEquals("1, {'result':'event','connect':'connecting'}, true);1, {'result':'event','connect':'connected'}, true);"
                + "1, {'ble':'connecting'}, true);1, {'ble':'connected'}, true);", connect());
        assertEquals("\"connected\"", host.call("getConnectState"));
        // The client's last write was the notification descriptor.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(device.gatt).getLatestWrittenBytes());
        assertEquals("true", host.call("disconnectDevice"));
        // Disconnected ends the connect callback with keep false.
        assertEquals("1, {'result':'event','connect':'disconnecting'}, true);1, {'result':'event','connect':'disconnected'}, false);",
                callbacks("c"));
        assertTrue(shadowOf(device.gatt).isClosed());
    }

    @Test
    public void closeEndsScanAndConnection() throws Exception {
        connect();
        host.call("scanDevice", "s");
        // close returns "true" and ends the running scan with end.
        assertEquals("true", host.call("close"));
        assertTrue(callbacks("s").endsWith("1, {'result':'end'}, false);"));
        assertTrue(shadowOf(device.gatt).isClosed());
    }

    private Intent unzip(String cleanup) {
        // from is the archive, to is the unpack target, and cleanup decides whether old files and
        // the archive are removed.
        return new Intent("unzip").putExtra("from", zip.getPath()).putExtra("to", to.getPath()).putExtra("cleanup", cleanup);
    }

    @Test
    public void updateWebResDeletesTheOldWebDirUnpacksIntoItAndDeletesTheZip() throws Exception {
        Intent intent = unzip("true");
        assertTrue(WebResUpdate.needCheckUpdate(intent));
        WebResUpdate.updateWebRes(app, intent, webDir.getPath());
        // The old contents are gone, and webDir now holds only what the archive unpacked.
        assertArrayEquals(new String[]{"www"}, webDir.list());
        assertTrue(new File(webDir, "www/js/app.js").exists());
        // Both the archive and the to folder are removed afterwards.
        assertTrue(!zip.exists() && !to.exists());
        assertEquals("Unzip: 解压成功 - " + webDir, ShadowToast.getTextOfLatestToast());
        WebResUpdate.updateWebRes(app, intent, webDir.getPath()); // zip gone: webDir stays
        assertTrue(new File(webDir, "www/js/app.js").exists());
    }

    @Test
    public void updateWebResWithoutCleanupOrWebDirKeepsOldFilesAndUnpacksIntoTo() throws Exception {
        // With cleanup false and no web directory, the archive unpacks into to.
        WebResUpdate.updateWebRes(app, unzip("false"), null);
        assertTrue(new File(webDir, "old.html").exists() && new File(to, "www/js/app.js").exists() && zip.exists());
    }

    @Test
    public void showToastShowsAStringCentredInTheHud() {
        // The string resource is shown through ToastUtil's own view, centred vertically, for the
        // short duration.
        ToastUtil.showToast(app, android.R.string.ok);
        Toast toast = ShadowToast.getLatestToast();
        assertEquals(app.getText(android.R.string.ok), ((TextView) toast.getView().findViewById(R.id.message)).getText());
        assertEquals(Gravity.CENTER_VERTICAL, toast.getGravity());
        assertEquals(Toast.LENGTH_SHORT, toast.getDuration());
    }
}
