/*
 * Looks up a Bluetooth device's alias by address, returning access and alias.
 */
package com.ralritra.playbackengine;

public interface BluetoothAliasGetter {
    BluetoothAliasResult getBluetoothDeviceAlias(String address);
}
