/*
 * Declares the BLE client's operations and the listener types through which results arrive later.
 * BleClient implements it.
 */
package io.dcloud.cigarette.ble;

import java.util.List;

/** 蓝牙LE客户端 */
public interface IBleClient {

    /** 依次对应BluetoothAdapter.STATE_OFF到STATE_TURNING_OFF */
    enum eBleSwitchEvent {off, turningOn, on, turningOff}

    /**
     * Sent to OnEventListener for connection changes and for each write's outcome.
     */
    enum eBleEvent {connecting, connected, disconnecting, disconnected, writeSuccess, writeError}

    /**
     * Returned by getConnectState; BleClient's sendData works only in connected.
     */
    enum eConnectState {disconnected, connecting, connected, disconnecting}

    interface OnSwitchListener {
        void onSwitch(eBleSwitchEvent event);
    }

    interface OnEventListener {
        void onEvent(eBleEvent event);
    }

    interface OnRecvCallback {
        void onRecv(byte[] data);
    }

    /**
     * In BleClient, onScan receives the whole list so far each time a new device appears, and
     * onEnd fires once when that scan stops.
     */
    interface OnScanListener {
        void onScan(List<BleDevice> datas);

        void onEnd();
    }

    void setBleConfig(BleConfig config);
    void setBleSwitchListener(OnSwitchListener listener);
    void setBleEventListener(OnEventListener listener);
    void setBleRecvCallback(OnRecvCallback callback);
    boolean isSupportBle();
    boolean isOpenBle();
    void openBle();
    boolean scanDevice(OnScanListener listener);
    void stopScanDevice();
    eConnectState getConnectState();
    boolean connectDevice(String mac);
    void disconnectDevice();
    void close();
    boolean sendData(byte[] data);
}
