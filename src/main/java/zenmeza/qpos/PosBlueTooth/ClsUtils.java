/*
 * Calls BluetoothDevice's hidden removeBond method through reflection and turns every failure into
 * false.
 */
package zenmeza.qpos.PosBlueTooth;

import android.bluetooth.BluetoothDevice;

import java.lang.reflect.Method;

/**
 * 通过反射调用蓝牙设备的隐藏方法
 */
final class ClsUtils {

    private ClsUtils() {
    }

    /**
     * 取消与设备的配对
     *
     * @return 隐藏方法 removeBond() 的结果，调用失败返回 false
     */
    static boolean removeBond(Class btClass, BluetoothDevice device) {
        try {
            Method removeBondMethod = btClass.getMethod("removeBond");
            // A null result fails the unboxing cast and is caught, so it also yields false.
            return (Boolean) removeBondMethod.invoke(device);
        } catch (Exception e) {
            return false;
        }
    }
}
