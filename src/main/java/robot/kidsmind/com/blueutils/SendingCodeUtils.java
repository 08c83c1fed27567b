/*
 * Builds control packets for a robot brick and hands them to SendBluetoothManager, which connects
 * with them or advertises them. One shared instance comes from getInstance, and init must run
 * before anything else. init sets the application and creates the BlueDataUtils whose two app ids
 * go into every packet. It also initialises SendBluetoothManager and BLEUtil. BLEUtil fills the
 * packet bytes into buffers whose sizes are chosen here.
 */
package robot.kidsmind.com.blueutils;

import android.app.Application;
import android.os.Build;

import com.hlyrc.util.BLEUtil;

import robot.kidsmind.com.RobotApplication;

public class SendingCodeUtils {

    private RobotApplication application;
    private BlueDataUtils dataUtils;




    /**
     * Holder-class idiom: the single instance is created when DataHolder is first loaded, which
     * happens on the first call here.
     */
    public static SendingCodeUtils getInstance() {
        return DataHolder.holder;
    }


    public void init(Application app) {
        application = (RobotApplication) app;
        dataUtils = new BlueDataUtils();
        dataUtils.setAppId();
        SendBluetoothManager.getInstance().init(dataUtils);
        BLEUtil.Init_Context(application);
    }


    /**
     * Drops any current connection first, then connects again with a freshly built 20-byte match
     * code.
     */
    public void connectDevices() {
        if (SendBluetoothManager.getInstance().isConnecting()) {
            SendBluetoothManager.getInstance().disconnect();
        }
        SendBluetoothManager.getInstance().connect(getMatchCode());
    }

    public void setConnectListener(ConnectListener connectListener) {
        SendBluetoothManager.getInstance().setConnectListener(connectListener);
    }


    public void disConnect() {
        SendBluetoothManager.getInstance().disconnect();
    }


    /**
     * Below Android 6.0 (API 23) this reports true without asking the manager; from API 23 on it
     * reflects the manager's state.
     */
    public boolean isConnecting() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return SendBluetoothManager.getInstance().isConnecting();
    }




    public void stopBroadcasting() {
        SendBluetoothManager.getInstance().stopControlAdvertising();
    }


    private byte[] getMatchCode() {
        byte[] sendBytes = new byte[20];
        BLEUtil.MatchCodedata(dataUtils.getAppid1(), dataUtils.getAppid2(), sendBytes);
        return sendBytes;
    }


    /**
     * Does nothing below API 23. Version 0 fills a 20-byte packet with the arguments in call
     * order. Any other version fills 24 bytes, negates each value and reorders them to left1,
     * right1, left2, right2, so controlModeAll(10, 20, 30, 40) passes -20, -40, -10, -30.
     */
    public void controlModeAll(int left2, int left1, int right2, int right1) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        int version_code = application.getMpfBrickVersion();
        byte[] sendBytes;
        if (version_code == 0) {
            sendBytes = new byte[20];
            BLEUtil.controlAlldata(left2, left1, right2, right1, 0x80, version_code,
                    dataUtils.getAppid1(), dataUtils.getAppid2(), sendBytes);
        } else {
            sendBytes = new byte[24];
            BLEUtil.controlAlldata(-1 * left1, -1 * right1, -1 * left2, -1 * right2,
                    0x80, version_code, dataUtils.getAppid1(), dataUtils.getAppid2(), sendBytes);
        }

        SendBluetoothManager.getInstance().startControlAdvertising(sendBytes);
    }


    /**
     * Returns without sending while dataUtils.data is unset, since the 24-byte reset packet is
     * built from it.
     */
    public void reset() {
        if (dataUtils.data == null) {
            return;
        }

        byte[] sendBytes = new byte[24];
        BLEUtil.controlStatusReset(dataUtils.getAppid1(), dataUtils.getAppid2(), dataUtils.data, sendBytes);

        SendBluetoothManager.getInstance().startControlAdvertising(sendBytes);
    }


    private static class DataHolder {
        private static SendingCodeUtils holder = new SendingCodeUtils();
    }

}
