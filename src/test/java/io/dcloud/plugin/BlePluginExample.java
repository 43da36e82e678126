/*
 * Drives the BLE plug-in end to end under Robolectric, the way the HTML5+ runtime would. Host
 * reads the feature's class from the app's properties asset, creates it, and calls its actions by
 * reflection with a JSONArray of arguments, recording every callback script. Device sets up
 * shadowed Bluetooth: the LE feature, an adapter left off at first, a scan result, and a GATT
 * service with write and notify characteristics that a connection can discover. run then goes
 * through the actions in the order a page would use them, then unpacks web resources and shows a
 * toast; the main looper only moves forward through idle.
 */
package io.dcloud.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.ecsc.client.R;

import io.dcloud.cigarette.utils.ToastUtil;
import io.dcloud.cigarette.utils.WebResUpdate;
import io.dcloud.common.DHInterface.AbsMgr;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.xpath.XPathFactory;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.xml.sax.InputSource;

/** The start: calls each action of BlePlugin as the HTML5+ runtime would, then updates web resources and shows a toast. */
@RunWith(RobolectricTestRunner.class)
public class BlePluginExample {

    /** The runtime's part: loads feature BlePlugin as dcloud_properties.xml names it and calls its actions. */
    public static class Host implements IWebview {
        /**
         * Each evalJS script in order; BlePluginTest filters them by callback id.
         */
        public final List<String> scripts = new ArrayList<>();
        private final StandardFeature feature;

        public Host(Context app) throws Exception {
            // Reads the value attribute of the feature named BlePlugin, which must be a class name
            // that Class.forName can load.
            String className = XPathFactory.newInstance().newXPath().evaluate("//feature[@name='BlePlugin']/@value",
                    new InputSource(app.getAssets().open("data/dcloud_properties.xml")));
            // The class needs a public no-argument constructor and must extend StandardFeature, or
            // this line throws.
            feature = (StandardFeature) Class.forName(className).getDeclaredConstructor().newInstance();
            feature.init(new AbsMgr(app), "BlePlugin");
        }

        @Override
        public void evalJS(String js) {
            System.out.println("  callback: " + js);
            scripts.add(js);
        }

        public Object call(String action, Object... args) throws Exception {
            System.out.println(action + " " + new JSONArray(args));
            // Finds a public method named action that takes (IWebview, JSONArray);
            // call("setBleConfig", 3000, NAME, ...) passes [3000,"CIG-BLE",...]. An exception in
            // the action comes wrapped in InvocationTargetException.
            Object answer = feature.getClass().getMethod(action, IWebview.class, JSONArray.class).invoke(feature, this, new JSONArray(args));
            System.out.println("  returns: " + answer);
            return answer;
        }
    }

    /** Stands in for the Bluetooth LE device, on a phone whose Bluetooth is off at first, through Robolectric's shadows. */
    public static class Device {
        /**
         * An upper-case MAC, so that it passes BluetoothAdapter.checkBluetoothAddress.
         */
        public static final String NAME = "CIG-BLE", MAC = "00:11:22:33:44:55";
        public static final String SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";
        public static final String WRITE = "0000fff2-0000-1000-8000-00805f9b34fb";
        public static final String NOTIFY = "0000fff1-0000-1000-8000-00805f9b34fb";
        public final BluetoothAdapter adapter;
        /**
         * Null until a client connects; the interceptor sets it.
         */
        public BluetoothGatt gatt;
        public final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(UUID.fromString(NOTIFY),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);

        public Device(Context context) {
            // Makes isSupportBle true.
            shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
            adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            BluetoothGattService service = new BluetoothGattService(UUID.fromString(SERVICE), 0);
            service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(WRITE),
                    BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
            // BleClient looks for this descriptor and writes ENABLE_NOTIFICATION_VALUE to it.
            notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
            service.addCharacteristic(notify);
            // connectGatt finds the service, then connects
            shadowOf(advertise(MAC, NAME)).setGattConnectionInterceptor(connection -> {
                gatt = connection;
                shadowOf(gatt).addDiscoverableService(service);
                shadowOf(gatt).allowCharacteristicNotification(notify);
                // Posted so that the connection callback runs only when the test idles the main
                // looper, after connectGatt has returned.
                new Handler(Looper.getMainLooper()).post(() -> shadowOf(connection).notifyConnection(MAC));
            });
        }

        public BluetoothDevice advertise(String mac, String name) {
            // Remembers the state, turns the adapter on to reach its LE scanner, queues the result
            // there for a later scan, and then restores the state, so a phone that was off stays
            // off.
            int state = adapter.getState();
            adapter.enable(); // the LE scanner is there only while Bluetooth is on
            BluetoothDevice device = adapter.getRemoteDevice(mac);
            shadowOf(device).setName(name);
            shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -60, System.nanoTime()));
            shadowOf(adapter).setState(state);
            return device;
        }

        public void broadcastState() {
            // Sends the adapter's current state, which BleClient's receiver turns into a switch
            // event; STATE_ON becomes on.
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                    .putExtra(BluetoothAdapter.EXTRA_STATE, adapter.getState()));
        }

        /** Notifies a reply. */
        public void reply() {
            notify.setValue(new byte[]{0x01, (byte) 0xAB});
            // Calls the client's GATT callback directly, as the peripheral's notification would.
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify, notify.getValue());
        }
    }

    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Device comes first so the LE feature and the shadows exist before the plug-in is
        // created.
        Device device = new Device(app);
        Host host = new Host(app);
        host.call("isSupportBle");
        host.call("setBleSwitchListener", "switchCb");
        host.call("openBle");
        device.broadcastState();
        // Runs the queued state broadcast, so switchCb receives the event.
        idle(0);
        host.call("isOpenBle");
        // Arguments in order: scan time in ms, broadcast name, service, write and notify UUIDs.
        host.call("setBleConfig", 3000, Device.NAME, Device.SERVICE, Device.WRITE, Device.NOTIFY);
        host.call("setBleEventListener", "eventCb");
        host.call("setBleRecvCallback", "recvCb");
        host.call("scanDevice", "scanCb");
        // Lets the 3000 ms scan timeout fire, so the scan ends with onEnd before connecting.
        idle(3000);
        host.call("connectDevice", "connectCb", Device.MAC);
        // Runs the posted connection, followed by service discovery and the connected report.
        idle(0);
        host.call("getConnectState");
        host.call("sendData", "sendCb", new JSONArray("[1, 2, 255]"));
        device.reply();
        host.call("disconnectDevice");
        host.call("close");

        File zip = zip(new File(app.getCacheDir(), "www.zip"), "www/index.html");
        File webDir = new File(app.getFilesDir(), "apps");
        // Only "from" is set, and the third argument is the web directory.
        WebResUpdate.updateWebRes(app, new Intent("unzip").putExtra("from", zip.getPath()), webDir.getPath());
        System.out.println(ShadowToast.getTextOfLatestToast() + ": " + Arrays.toString(new File(webDir, "www").list()));
        ToastUtil.showToast(app, "BLE ready");
        // ToastUtil's toast uses a custom view whose text sits in R.id.message.
        TextView text = ShadowToast.getLatestToast().getView().findViewById(R.id.message);
        System.out.println("ToastUtil: " + text.getText());
    }

    static File zip(File zip, String... entries) throws Exception {
        // Each entry is written with no data, so every file is empty; a name that ends in "/" is a
        // directory entry.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
            }
        }
        return zip;
    }

    static void idle(long millis) {
        // Advances the paused main looper's clock and runs everything due by then, delayed
        // runnables such as the scan timeout included; idle(0) runs only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
