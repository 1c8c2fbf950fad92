/*
 * Maps a row of the VirtualKeys table through ActiveAndroid, holding two token parts, a Bluetooth
 * name and MAC address, and the Random and T2 strings tied to one Key row. The Key field is a
 * foreign-key column storing that Key's row id. VirtualKeyDao finds, counts and deletes virtual
 * keys by it, and its count and findByKeyId allow several rows per key. Every accessor reads or
 * writes one field with no checks, and nothing reaches the table until save() runs.
 */
package com.callebex.sdk.database;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "VirtualKeys", id = "_id")
public class VirtualKey extends Model {
    @Column(name = "Key")
    private Key key;
    @Column(name = "TokenPart1")
    private String tokenPart1;
    @Column(name = "TokenPart2")
    private String tokenPart2;
    @Column(name = "BluetoothName")
    private String bluetoothName;
    @Column(name = "BluetoothMacAddress")
    private String bluetoothMacAddress;
    @Column(name = "Random")
    private String random;
    @Column(name = "T2")
    private String t2;

    public String getTokenPart1() {
        return tokenPart1;
    }

    public void setTokenPart1(String tokenPart1) {
        this.tokenPart1 = tokenPart1;
    }

    public String getTokenPart2() {
        return tokenPart2;
    }

    public void setTokenPart2(String tokenPart2) {
        this.tokenPart2 = tokenPart2;
    }

    public String getBluetoothName() {
        return bluetoothName;
    }

    public void setBluetoothName(String bluetoothName) {
        this.bluetoothName = bluetoothName;
    }

    public String getBluetoothMacAddress() {
        return bluetoothMacAddress;
    }

    public void setBluetoothMacAddress(String bluetoothMacAddress) {
        this.bluetoothMacAddress = bluetoothMacAddress;
    }

    public String getRandom() {
        return random;
    }

    public void setRandom(String random) {
        this.random = random;
    }

    public String getT2() {
        return t2;
    }

    public void setT2(String t2) {
        this.t2 = t2;
    }

    public Key getKey() {
        return key;
    }

    public void setKey(Key key) {
        this.key = key;
    }
}
