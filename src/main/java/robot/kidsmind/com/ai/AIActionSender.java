package robot.kidsmind.com.ai;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import robot.kidsmind.com.BluetoothLeServiceNew;
import robot.kidsmind.com.R;
import robot.kidsmind.com.RobotApplication;
import robot.kidsmind.com.blueutils.SendingCodeUtils;
import robot.kidsmind.com.log.Logger;

/**
 * Sends an AI screen's action code to the selected robot by its family's path: the Bluetooth
 * service for robots 0, 1, 2, 6 and 7 (hex frames, or "A&B&type" for robot 7), advertising for the
 * MPF robots 3, 4, 5, 8 and 9 (four signed percents "A&B&C&D"). Also gives the AI screens their
 * shared default actions.
 */
public class AIActionSender {
    private static final String TAG = "AIActionSender";

    public static void send(Activity activity, String code) {
        RobotApplication application = (RobotApplication) activity.getApplication();
        int robot = application.getRobot_select_index();
        Logger.d(TAG, "robot=" + robot + ", code=" + code);
        if (robot == 3 || robot == 4 || robot == 5 || robot == 8 || robot == 9) {
            // Like WebViewMpfActivity.writeBluetoothMPFStop, nothing is sent while no brick is paired.
            if (!SendingCodeUtils.getInstance().isConnecting()) {
                return;
            }
            String[] speeds = code.split("&");
            int a = mpfSpeedAC(Integer.parseInt(speeds[0]));
            int b = mpfSpeedBD(Integer.parseInt(speeds[1]));
            int c = mpfSpeedAC(Integer.parseInt(speeds[2]));
            int d = mpfSpeedBD(Integer.parseInt(speeds[3]));
            if (application.getMpfBrickVersion() == 2) {
                SendingCodeUtils.getInstance().controlModeAll(-a, -b, -c, -d);
            } else {
                SendingCodeUtils.getInstance().controlModeAll(a, b, c, d);
            }
        } else {
            Intent intent = new Intent(activity, BluetoothLeServiceNew.class);
            intent.setAction(BluetoothLeServiceNew.COMMAND_WRITE_DATA);
            intent.putExtra("mWriteMsg", code);
            activity.startService(intent);
        }
    }

    /**
     * The insect's (robot 0) forward, back and stop frames at the given speed, as
     * PathControlActivity builds them.
     */
    static String[] insectCodes(int speed) {
        String hex = String.format("%02X", speed);
        return new String[]{"FF011302" + hex + hex, "FF011202" + hex + hex, "FF010900"};
    }

    /**
     * The names of the default forward, back and stop actions.
     */
    static String[] defaultNames(Context context) {
        return new String[]{context.getString(R.string.forward), context.getString(R.string.reverse), context.getString(R.string.stop)};
    }

    /**
     * Motor byte of ports A and C, as WebViewMpfActivity.writeBluetoothMPFRun builds it: 0 is 128,
     * forward counts down from 100, backward up from 157.
     */
    static int mpfSpeedAC(int speed) {
        if (speed > 0) {
            return speed == 100 ? 1 : 100 - speed;
        } else if (speed == 0) {
            return 128;
        }
        return Math.max(145 - speed, 157);
    }

    /**
     * Motor byte of ports B and D, mirrored: forward counts up from 157, backward down from 100.
     */
    static int mpfSpeedBD(int speed) {
        if (speed > 0) {
            return Math.max(145 + speed, 157);
        } else if (speed == 0) {
            return 128;
        }
        return speed == -100 ? 1 : 100 + speed;
    }
}
