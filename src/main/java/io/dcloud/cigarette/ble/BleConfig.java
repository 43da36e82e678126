/*
 * Holds the scan and connection settings that BleClient reads when a scan starts and when services
 * are discovered. The fields are package-private, so BleClient reads them directly while callers
 * use the setters.
 */
package io.dcloud.cigarette.ble;

/** 扫描和连接参数，scanTime单位毫秒 */
public class BleConfig {
    int scanTime = 10000;
    /**
     * When null, every scanned device passes BleClient's name filter.
     */
    String broadcastName;
    String serverUUID;
    String writeCharacteristicUUID;
    String notifyCharacteristicUUID;

    public void setScanTime(int scanTime) {
        this.scanTime = scanTime;
    }

    public void setBroadcastName(String broadcastName) {
        this.broadcastName = broadcastName;
    }

    public void setServerUUID(String serverUUID) {
        this.serverUUID = serverUUID;
    }

    public void setWriteCharacteristicUUID(String writeCharacteristicUUID) {
        this.writeCharacteristicUUID = writeCharacteristicUUID;
    }

    public void setNotifyCharacteristicUUID(String notifyCharacteristicUUID) {
        this.notifyCharacteristicUUID = notifyCharacteristicUUID;
    }
}
