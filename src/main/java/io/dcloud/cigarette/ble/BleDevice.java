/*
 * Holds the name and MAC of one device; BleClient creates one for each newly seen address during a
 * scan.
 */
package io.dcloud.cigarette.ble;

/** 扫描到的设备 */
public class BleDevice {
    private final String name;
    private final String mac;

    public BleDevice(String name, String mac) {
        this.name = name;
        this.mac = mac;
    }

    public String getName() {
        return name;
    }

    public String getMac() {
        return mac;
    }
}
