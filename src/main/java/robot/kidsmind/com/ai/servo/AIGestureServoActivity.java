/*
 * Settings screen for the gesture-driven servo mode: a seek bar sets a speed from 1 to 10, and the
 * start button opens AIGestureCameraServoActivity with that value in the "speed" extra. The screen
 * stays on, and when the display has a notch the title and exit button are pushed below it. A
 * single onClick serves both buttons, telling them apart by view id. setMin(1) is applied only
 * from API 26, so on older versions the bar's lowest value is 0.
 */
package robot.kidsmind.com.ai.servo;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.smarx.notchlib.INotchScreen;
import com.smarx.notchlib.NotchScreenManager;

import robot.kidsmind.com.R;
import robot.kidsmind.com.RobotApplication;
import robot.kidsmind.com.log.Logger;

public class AIGestureServoActivity extends AppCompatActivity implements View.OnClickListener {
    private final static String TAG = "AIGestureServoActivity";
    private TextView start_btn;
    private TextView speed_value;
    private SeekBar speed_progress;
    /**
     * Defaults to 10, matching the initial progress below; the seek bar listener changes it, and
     * onClick reads it.
     */
    private int speed = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_ai_gesture_servo);
        ImageButton exit_btn = (ImageButton) findViewById(R.id.exit_btn);
        //设置刘海屏处理
        NotchScreenManager.getInstance().setDisplayInNotch(this);
        // Each notch rect sets the title's top margin to the notch height. A notch within 100 px
        // of the left edge also moves the exit button to leftMargin 80 and topMargin height + 10,
        // so a 60 px notch gives 70.
        NotchScreenManager.getInstance().getNotchInfo(this, new INotchScreen.NotchScreenCallback() {
            @Override
            public void onResult(INotchScreen.NotchScreenInfo notchScreenInfo) {
                Logger.d(TAG, "Is this screen notch = " + notchScreenInfo.hasNotch);
                if (notchScreenInfo.hasNotch) {
                    RelativeLayout title_layout = (RelativeLayout) findViewById(R.id.title);
                    RelativeLayout.LayoutParams title_params = (RelativeLayout.LayoutParams) title_layout.getLayoutParams();
                    for (Rect rect : notchScreenInfo.notchRects) {
                        int left = rect.left;
                        int notchHeight = rect.height();
                        Logger.d(TAG, "notch screen rect = " + rect.toShortString());
                        Logger.d(TAG, "notch screen rect left = " + left + ", height = " + notchHeight);
                        title_params.topMargin = notchHeight;
                        if (left < 100) {
                            RelativeLayout.LayoutParams exit_params = (RelativeLayout.LayoutParams) exit_btn.getLayoutParams();
                            exit_params.leftMargin = 80;
                            exit_params.topMargin = notchHeight + 10;
                            exit_btn.setLayoutParams(exit_params);
                        }
                        title_layout.setLayoutParams(title_params);
                    }
                }
            }
        });
        start_btn = (TextView) findViewById(R.id.start_btn);
        speed_value = (TextView) findViewById(R.id.speed_value);
        // Fills the label with the ai_gesture_speed format string and the speed as text, before
        // any seek bar event fires.
        speed_value.setText(String.format(getResources().getString(R.string.ai_gesture_speed), "" + speed));
        start_btn.setOnClickListener(this);
        exit_btn.setOnClickListener(this);
        speed_progress = (SeekBar) findViewById(R.id.speed_progress);
        speed_progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Runs on every progress change, including the setProgress call below, so the
                // label and field always match the bar.
                speed = i;
                speed_value.setText(String.format(getResources().getString(R.string.ai_gesture_speed), "" + speed));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // The listener is set before setProgress(10), so the bar starts at its right end and the
        // label shows 10.
        speed_progress.setMax(10);
        speed_progress.setProgress(10);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //设置最小值
            speed_progress.setMin(1);
        }
    }

    @Override
    public void onClick(View view) {
        ((RobotApplication) getApplication()).playAudio("click.mp3");
        if (view.getId() == R.id.exit_btn) {
            finish();
        } else if (view.getId() == R.id.start_btn) {
            // The chosen speed travels to the camera screen as the int extra "speed".
            Intent intent = new Intent(this, AIGestureCameraServoActivity.class);
            intent.putExtra("speed", speed);
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.i(TAG, "onDestroy");
    }
}
