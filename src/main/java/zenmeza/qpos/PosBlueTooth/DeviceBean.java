/*
 * Holds one Bluetooth device's name, address, bond state and signal strength exactly as passed to
 * the constructor. There are no setters, so a bean never changes after it is built.
 */
package zenmeza.qpos.PosBlueTooth;

/**
 * 蓝牙设备信息：名称、地址、配对状态、信号强度
 */
public class DeviceBean {

    private String name;
    private String address;
    private int bondState;
    private int rssi;

    public DeviceBean(String name, String address, int bondState, int rssi) {
        this.name = name;
        this.address = address;
        this.bondState = bondState;
        this.rssi = rssi;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public int getBondState() {
        return bondState;
    }

    public int getRssi() {
        return rssi;
    }
}
