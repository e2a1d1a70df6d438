/*
 * Holds static Bluetooth settings: a model-name map and an isSecure check that returns false.
 */
package zenmeza.qpos.PosBlueTooth;

import java.util.HashMap;

final class BluetoothTypeAdapter {

    public static final HashMap<String, Boolean> MobileBrand = new HashMap<String, Boolean>();

    public static boolean isSecure() {
        return false;
    }

    private static void addBrand() {
        MobileBrand.put("GT-I9220", true);
    }
}
