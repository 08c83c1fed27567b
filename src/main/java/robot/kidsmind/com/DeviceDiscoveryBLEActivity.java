package robot.kidsmind.com;

import android.bluetooth.BluetoothDevice;

import robot.kidsmind.com.entity.BTDevice;

/**
 * Finds a new GATT board (robots 0, 1, 2 and 6) the way the CBrick screen finds its robots: every
 * device that advertises a name is listed, and the picked one is returned saved as "VScode" for
 * robot 6 and "V2" for the others.
 */
public class DeviceDiscoveryBLEActivity extends DeviceDiscoveryCbrickNewActivity {

    @Override
    protected String deviceType() {
        return ((RobotApplication) getApplication()).getRobot_select_index() == 6 ? "VScode" : "V2";
    }

    @Override
    protected boolean isRobot(BluetoothDevice device) {
        return device.getName() != null;
    }

    @Override
    protected BTDevice newDevice(BluetoothDevice device) {
        return new BTDevice(-1, device.getAddress(), device.getName(), null, deviceType());
    }
}
