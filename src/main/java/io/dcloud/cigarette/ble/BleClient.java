/*
 * Wraps the platform's Bluetooth LE API behind IBleClient as one app-wide instance and reports
 * every result through listeners the caller sets. scanDevice starts a scan; each result is
 * filtered by the configured broadcast name and kept once per MAC in mDevices, and either the
 * scanTime timeout on the main looper or stopScanDevice ends the scan with onEnd. connectDevice
 * opens a GATT link, and the GATT callback then discovers services, finds the write and notify
 * characteristics named in mConfig and enables notifications before it reports connected. sendData
 * works only after that point. Adapter on/off broadcasts go to the switch listener, and notified
 * values go to the receive callback.
 */
package io.dcloud.cigarette.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** 基于Android蓝牙LE接口的客户端，全应用一个实例 */
public class BleClient implements IBleClient {
    /**
     * The standard Client Characteristic Configuration descriptor: writing
     * ENABLE_NOTIFICATION_VALUE to it asks the peripheral to send notifications.
     */
    private static final UUID CLIENT_CONFIG_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Created lazily by getSingleton and reused afterwards; BlePluginTest resets it by reflection
     * so that each test gets a fresh client.
     */
    private static BleClient sSingleton;

    private final Context mContext;
    private final BluetoothAdapter mAdapter;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by MAC so a device is added once per scan; LinkedHashMap keeps first-seen order in the
     * lists given to onScan; cleared at each scanDevice.
     */
    private final Map<String, BleDevice> mDevices = new LinkedHashMap<>();
    /**
     * Held as one Runnable so that removeCallbacks can cancel exactly the instance that
     * postDelayed queued.
     */
    private final Runnable mScanTimeout = this::stopScanDevice;
    private BleConfig mConfig = new BleConfig();
    private OnSwitchListener mSwitchListener;
    private OnEventListener mEventListener;
    private OnRecvCallback mRecvCallback;
    private OnScanListener mScanListener;
    /**
     * The current link; set by connectDevice and cleared by close or by the disconnect callback
     * for this same object.
     */
    private BluetoothGatt mGatt;
    private BluetoothGattCharacteristic mWriteCharacteristic;
    private eConnectState mConnectState = eConnectState.disconnected;

    /**
     * Synchronized so that two threads can't build two clients, each with its own receiver; the
     * application context keeps the instance from holding on to an Activity.
     */
    public static synchronized BleClient getSingleton(Context context) {
        if (sSingleton == null) {
            sSingleton = new BleClient(context.getApplicationContext());
        }
        return sSingleton;
    }

    private BleClient(Context context) {
        mContext = context;
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // Null when the device has no Bluetooth service; the isSupportBle, isOpenBle and openBle
        // methods check for this.
        mAdapter = manager == null ? null : manager.getAdapter();
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                // Maps STATE_OFF..STATE_TURNING_OFF (10..13) to 0..3, the order of
                // eBleSwitchEvent; for example STATE_ON (12) gives 2, which is on.
                int index = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0) - BluetoothAdapter.STATE_OFF;
                if (mSwitchListener != null) {
                    mSwitchListener.onSwitch(eBleSwitchEvent.values()[index]);
                }
            }
        }, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            String name = mConfig.broadcastName;
            // Drops results when no scan is running (listener cleared), when a broadcastName is
            // set and the device's name differs, or when the MAC is already listed; a null name
            // lets every device through.
            if (mScanListener == null || (name != null && !name.equals(device.getName()))
                    || mDevices.containsKey(device.getAddress())) {
                return;
            }
            mDevices.put(device.getAddress(), new BleDevice(device.getName(), device.getAddress()));
            // Passes a copy of every device seen so far, so the listener sees the full list each
            // time a new device appears.
            mScanListener.onScan(new ArrayList<>(mDevices.values()));
        }
    };

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // The state stays connecting here; connected comes only after onServicesDiscovered
                // finds the characteristics.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Closes the link on any disconnect, including one started by disconnectDevice or
                // by failed discovery; the identity check keeps a callback from an older link from
                // clearing a newer mGatt.
                gatt.close();
                if (gatt == mGatt) {
                    mGatt = null;
                }
                setConnectState(eConnectState.disconnected, eBleEvent.disconnected);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(toUUID(mConfig.serverUUID));
            mWriteCharacteristic = service == null ? null : service.getCharacteristic(toUUID(mConfig.writeCharacteristicUUID));
            BluetoothGattCharacteristic notify = service == null ? null : service.getCharacteristic(toUUID(mConfig.notifyCharacteristicUUID));
            // On failure the link is dropped, and the disconnect callback then reports
            // disconnected, so the listener sees connecting followed by disconnected, with no
            // connected between them.
            if (status != BluetoothGatt.GATT_SUCCESS || mWriteCharacteristic == null || notify == null) {
                gatt.disconnect();
                return;
            }
            // This only enables local delivery; the descriptor write below is what asks the
            // peripheral to notify.
            gatt.setCharacteristicNotification(notify, true);
            BluetoothGattDescriptor descriptor = notify.getDescriptor(CLIENT_CONFIG_DESCRIPTOR);
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            }
            // Connected is reported as soon as the descriptor write is queued, without waiting for
            // it to finish.
            setConnectState(eConnectState.connected, eBleEvent.connected);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Each finished write becomes an event; sendData's boolean only tells whether the
            // write was started.
            sendEvent(status == BluetoothGatt.GATT_SUCCESS ? eBleEvent.writeSuccess : eBleEvent.writeError);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (mRecvCallback != null) {
                mRecvCallback.onRecv(characteristic.getValue());
            }
        }
    };

    private static UUID toUUID(String uuid) {
        // Null stays null, and a malformed string throws IllegalArgumentException from
        // UUID.fromString.
        return uuid == null ? null : UUID.fromString(uuid);
    }

    private void sendEvent(eBleEvent event) {
        if (mEventListener != null) {
            mEventListener.onEvent(event);
        }
    }

    private void setConnectState(eConnectState state, eBleEvent event) {
        // The state is stored before the listener runs, so getConnectState inside the listener
        // already returns the new value.
        mConnectState = state;
        sendEvent(event);
    }

    @Override
    public void setBleConfig(BleConfig config) {
        // Replaces the whole config; scanDevice reads it when a scan starts, and the GATT callback
        // reads it at service discovery.
        mConfig = config;
    }

    @Override
    public void setBleSwitchListener(OnSwitchListener listener) {
        mSwitchListener = listener;
    }

    @Override
    public void setBleEventListener(OnEventListener listener) {
        mEventListener = listener;
    }

    @Override
    public void setBleRecvCallback(OnRecvCallback callback) {
        mRecvCallback = callback;
    }

    @Override
    public boolean isSupportBle() {
        return mAdapter != null && mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    @Override
    public boolean isOpenBle() {
        return mAdapter != null && mAdapter.isEnabled();
    }

    @Override
    public void openBle() {
        if (mAdapter != null) {
            // Only asks for the adapter to turn on; the change arrives later through the
            // ACTION_STATE_CHANGED receiver.
            mAdapter.enable();
        }
    }

    @Override
    public boolean scanDevice(OnScanListener listener) {
        // The scanner is null while Bluetooth is off, so the method returns false and the listener
        // is never stored.
        BluetoothLeScanner scanner = isOpenBle() ? mAdapter.getBluetoothLeScanner() : null;
        if (scanner == null) {
            return false;
        }
        // Ends a running scan first, which calls its onEnd and cancels its timeout, so only one
        // timeout is ever pending.
        stopScanDevice();
        mDevices.clear();
        mScanListener = listener;
        scanner.startScan(mScanCallback);
        // For example, with a scanTime of 3000, stopScanDevice runs 3000 ms later on the main
        // looper.
        mHandler.postDelayed(mScanTimeout, mConfig.scanTime);
        return true;
    }

    @Override
    public void stopScanDevice() {
        mHandler.removeCallbacks(mScanTimeout);
        // A non-null mScanListener is what marks a running scan, so a second call does nothing and
        // onEnd fires once per scan.
        OnScanListener listener = mScanListener;
        if (listener == null) {
            return;
        }
        // Cleared before stopping so that late results are dropped by the check in onScanResult.
        mScanListener = null;
        BluetoothLeScanner scanner = mAdapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(mScanCallback);
        }
        listener.onEnd();
    }

    @Override
    public eConnectState getConnectState() {
        return mConnectState;
    }

    @Override
    public boolean connectDevice(String mac) {
        // checkBluetoothAddress needs six upper-case hex pairs; "00:11:22:33:44" fails it.
        if (!isOpenBle() || !BluetoothAdapter.checkBluetoothAddress(mac)) {
            return false;
        }
        // Reported before connectGatt so that connecting always comes before the link's own state
        // callbacks.
        setConnectState(eConnectState.connecting, eBleEvent.connecting);
        mGatt = mAdapter.getRemoteDevice(mac).connectGatt(mContext, false, mGattCallback);
        return true;
    }

    @Override
    public void disconnectDevice() {
        if (mGatt == null) {
            return;
        }
        setConnectState(eConnectState.disconnecting, eBleEvent.disconnecting);
        // Disconnected state and event follow later from onConnectionStateChange.
        mGatt.disconnect();
    }

    @Override
    public void close() {
        stopScanDevice();
        // mGatt is cleared before disconnect and close; this method sends no disconnected event
        // itself and sets the state directly.
        BluetoothGatt gatt = mGatt;
        mGatt = null;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
        mConnectState = eConnectState.disconnected;
    }

    @Override
    public boolean sendData(byte[] data) {
        // In the connected state, mGatt and mWriteCharacteristic were both found non-null during
        // discovery; the outcome of the write comes later as writeSuccess or writeError.
        if (mConnectState != eConnectState.connected) {
            return false;
        }
        mWriteCharacteristic.setValue(data);
        return mGatt.writeCharacteristic(mWriteCharacteristic);
    }
}
