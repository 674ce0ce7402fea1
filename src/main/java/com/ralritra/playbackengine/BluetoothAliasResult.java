/*
 * Pairs a permission-granted flag with the alias found for one Bluetooth address.
 */
package com.ralritra.playbackengine;

public class BluetoothAliasResult {
    public final String alias;
    public final boolean granted;

    public BluetoothAliasResult(boolean granted, String alias) {
        this.granted = granted;
        this.alias = alias;
    }
}
