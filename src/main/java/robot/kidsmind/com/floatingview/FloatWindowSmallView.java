/*
 * Draws the small floating window, which shows up to three battery rows and can be dragged or
 * tapped. Row 0 is for the main brick (type "00"), row 1 for type "02" sensors and row 2 for type
 * "01" sensors. setParams must be called with the window's layout params before any touch, because
 * dragging writes lp.x and lp.y and pushes them to the WindowManager. The Context passed in must
 * be the RobotApplication, since tapping and updatePercentValue cast it. A tap opens
 * DeviceMainBLEActivity, and updatePercentValue turns a power value into a percentage and syncs
 * rows with the wireless sensor map.
 */
package robot.kidsmind.com.floatingview;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Map;

import robot.kidsmind.com.DeviceMainBLEActivity;
import robot.kidsmind.com.R;
import robot.kidsmind.com.RobotApplication;
import robot.kidsmind.com.entity.Wireless;
import robot.kidsmind.com.log.Logger;

public class FloatWindowSmallView extends RelativeLayout {


    private WindowManager windowManager;


    private Context context;

    /**
     * Static and overwritten by each new instance, taken from the declared layout params rather
     * than a measured size.
     */
    public static int viewWidth;

    public static int viewHeight;

    /**
     * Last raw screen position seen on press or move; updateViewPosition places the window from
     * it.
     */
    private float lastRawX;
    /**
     * Press position, compared with the release position to tell a tap from a drag.
     */
    private float downRawX;

    private float lastRawY;
    private float downRawY;

    /**
     * Finger offset from the window origin, kept for the whole drag.
     */
    private float mTouchStartX;
    private float mTouchStartY;
    /**
     * False until the first press, which measures the offset against lp instead of the last raw
     * position.
     */
    private boolean initViewPlace = false;

    private WindowManager.LayoutParams lp;

    private RelativeLayout power_layout0;

    private RelativeLayout power_layout1;

    private RelativeLayout power_layout2;

    private TextView percent0;

    private TextView percent1;

    private TextView percent2;

    private TextView title0;

    private TextView title1;

    private TextView title2;

    private ProgressBar progress0;

    private ProgressBar progress1;

    private ProgressBar progress2;

    public FloatWindowSmallView(final Context context) {
        super(context);
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        LayoutInflater.from(context).inflate(R.layout.float_window_small, this);

        View view = findViewById(R.id.small_window_layout);

        title0 = (TextView) view.findViewById(R.id.title0);
        title1 = (TextView) view.findViewById(R.id.title1);
        title2 = (TextView) view.findViewById(R.id.title2);

        percent0 = (TextView) view.findViewById(R.id.percent0);
        percent1 = (TextView) view.findViewById(R.id.percent1);
        percent2 = (TextView) view.findViewById(R.id.percent2);

        progress0 = (ProgressBar) view.findViewById(R.id.progress0);
        progress1 = (ProgressBar) view.findViewById(R.id.progress1);
        progress2 = (ProgressBar) view.findViewById(R.id.progress2);

        power_layout0 = (RelativeLayout) view.findViewById(R.id.power_layout0);
        power_layout1 = (RelativeLayout) view.findViewById(R.id.power_layout1);
        power_layout2 = (RelativeLayout) view.findViewById(R.id.power_layout2);


        viewWidth = view.getLayoutParams().width;
        viewHeight = view.getLayoutParams().height;


        // Returning true consumes every event, so MOVE and UP keep arriving after DOWN.
        view.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {


                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downRawX = event.getRawX();
                        downRawY = event.getRawY();
                        // mTouchStartX/Y hold the finger's offset from the window origin. The
                        // first press measures it against lp; later presses shift it by the
                        // distance from the last press or move position.
                        if (!initViewPlace) {
                            initViewPlace = true;
                            mTouchStartX = mTouchStartX + (event.getRawX() - lp.x);
                            mTouchStartY = mTouchStartY + (event.getRawY() - lp.y);
                        } else {
                            mTouchStartX = mTouchStartX + (event.getRawX() - lastRawX);
                            mTouchStartY = mTouchStartY + (event.getRawY() - lastRawY);
                        }
                        lastRawX = event.getRawX();
                        lastRawY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        lastRawX = event.getRawX();
                        lastRawY = event.getRawY();
                        updateViewPosition();
                        break;
                    case MotionEvent.ACTION_UP:
                        // For example, a press at (100, 200) and a release at (103, 198) move less
                        // than 5 px on both axes and open the page; a 5 px move on either axis
                        // does not.
                        float upRawX = event.getRawX();
                        float upRawY = event.getRawY();
                        Logger.d("liqy", "x1=" + downRawX + ", y1=" + downRawY + ", x2=" + upRawX + ", y2=" + upRawY);
                        // a release close to the press point counts as a click
                        if((Math.abs(upRawX - downRawX) < 5) && (Math.abs(upRawY - downRawY) < 5)) {
                            openBlePage();
                        }

                        break;

                    default:
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Keeps the finger's offset fixed: with the finger at x 300 and an offset of 40, lp.x becomes
     * 260.
     */
    private void updateViewPosition() {
        lp.x = (int) (lastRawX - mTouchStartX);
        lp.y = (int) (lastRawY - mTouchStartY);
        windowManager.updateViewLayout(FloatWindowSmallView.this, lp);
    }

    /**
     * Casts context to RobotApplication to play the click sound. FLAG_ACTIVITY_NEW_TASK is
     * required because the activity is started from an application context, not an activity.
     */
    private void openBlePage() {
        ((RobotApplication)context).playAudio("click.mp3");

        Intent mIntent = new Intent(context, DeviceMainBLEActivity.class);
        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(mIntent);
    }

    public void setParams(WindowManager.LayoutParams params) {
        lp = params;
    }

    /**
     * power is expected in 350..420, as FloatWindowService clamps it; type picks the row and
     * sensorId is looked up in the wireless sensor map.
     */
    public void updatePercentValue(int power, String type, String sensorId) {


        // Maps 350..420 onto 0..100 and truncates: 385 gives 35 * 100 / 70 = 50, and 360 gives
        // 14.28..., so 14.
        int usePercent = new Double((power - 350) * (100.0 / (float) (420 - 350))).intValue();


        if (type.equals("00")) {
            power_layout0.setVisibility(VISIBLE);
            title0.setText(context.getString(R.string.cbrick));
            percent0.setText(usePercent + "%");
            // At 20% or less the bar switches to the low-power drawable. The drawable is set on
            // every update, so a recovered value switches back.
            if (usePercent <= 20) {
                Drawable drawable0 = getResources().getDrawable(R.drawable.power_less_progress_bar);
                progress0.setProgressDrawable(drawable0);
            }else{
                Drawable drawable0 = getResources().getDrawable(R.drawable.power_progress_bar);
                progress0.setProgressDrawable(drawable0);
            }

            progress0.setProgress(usePercent);
        }

        Map<String, Wireless> wirelessSensorDeviceMap = ((RobotApplication) context).getWirelessSensorDeviceMap();
        // FloatWindowService passes "00" as sensorId for the brick's own power. Unless the map
        // holds that key, such a call also runs the pruning branch below.
        if (wirelessSensorDeviceMap.containsKey(sensorId)) {
            if (type.equals("01")) {
                power_layout2.setVisibility(VISIBLE);
                percent2.setText(usePercent + "%");
                title2.setText(context.getString(R.string.sensor_name1));
                if (usePercent <= 20) {
                    Drawable drawable2 = getResources().getDrawable(R.drawable.power_less_progress_bar);
                    progress2.setProgressDrawable(drawable2);
                }else{
                    Drawable drawable2 = getResources().getDrawable(R.drawable.power_progress_bar);
                    progress2.setProgressDrawable(drawable2);
                }

                progress2.setProgress(usePercent);
            } else if (type.equals("02")) {
                power_layout1.setVisibility(VISIBLE);
                percent1.setText(usePercent + "%");

                Wireless wireless = wirelessSensorDeviceMap.get(sensorId);
                // Upper-cases the version before comparing, so "b011" also picks sensor_name2.
                String sensorVersion = wireless.getSensorVersion().toUpperCase();
                if (sensorVersion.equals("B011")) {
                    title1.setText(context.getString(R.string.sensor_name2));
                } else {
                    title1.setText(context.getString(R.string.sensor_name0));
                }

                if (usePercent <= 20) {
                    Drawable drawable1 = getResources().getDrawable(R.drawable.power_less_progress_bar);
                    progress1.setProgressDrawable(drawable1);
                }else{
                    Drawable drawable1 = getResources().getDrawable(R.drawable.power_progress_bar);
                    progress1.setProgressDrawable(drawable1);
                }

                progress1.setProgress(usePercent);
            }
        } else {
            // Hides a sensor row only once no entry of its type remains in the map. A row stays
            // visible while a matching sensor is still listed, even if its updates stop.
            boolean type01 = false;
            boolean type02 = false;
            for (Map.Entry<String, Wireless> entry : wirelessSensorDeviceMap.entrySet()) {
                Wireless wireless = entry.getValue();
                String sensorType = wireless.getSensorType();
                if (sensorType.equals("02")) {
                    type02 = true;
                } else if (sensorType.equals("01")) {
                    type01 = true;
                }
            }
            if (!type01) {
                power_layout2.setVisibility(GONE);
            }
            if (!type02) {
                power_layout1.setVisibility(GONE);
            }
        }

    }
}
