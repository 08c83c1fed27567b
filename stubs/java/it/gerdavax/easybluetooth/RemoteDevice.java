// Stand-in for the EasyBluetooth library's RemoteDevice (it.gerdavax.easybluetooth), which is in no
// reachable registry. Only the members the app calls are here.
package it.gerdavax.easybluetooth;

/**
 * A Bluetooth device found by a scan.
 */
public interface RemoteDevice {
    String getAddress();

    String getFriendlyName();
}
