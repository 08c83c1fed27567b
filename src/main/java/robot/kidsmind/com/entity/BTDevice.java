/*
 * Holds one Bluetooth device record: database id, address, names, device type, a state code and a
 * public event map. Two records are equal when they share an id other than -1; otherwise they are
 * equal when their addresses match. hashCode uses only the address. getNickname falls back to a
 * name built from the device name and the tail of the address.
 */
package robot.kidsmind.com.entity;

import it.gerdavax.easybluetooth.RemoteDevice;

import java.io.Serializable;
import java.util.HashMap;

import robot.kidsmind.com.utils.GlobalUtil;

public class BTDevice implements Serializable {
    private static final long serialVersionUID = -6041931825295548358L;

    /**
     * -1 means no id has been assigned, and equals then compares addresses instead.
     */
    private long id = -1;
    private String address;
    private String name;
    private String nickname;
    private String deviceType;
    private int state = 1002;

    public BTDevice(long id, String address, String name, String nickname, String deviceType) {
        this.id = id;
        this.address = address;
        this.name = name;
        this.nickname = nickname;
        this.deviceType = deviceType;
    }

    /**
     * Leaves id at -1 and nickname null, so getNickname returns getNewName until a nickname is
     * set.
     */
    public BTDevice(RemoteDevice device, String deviceType) {
        this.address = device.getAddress();
        this.name = device.getFriendlyName();
        this.deviceType = deviceType;
        this.nickname = null;
    }

    public BTDevice(String address) {
        this.address = address;
    }

    public long getId() {
        return id;
    }

    public String getNickname() {
        return GlobalUtil.isEmpty(nickname) ? getNewName() : nickname;
    }

    public void setNickname(String nick_name) {
        this.nickname = nick_name;
    }

    /**
     * Strips colons and keeps everything from index 6 on, in lower case. A 17-character address
     * with five colons becomes 12 characters, of which the last 6 remain. It throws if fewer than
     * 6 characters are left after the colons go.
     */
    public String getNewName() {
        String str = address.replaceAll(":", "");
        return this.name + " - " + str.substring(6, str.length()).toLowerCase();
    }

    public String getAddress() {
        return address;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getName() {
        return name;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || o.getClass() != this.getClass()) {
            return false;
        }

        BTDevice btDevice = (BTDevice) o;

        //if the id is set (not -1), compare with id
        if (this.id == btDevice.id && this.id != -1) {
            return true;
        }

        //compare with the address
        return this.address.equals(btDevice.address) ? true : false;
    }

    /**
     * Copies state as well, which the five-argument constructor does not take.
     */
    @Override
    public BTDevice clone() {
        BTDevice d = new BTDevice(id, address, name, nickname, deviceType);
        d.state = state;
        return d;
    }

    /**
     * Sums the address characters onto 7, so an address "AB" gives 7 + 65 + 66 = 138; equal
     * addresses always give equal hashes.
     */
    @Override
    public int hashCode() {
        int hash = 7;

        for (int i = 0; i < address.length(); i++) {
            hash += address.charAt(i);
        }

        return hash;
    }

    @Override
    public String toString() {
        return address + " - " + name + "-" + nickname + "-" + deviceType;
    }

    public HashMap<Integer, Event> events;
}
