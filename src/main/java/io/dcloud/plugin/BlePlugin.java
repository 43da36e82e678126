/*
 * Bridges JavaScript calls from the DCloud web runtime to a shared IBleClient for Bluetooth LE
 * scanning, connecting, sending and receiving. Methods that return String answer at once with a
 * JSUtil-wrapped value. The void methods answer later through JS callback IDs passed as element 0
 * of the argument array. connectDevice and sendData store one pending callback each. These are fed
 * only from the listener installed by setBleEventListener, so that listener must be registered for
 * connect and send outcomes ever to reach JS. init must run before any method, since it obtains
 * the client.
 */
package io.dcloud.plugin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;

import io.dcloud.cigarette.ble.BleClient;
import io.dcloud.cigarette.ble.BleConfig;
import io.dcloud.cigarette.ble.BleDevice;
import io.dcloud.cigarette.ble.IBleClient;
import io.dcloud.cigarette.utils.JSONObjectPack;
import io.dcloud.common.DHInterface.AbsMgr;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 本地蓝牙插件
 */
public class BlePlugin extends StandardFeature {


    /**
     * Callback ID of the current connectDevice call; a later call overwrites it, so only the
     * latest caller receives connection events.
     */
    private String mConnectCallbackID;
    private String mSendCallbackID;
    /**
     * Non-null while a connect callback is open. It is cleared on an immediate connect failure or
     * on the disconnected event.
     */
    private IWebview mConnectWebView;
    private IBleClient mBleClient;
    /**
     * WebView of the latest sendData call; it stays set after completion, so isMonitorSend is what
     * marks a pending send.
     */
    private IWebview mSendWebView;
    /**
     * True from sendData until the first writeSuccess or writeError, so exactly one result is
     * delivered per send.
     */
    private boolean isMonitorSend;

    public BlePlugin() {
        super();
    }

    @SuppressLint("MissingPermission")
    @Override
    public void init(AbsMgr absMgr, String name) {
        super.init(absMgr, name);
        // All instances share the client returned by getSingleton for the application context.
        mBleClient = BleClient.getSingleton(mApplicationContext);
        isMonitorSend = false;
    }

    @Override
    public void onStart(Context pContext, Bundle pSavedInstanceState, String[] pRuntimeArgs) {
    }

    /**
     * 配置blue参数
     *
     * @param pWebview 调用BlePlugin JS api的WebView实例
     * @param array    BleConfig类型的5个参数，见io.dcloud.cigarette.ble.BleConfig
     * @return 返回布尔型是否成功
     */
    public String setBleConfig(IWebview pWebview, JSONArray array) {
        // optInt yields 0 and optString yields "" for missing entries. The checks below treat 0 or
        // empty as "leave BleConfig's own value", e.g. [0, "", "uuid"] only sets the server UUID.
        int scanTime = array.optInt(0);
        String broadcastName = array.optString(1);
        String serverUUID = array.optString(2);
        String writeCharacteristicUUID = array.optString(3);
        String notifyCharacteristicUUID = array.optString(4);
        BleConfig config = new BleConfig();
        if (scanTime != 0) {
            config.setScanTime(scanTime);
        }
        if (!TextUtils.isEmpty(broadcastName)) {
            config.setBroadcastName(broadcastName);
        }
        if (!TextUtils.isEmpty(serverUUID)) {
            config.setServerUUID(serverUUID);
        }

        if (!TextUtils.isEmpty(writeCharacteristicUUID)) {
            config.setWriteCharacteristicUUID(writeCharacteristicUUID);
        }
        if (!TextUtils.isEmpty(notifyCharacteristicUUID)) {
            config.setNotifyCharacteristicUUID(notifyCharacteristicUUID);
        }
        mBleClient.setBleConfig(config);
        return JSUtil.wrapJsVar(true);
    }

    /**
     * 设置蓝牙开关事件监听
     *
     * @param pWebview 调用BlePlugin JS api的WebView实例
     * @param array    0 执行回调的id 回调中返回eBleSwitchEvent枚举对象的name()
     */
    @SuppressLint("MissingPermission")
    public void setBleSwitchListener(IWebview pWebview, JSONArray array) {
        final String callbackID = array.optString(0);
        // The keep-alive flag true keeps the JS callback open so every switch event reaches it.
        mBleClient.setBleSwitchListener(new IBleClient.OnSwitchListener() {
            @Override
            public void onSwitch(IBleClient.eBleSwitchEvent event) {
                //可以在这里判断立即停止蓝牙搜索
                JSUtil.execCallback(pWebview, callbackID, JSONObjectPack.getJsonObject("switch", event.name()), JSUtil.OK, true);
            }
        });
    }

    /**
     * 设置蓝牙事件监听
     *
     * @param pWebview 调用BlePlugin JS api的WebView实例
     * @param array    0 执行回调的id 回调中返回eBleEvent枚举对象的name()
     */
    @SuppressLint("MissingPermission")
    public void setBleEventListener(IWebview pWebview, JSONArray array) {
        final String callbackID = array.optString(0);
        // Each BLE event is first sent to this listener's own callback, then offered to the
        // pending connect and send callbacks.
        mBleClient.setBleEventListener(new IBleClient.OnEventListener() {
            @Override
            public void onEvent(IBleClient.eBleEvent event) {
                //可以在这里判断立即停止蓝牙搜索
                JSUtil.execCallback(pWebview, callbackID, JSONObjectPack.getJsonObject("ble", event.name()), JSUtil.OK, true);
                execCallbackConnectEvent(event);
                execCallbackWriteEvent(event);
            }
        });
    }

    /**
     * 设置接收数据监听
     *
     * @param pWebview 调用BlePlugin JS api的WebView实例
     * @param array    0 执行回调的id 回调中返回 接收到的字节数据
     */
    @SuppressLint("MissingPermission")
    public void setBleRecvCallback(IWebview pWebview, JSONArray array) {
        final String callbackID = array.optString(0);
        mBleClient.setBleRecvCallback(new IBleClient.OnRecvCallback() {
            @Override
            public void onRecv(byte[] data) {
                // Turns the bytes into uppercase two-digit hex, each with a "0x" prefix and a
                // trailing comma. For example {10, -1} becomes "0x0A,0xFF,".
                String r = "";
                for (int i = 0; i < data.length; i++) {
                    // Masking with 0xFF makes negative bytes unsigned, so -1 becomes 255 and then
                    // "ff" instead of "ffffffff".
                    String hex = Integer.toHexString(data[i] & 0xFF);
                    // toHexString gives a single digit for values under 16, so a leading zero is
                    // added: 10 gives "a", which becomes "0a".
                    if (hex.length() == 1) {
                        hex = '0' + hex;
                    }
                    Log.d("循环接收数据", i + "===>" + hex.toUpperCase());
                    r += "0x" + hex.toUpperCase() + ",";
                }
                Log.d("接收数据", r);
                JSUtil.execCallback(pWebview, callbackID, JSONObjectPack.getJsonObject("recv", r), JSUtil.OK, true);
            }
        });
    }


    /**
     * 查询本机是否支持蓝牙
     *
     * @param pWebview 调用BlePlugin JS api的WebView实例
     * @param array    目前未用
     * @return 返回布尔型是否支持
     */
    public String isSupportBle(IWebview pWebview, JSONArray array) {
        return JSUtil.wrapJsVar(mBleClient.isSupportBle());
    }

    /**
     * 查询当前是否蓝牙打开问题
     *
     * @param pWebview 调用BlePlugin JS api的WebView实例
     * @param array    目前未用
     * @return 返回布尔型是否打开
     */
    public String isOpenBle(IWebview pWebview, JSONArray array) {
        return JSUtil.wrapJsVar(mBleClient.isOpenBle());
    }

    /**
     * 打开蓝牙
     *
     * @param pWebview 调用BlePlugin JS api的WebView实例
     * @param array    目前未用
     * @return 返回布尔型是否成功
     */
    public String openBle(IWebview pWebview, JSONArray array) {
        mBleClient.openBle();
        return JSUtil.wrapJsVar(true);
    }

    /**
     * 扫描蓝牙设备
     *
     * @param pWebview 调用BlePlugin JS api的WebView实例
     * @param array    0 执行回调的id 扫描到的设备信息返回到回调
     */
    public void scanDevice(IWebview pWebview, JSONArray array) {
        final String callbackID = array.optString(0);
        boolean isSuccess = mBleClient.scanDevice(new IBleClient.OnScanListener() {
            @Override
            public void onScan(List<BleDevice> datas) {
                // Starts empty so that, if parsing fails, JS still receives {"result":"devices"}
                // with an empty list.
                JSONArray arr = new JSONArray();
                try {
                    // fastjson serialises the BleDevice list to a string, which is then re-parsed
                    // into an org.json array for JSUtil.
                    arr = new JSONArray(JSON.toJSONString(datas));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                JSONObject obj = new JSONObjectPack().putValue("result", "devices")
                        .putValue("list", arr).getJSONObject();
                JSUtil.execCallback(pWebview, callbackID, obj, JSUtil.OK, true);
            }

            @Override
            public void onEnd() {
                // Keep-alive false ends the scan callback, so no further device lists reach this
                // ID.
                JSUtil.execCallback(pWebview, callbackID, JSONObjectPack.getJsonObject("result", "end"), JSUtil.OK, false);
            }
        });
        // When the scan cannot start, the same callback ID receives an ERROR status with result
        // "error" and is closed.
        if (!isSuccess) {
            JSUtil.execCallback(pWebview, callbackID, JSONObjectPack.getJsonObject("result", "error"), JSUtil.ERROR, false);
        }
    }


    /**
     * 停止搜索蓝牙设备
     *
     * @param pWebview 调用BlePlugin JS api的WebView实例
     * @param array    目前未用
     * @return 返回布尔型是否成功
     */
    public String stopScanDevice(IWebview pWebview, JSONArray array) {
        mBleClient.stopScanDevice();
        return JSUtil.wrapJsVar(true);
    }


    /**
     * 获取蓝牙连接状态
     *
     * @param pWebview 调用BlePlugin JS api的WebView实例
     * @param array    目前未用
     * @return 返回eConnectState.name()
     */
    public String getConnectState(IWebview pWebview, JSONArray array) {
        // Returns the connection-state enum's name as a JS string rather than an ordinal.
        return JSUtil.wrapJsVar(mBleClient.getConnectState().name());
    }

    /**
     * 连接设备
     *
     * @param pWebview 调用BlePlugin JS api的WebView实例
     * @param array    0 执行回调的id 返回连接中或连接成功 1 需要连接的蓝牙MAC
     */
    @SuppressLint("MissingPermission")
    public void connectDevice(IWebview pWebview, JSONArray array) {
        // The WebView and callback ID are stored before connecting so that events raised once
        // connecting starts are routed to this caller.
        mConnectWebView = pWebview;
        mConnectCallbackID = array.optString(0);
        // The MAC is element 1; optString gives "" when it is absent.
        String mac = array.optString(1);
        Log.d("TAG-CFG", array.toString());
        boolean isSuccess = mBleClient.connectDevice(mac);
        // On immediate failure the error is reported and the callback is closed, and clearing the
        // WebView stops later events from reaching it.
        if (!isSuccess) {
            JSUtil.execCallback(mConnectWebView, mConnectCallbackID, JSONObjectPack.getJsonObject("result", "error"), JSUtil.ERROR, false);
            mConnectWebView = null;
        }
    }

    /**
     * 断开设备连接
     *
     * @param pWebview 调用BlePlugin JS api的WebView实例
     * @param array    目前未使用
     * @return 返回布尔型是否成功
     */
    @SuppressLint("MissingPermission")
    public String disconnectDevice(IWebview pWebview, JSONArray array) {
        mBleClient.disconnectDevice();
        return JSUtil.wrapJsVar(true);
    }

    /**
     * 关闭蓝牙客户端
     *
     * @param pWebview 调用BlePlugin JS api的WebView实例
     * @param array    目前未使用
     * @return 返回布尔型是否成功
     */
    @SuppressLint("MissingPermission")
    public String close(IWebview pWebview, JSONArray array) {
        mBleClient.close();
        return JSUtil.wrapJsVar(true);
    }


    /**
     * 发送数据
     *
     * @param pWebview 调用BlePlugin JS api的WebView实例
     * @param array    0 执行回调的id 返回发送结果 1 要发送的字节数组
     */
    @SuppressLint("MissingPermission")
    public void sendData(IWebview pWebview, JSONArray array) {
        // The flag is raised before sending so a write result arriving during or right after
        // sendData is still delivered.
        isMonitorSend = true;
        mSendWebView = pWebview;
        mSendCallbackID = array.optString(0);
        JSONArray data = array.optJSONArray(1);
        // Each JS number is cast to a byte, keeping its low 8 bits: 255 becomes -1 and 256 becomes
        // 0. Non-numeric entries become 0 via optInt.
        byte[] sendByte = new byte[data.length()];
        for (int index = 0; index < data.length(); index++) {
            sendByte[index] = (byte) data.optInt(index);
        }

        // A true result only means the write was accepted; the final outcome comes later as a
        // writeSuccess or writeError event.
        boolean isSuccess = mBleClient.sendData(sendByte);
        if (!isSuccess) {
            isMonitorSend = false;
            JSUtil.execCallback(mSendWebView, mSendCallbackID, JSONObjectPack.getJsonObject("result", "error"), JSUtil.ERROR, false);
            Log.d("TAG-CFG", "发送失败");
        } else {
            Log.d("TAG-CFG", "发送完成" + Arrays.toString(sendByte));
        }
    }

    /**
     * 将连接状态事件回调到connectDevice的回调中，断开后结束回调
     *
     * @param event
     */
    private void execCallbackConnectEvent(IBleClient.eBleEvent event) {
        // Events arriving when no connect callback is open are ignored here.
        if (mConnectWebView == null) return;
        // A fresh pack on each call keeps keys from earlier events out of this payload, e.g.
        // {"result":"event","connect":"connected"}.
        JSONObjectPack pack = new JSONObjectPack().putValue("result", "event");
        if (event == IBleClient.eBleEvent.connecting) {
            JSUtil.execCallback(mConnectWebView, mConnectCallbackID,
                    pack.putValue("connect", event.name()).getJSONObject(),
                    JSUtil.OK, true);
        } else if (event == IBleClient.eBleEvent.connected) {
            JSUtil.execCallback(mConnectWebView, mConnectCallbackID,
                    pack.putValue("connect", event.name()).getJSONObject(),
                    JSUtil.OK, true);
        } else if (event == IBleClient.eBleEvent.disconnecting) {
            JSUtil.execCallback(mConnectWebView, mConnectCallbackID,
                    pack.putValue("connect", event.name()).getJSONObject(),
                    JSUtil.OK, true);
        } else if (event == IBleClient.eBleEvent.disconnected) {
            // Only disconnected closes the callback (keep-alive false). The three earlier states
            // keep it open for further updates.
            JSUtil.execCallback(mConnectWebView, mConnectCallbackID,
                    pack.putValue("connect", event.name()).getJSONObject(),
                    JSUtil.OK, false);
            // After disconnection a new connectDevice call is needed to receive connection events
            // again.
            mConnectWebView = null;
        }
    }

    private void execCallbackWriteEvent(IBleClient.eBleEvent event) {
        // Both guards must pass: a send must have been made and still be awaiting its result.
        if (mSendWebView == null) return;
        if (!isMonitorSend) return;
        // Any event other than writeSuccess or writeError leaves the send pending; the first of
        // the two clears the flag and closes the callback.
        if (event == IBleClient.eBleEvent.writeSuccess) {
            isMonitorSend = false;
            JSUtil.execCallback(mSendWebView, mSendCallbackID, JSONObjectPack.getJsonObject("result", "success"), JSUtil.OK, false);
        } else if (event == IBleClient.eBleEvent.writeError) {
            isMonitorSend = false;
            JSUtil.execCallback(mSendWebView, mSendCallbackID, JSONObjectPack.getJsonObject("result", "fail"), JSUtil.ERROR, false);
        }
    }
}
