/*
 * Callbacks for the active device address: send its alias, or send info without one.
 */
package com.ralritra.playbackengine;

public interface BluetoothAliasSetter {
    String getActiveDeviceAddress();

    void sendDeviceInfoWithoutBluetoothAlias();

    void setBluetoothDeviceAlias(BluetoothAliasResult bluetoothAliasResult);
}
