/*
 * Lets the user draw freehand strokes on a canvas and replays them as movement commands sent to a
 * robot through the BLE service, one sampled point at a time. Each stroke appends its points to
 * one shared list, records a direction code under the stroke's start index and marks its end index
 * as a middle point. Tapping a middle point opens a settings panel whose delay and sound choices
 * are stored on that point as "code&delay&tag" strings. During a run, PathControlHandler drives
 * the steps: message 0 runs changePer for index num, message 1 runs judgeNextPer to advance or
 * finish, message 3 finishes a two-part segment and message 2 opens the device screen. A broadcast
 * receiver registered in onCreate and unregistered in onDestroy keeps ble_connected current, and
 * every command write checks it first.
 */
package robot.kidsmind.com;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.smarx.notchlib.NotchScreenManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import robot.kidsmind.com.log.Logger;

public class PathControlActivity extends Activity {
    private static final String TAG = PathControlActivity.class.getSimpleName();
    private RelativeLayout setting_pars;//轨迹调试系
    private RelativeLayout setting_pars_layout_delay;//轨迹调试延时设置
    private RelativeLayout setting_pars_layout_audio;//轨迹调试音效设置
    private TextView path_setting_title_delay;//轨迹调试延时标题
    private TextView path_setting_title_audio;//轨迹调试音效标题
    private TextView init_tips;
    private ImageButton btn_start;//开始按钮

    /**
     * Holds the delay button currently highlighted in the open panel; parSettingConfirm copies it
     * into last_par_delay, and parSettingCancel restores its look and clears it.
     */
    private TextView last_par_temp_delay;// 当前操作暂存
    private TextView last_par_temp_audio;// 当前操作暂存
    private TextView last_par_delay;// 当前操作
    private TextView last_par_audio;// 当前操作

    /**
     * Index into points of the middle point whose panel is open; judgeClickAction sets it and
     * parSettingConfirm uses it to update that point's hasAction flag.
     */
    private int currentUseKey;
    /**
     * The same list object the MyPoint holds, because getCodeList returns its field, so clearing
     * or adding here edits the point's actions directly.
     */
    private List<String> currentUseCodeList;

    /**
     * True while a path is running; the reset button ignores taps while it is set, and the action
     * thread posts the next step only if it is still set.
     */
    private boolean is_start = false;
    /**
     * Index into drawView's points of the step being executed; onDraw also reads it to place the
     * progress marker.
     */
    private int num = 0;
    private String ble_address = null;
    private boolean ble_connected = false;
    /**
     * Milliseconds indexed by the number after "_" in a delay button's tag, e.g. tag "delay_2"
     * gives 5000.
     */
    private int delayTimeArr[] = {1000, 3000, 5000, 10000, 20000, 30000};// 延时时间

    /**
     * Used both as the "d" suffix on the extra forward command and as the delay in the
     * pending-turn entry "2_900" or "3_900".
     */
    private int turn90Time = 900;//旋转90°需要时间

    /**
     * 250 becomes "FA", so each action code ends in the speed twice, e.g. actionCode[0] is
     * "FF011302FAFA"; the four entries are indexed by the direction codes 0 to 3 used throughout.
     */
    private String speedHex = intToHex(250);//速度
    //FF011302 前--FF011202 后--FF010702 左--FF010802 右
    private String[] actionCode = {"FF011302" + speedHex + speedHex, "FF011202" + speedHex + speedHex,
            "FF010702" + speedHex + speedHex, "FF010802" + speedHex + speedHex};

    /**
     * 用来执行轨迹时发送的命令
     */
    private Thread middleActionThread;
    /**
     * 自定义轨迹view
     */
    private PathControlView drawView;

    /**
     * Uppercase hex with one leading zero added for single-digit results, e.g. 10 gives "0A" and
     * 250 gives "FA".
     */
    private String intToHex(int n) {
        String s = Integer.toHexString(n).toUpperCase();
        if (s.length() == 1)
            s = "0" + s;
        return s;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window flag keeps the screen on while this activity is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_path_control);
        //刘海屏全面屏显示 FLAG
        NotchScreenManager.getInstance().setDisplayInNotch(this);

        init_tips = findViewById(R.id.init_tips);
        // The handler must exist before the start button or any write can post messages to it.
        mHandler = new PathControlHandler(this);
        // The drawing view is built in code and added on top of the main_content layout rather
        // than declared in XML.
        drawView = new PathControlView(this);
        setting_pars = findViewById(R.id.setting_pars);
        setting_pars_layout_delay = findViewById(R.id.setting_pars_layout_delay);
        setting_pars_layout_audio = findViewById(R.id.setting_pars_layout_audio);
        path_setting_title_delay = findViewById(R.id.path_setting_title_delay);
        path_setting_title_audio = findViewById(R.id.path_setting_title_audio);
        ((RelativeLayout) findViewById(R.id.main_content)).addView(drawView);
        findViewById(R.id.exit_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ((RobotApplication) getApplication()).playAudio("click.mp3");
                finish();
            }
        });
        btn_start = findViewById(R.id.start_btn);
        // Toggles between running and stopped; when not connected, connectBluetooth has already
        // scheduled the device screen, so only a click sound plays here.
        btn_start.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!connectBluetooth()) {
                    ((RobotApplication) getApplication()).playAudio("click.mp3");
                    return;
                }
                if (is_start) {
                    ((RobotApplication) getApplication()).playAudio("click.mp3");
                    is_start = false;
                    btn_start.setBackgroundResource(R.drawable.btn_begin_white);
                    stopPath();
                } else {
                    // With no drawn points there is nothing to execute, so the button stays in its
                    // start state.
                    if (drawView.getPoints().size() == 0) {
                        //没有绘制
                        ((RobotApplication) getApplication()).playAudio("click.mp3");
                        return;
                    }
                    is_start = true;
                    btn_start.setBackgroundResource(R.drawable.btn_stop_white);
                    doStart();
                }
            }
        });
        // Reset is blocked during a run because execution reads the points and maps that doReset
        // clears.
        findViewById(R.id.reset_btn).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                ((RobotApplication) getApplication()).playAudio("click.mp3");
                if (is_start) {
                    return;
                }
                drawView.doReset();
            }
        });

        // Registers the receiver and asks the service for connected devices; its reply sets
        // ble_connected, so the start button works only after that broadcast arrives.
        initBleConnection();
    }

    /**
     * Executes step num in one of three ways: a middle point with actions runs them on a thread;
     * an index with a direction entry sends that movement; any other index, such as an
     * intermediate sample, only redraws and advances. Plain samples therefore cost about 200 ms
     * each and send no command.
     */
    private void changePer() {
        Logger.d(TAG, "changePer num=" + num);
        //中间点设置了动作时执行动作，否则按移动方向执行
        if (drawView.getMiddleMap().get(num) != null && drawView.getMiddleMap().get(num).getCodeList().size() > 0) {
            final List<String> arduinoList = drawView.getMiddleMap().get(num).getCodeList();

            // A previous action thread still sleeping is interrupted so two action sequences never
            // run at once.
            if (null != middleActionThread && middleActionThread.isAlive()) {
                middleActionThread.interrupt();
            }
            middleActionThread = null;
            middleActionThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    // Sends the same code stopPath uses, waits 200 ms, then replays each
                    // "code&delayMs&tag" entry in order: FFFF codes play a sound, any other code
                    // is written to the service, and the thread sleeps the entry's delay after
                    // each.
                    try {
                        //启动前先停下
                        writeBluetoothData("FF010900");
                        Thread.sleep(200);
                        int count = arduinoList.size();
                        for (int i = 0; i < count; i++) {
                            String code = arduinoList.get(i).split("&")[0];
                            int delay_time = Integer.valueOf(arduinoList.get(i).split("&")[1]);
                            if (code.startsWith("FFFF")) {
                                playAudioData(code);
                            } else {
                                writeBluetoothData(code);
                            }
                            Thread.sleep(delay_time);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Stopping sets is_start false before interrupting, so an interrupted
                        // sleep lands here without posting the next step.
                        if (is_start) {
                            mHandler.sendEmptyMessage(1);
                        }
                    }
                }
            });
            middleActionThread.start();
        } else {
            /**
             * 获取移动方向，是否需要拐直角
             */
            if (drawView.getMoveDirectionMap().get(num) != null) {
                String resultMoveDirection = drawView.getMoveDirectionMap().get(num);
                String code_real;
                int next_turn_direction;
                int direction;
                /**
                 * 开始直线，并按照直线时间定时
                 */
                if (resultMoveDirection.indexOf("&") != -1) {
                    code_real = resultMoveDirection.split("&")[0];
                    direction = Integer.valueOf(code_real.split("_")[0]);
                    int direct_delay = Integer.valueOf(code_real.split("_")[1]);
                    next_turn_direction = Integer.valueOf(resultMoveDirection.split("&")[1]);
                    writeBluetoothData(actionCode[direction]);
                    Message m = new Message();
                    m.what = 3;
                    m.obj = next_turn_direction;
                    mHandler.sendMessageDelayed(m, direct_delay);
                } else {
                    // A plain entry like "2" sends that move; for left or right it also sends the
                    // forward code with "d900" appended, then advances at once.
                    direction = Integer.valueOf(resultMoveDirection);
                    writeBluetoothData(actionCode[direction]);
                    //左右方向时需额外转90度
                    int turn_vertical = 0;
                    if (direction == 2 || direction == 3) {
                        turn_vertical = turn90Time;
                    }
                    if (turn_vertical > 0) {
                        writeBluetoothData(actionCode[0] + "d" + turn_vertical);
                    }
                    drawView.invalidate();
                    mHandler.sendEmptyMessage(1);
                }
            } else {
                drawView.invalidate();
                mHandler.sendEmptyMessage(1);
            }
        }
    }

    /**
     * Second half of a two-part segment, posted by message 3 after the straight-run delay; it
     * applies the same left/right extra command as the plain branch of changePer before advancing.
     */
    private void changePerAfterTurnVertical(int vertical) {
        writeBluetoothData(actionCode[vertical]);
        int turn_time = 0;
        if (vertical == 2 || vertical == 3) {
            turn_time = turn90Time;
        }
        if (turn_time > 0) {
            writeBluetoothData(actionCode[0] + "d" + turn_time);
        }
        drawView.invalidate();
        mHandler.sendEmptyMessage(1);
    }

    /**
     * Advances num and schedules the next step 200 ms later while points remain; with three points
     * num goes 0, 1, 2, and at 2 the run stops and a toast reports completion.
     */
    private void judgeNextPer() {
        if (num < drawView.getPoints().size() - 1) {
            num++;
            mHandler.sendEmptyMessageDelayed(0, 200);
        } else {
            is_start = false;
            btn_start.setBackgroundResource(R.drawable.btn_begin_white);
            stopPath();
            Toast.makeText(this, R.string.path_execute_over, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Clears any pending step message first so only one step chain runs from index 0.
     */
    private void doStart() {
        ((RobotApplication) getApplication()).playAudio("bad_smile.mp3");
        num = 0;
        mHandler.removeMessages(0);
        mHandler.sendEmptyMessage(0);
    }

    /**
     * Rebuilds the point's action list from the chosen buttons, delay before audio, so a delay
     * waits before the sound plays. Tag "delay_1" gives "0000&3000&delay_1" and tag "audio_4"
     * gives "FFFF4&1000&audio_4"; the tag is kept as the third field so judgeClickAction can
     * re-highlight it.
     */
    public void parSettingConfirm(View v) {
        ((RobotApplication) getApplication()).playAudio("click.mp3");
        last_par_delay = last_par_temp_delay;
        last_par_audio = last_par_temp_audio;
        currentUseCodeList.clear();
        if (last_par_delay != null) {
            int indexDelay = Integer.valueOf(last_par_delay.getTag().toString().split("_")[1]);
            currentUseCodeList.add("0000&" + delayTimeArr[indexDelay] + "&" + last_par_delay.getTag().toString());
        }
        if (last_par_audio != null) {
            int indexAudio = Integer.valueOf(last_par_audio.getTag().toString().split("_")[1]);
            currentUseCodeList.add("FFFF" + indexAudio + "&1000" + "&" + last_par_audio.getTag().toString());
        }
        // hasAction only selects which middle-point bitmap onDraw uses; execution checks the list
        // size itself.
        if (currentUseCodeList.size() == 0) {
            drawView.getMiddleMap().get(currentUseKey).setHasAction(false);
        } else {
            drawView.getMiddleMap().get(currentUseKey).setHasAction(true);
        }
        drawView.invalidate();

        parSettingCancel(null);
    }

    /**
     * Restores the default look of the highlighted buttons, forgets every selection and hides the
     * panel; the point's action list is left unchanged.
     */
    public void parSettingCancel(View v) {
        ((RobotApplication) getApplication()).playAudio("click.mp3");
        if (last_par_temp_delay != null) {
            last_par_temp_delay.setBackgroundResource(R.drawable.btn_path_setting_selector);
            last_par_temp_delay.setTextColor(getResources().getColor(R.color.black));
        }
        if (last_par_temp_audio != null) {
            last_par_temp_audio.setBackgroundResource(R.drawable.btn_path_setting_selector);
            last_par_temp_audio.setTextColor(getResources().getColor(R.color.black));
        }
        last_par_temp_delay = null;
        last_par_temp_audio = null;
        last_par_delay = null;
        last_par_audio = null;
        setting_pars.setVisibility(View.GONE);
    }

    /**
     * Tag "0" shows the delay tab and highlights its title; any other tag shows the audio tab.
     */
    public void parTpyeSetting(View v) {
        ((RobotApplication) getApplication()).playAudio("click.mp3");
        int type = Integer.valueOf(v.getTag().toString());
        if (type == 0) {
            path_setting_title_delay.setTextColor(getResources().getColor(R.color.path_setting_item_choose));
            path_setting_title_audio.setTextColor(getResources().getColor(R.color.white));
            setting_pars_layout_delay.setVisibility(View.VISIBLE);
            setting_pars_layout_audio.setVisibility(View.GONE);
        } else {
            path_setting_title_delay.setTextColor(getResources().getColor(R.color.white));
            path_setting_title_audio.setTextColor(getResources().getColor(R.color.path_setting_item_choose));
            setting_pars_layout_delay.setVisibility(View.GONE);
            setting_pars_layout_audio.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 选中延时
     */
    public void delaySetting(View v) {
        ((RobotApplication) getApplication()).playAudio("click.mp3");
        // Clicking the already highlighted delay button un-highlights it and leaves nothing
        // selected; clicking another moves the highlight, e.g. delay_2 selected then delay_3
        // clicked restores delay_2 and highlights delay_3.
        int delay_time = Integer.valueOf(v.getTag().toString().split("_")[1]);
        if (last_par_temp_delay != null) {
            last_par_temp_delay.setBackgroundResource(R.drawable.btn_path_setting_selector);
            last_par_temp_delay.setTextColor(getResources().getColor(R.color.black));

            if (Integer.valueOf(last_par_temp_delay.getTag().toString().split("_")[1]) == delay_time) {
                last_par_temp_delay = null;
                return;
            }
        }

        v.setBackgroundResource(R.drawable.btn_path_setting_choose_selector);
        ((TextView) v).setTextColor(getResources().getColor(R.color.white));
        last_par_temp_delay = (TextView) v;
    }

    /**
     * 选中音效
     */
    public void audioSetting(View v) {
        ((RobotApplication) getApplication()).playAudio("click.mp3");
        // Same toggle rule as delaySetting, and a newly selected sound is also previewed through
        // playAudioData.
        int index = Integer.valueOf(v.getTag().toString().split("_")[1]);
        if (last_par_temp_audio != null) {
            last_par_temp_audio.setBackgroundResource(R.drawable.btn_path_setting_selector);
            last_par_temp_audio.setTextColor(getResources().getColor(R.color.black));

            if (Integer.valueOf(last_par_temp_audio.getTag().toString().split("_")[1]) == index) {
                last_par_temp_audio = null;
                return;
            }
        }

        v.setBackgroundResource(R.drawable.btn_path_setting_choose_selector);
        ((TextView) v).setTextColor(getResources().getColor(R.color.white));
        last_par_temp_audio = (TextView) v;
        playAudioData("FFFF" + index);
    }

    /**
     * 根据音效码（FFFF+序号）播放对应音效
     */
    private void playAudioData(String code) {
        Log.i("liqy", "playAudioData=" + code);
        // Strips the four-character prefix and maps the remaining index to a sound file, e.g.
        // "FFFF10" gives index 10 and biubiu.mp3; indices outside 0 to 11 leave the name empty.
        String code_real = code.substring(4, code.length());
        int code_index = Integer.valueOf(code_real);
        String audio_name = "";
        switch (code_index) {
            case 0:
                audio_name = "gou.mp3";
                break;
            case 1:
                audio_name = "ao.mp3";
                break;
            case 2:
                audio_name = "dawenhao.mp3";
                break;
            case 3:
                audio_name = "jingbao.mp3";
                break;
            case 4:
                audio_name = "kongbu.mp3";
                break;
            case 5:
                audio_name = "xiao.mp3";
                break;
            case 6:
                audio_name = "hualishu.mp3";
                break;
            case 7:
                audio_name = "pangxie.mp3";
                break;
            case 8:
                audio_name = "guzhang.mp3";
                break;
            case 9:
                audio_name = "yoho.mp3";
                break;
            case 10:
                audio_name = "biubiu.mp3";
                break;
            case 11:
                audio_name = "shuaidao.mp3";
                break;
            default:
                break;
        }

        ((RobotApplication) getApplication()).playAudio(audio_name);
    }

    private void initBleConnection() {
        // register BroadcastReceiver
        IntentFilter filter = new IntentFilter();
        // The receiver acts only on the connected-devices and connection-failed actions; the
        // data-available action is registered but not handled.
        filter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        filter.addAction("amarino.intent.action.ACTION_CONNECTED_DEVICES");
        filter.addAction("amarino.intent.action.CONNECTION_FAILED");
        registerReceiver(receiver, filter);

        Intent serviceIntent = new Intent(this, BluetoothLeServiceNew.class);
        serviceIntent.setAction("amarino.intent.action.ACTION_GET_CONNECTED_DEVICES");
        startService(serviceIntent);
    }

    /**
     * 判断是否通过蓝牙连接了设备
     *
     * @return true 已连接。 false 未连接。
     */
    public boolean connectBluetooth() {
        // Posts message 2 after 10 ms and removes any earlier one, so a burst of failed checks,
        // such as several writes in a row, opens the device screen once.
        if (!ble_connected) {
            mHandler.removeMessages(2);
            mHandler.sendEmptyMessageDelayed(2, 10);
            return false;
        }
        return true;
    }

    private PathControlHandler mHandler;

    private static class PathControlHandler extends Handler {
        /**
         * Holding the activity weakly means queued delayed messages do not keep a finished
         * activity alive; they are dropped once it is gone or finishing.
         */
        private final WeakReference<PathControlActivity> mTarget;

        PathControlHandler(PathControlActivity activity) {
            mTarget = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PathControlActivity activity = mTarget.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            switch (msg.what) {
                case 0:
                    activity.changePer();
                    break;
                case 1:
                    activity.judgeNextPer();
                    break;
                case 3:
                    // msg.obj is the boxed direction from changePer, read back through its string
                    // form.
                    int direction = Integer.valueOf(msg.obj.toString());
                    activity.changePerAfterTurnVertical(direction);
                    break;
                case 2:
                    activity.startActivity(new Intent(activity, DeviceMainBLEActivity.class));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Non-static inner view, so it reads and writes activity fields such as num, init_tips,
     * setting_pars and the panel selections directly.
     */
    public class PathControlView extends View {

        private Path mPath;
        private Paint mPaint, mBitmapPaint;
        private Canvas mCanvas;
        private float mX, mY;
        private int smallWidth;
        private Bitmap middleBitmap, showBitmap;
        private int offsetShowBitmapWidth, offsetShowBitmapHeight, offsetMiddleBitmapWidth, offsetMiddleBitmapHeight,
                startIndex;
        private float startX, startY;

        /**
         * Keyed by the index in points of each stroke's end point.
         */
        private Map<Integer, MyPoint> middleMap = new HashMap<Integer, MyPoint>();// 第几个方格是个中间点
        /**
         * One flat list for all strokes in drawing order; execution walks it by index.
         */
        private List<MyPoint> points = new ArrayList<MyPoint>();// 手势轨迹所有点
        /**
         * Keyed by each stroke's start index; values are a direction digit or a pending turn plus
         * direction such as "3_900&0".
         */
        private Map<Integer, String> moveDirectionMap = new HashMap<Integer, String>();//每个方格拐弯处是否拐直角
        /**
         * Set to the opposite side's turn after a left or right stroke and written under the next
         * stroke's start index in touch_start; only doReset clears it.
         */
        private String autoToVertical = "";//方格中是否只是直线而没有它条线。有：对应直线的方向
        /**
         * Also scaled by 2.5 in addMoveDirection, so an axis counts for direction only after 100
         * px.
         */
        private final float MIN_TOUCH_DISTANCE = 40;// 小于这个距离，不画，最小一段距离。
        private final float ALLOW_CLICK_DISTANCE = 20;// 小于这个距离，不识别滑动
        private final float CLICK_POINT_MISTAKE = 40;//点击本一个点后没有在这个点，而是在这个点为圆心，半径为该参数 的圆中，也判定为该点位

        public List<MyPoint> getPoints() {
            return points;
        }

        public Map<Integer, MyPoint> getMiddleMap() {
            return middleMap;
        }

        public Map<Integer, String> getMoveDirectionMap() {
            return moveDirectionMap;
        }

        public PathControlView(Context context) {
            super(context);
            mCanvas = new Canvas();
            mPath = new Path();
            mPaint = new Paint();
            mPaint.setAntiAlias(true);
            mPaint.setDither(true);
            mPaint.setColor(Color.RED);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(4);
            mPaint.setPathEffect(new DashPathEffect(new float[]{14, 8}, 0));

            mBitmapPaint = new Paint(Paint.DITHER_FLAG);
            // Widths above 400 choose the larger bitmaps; the offsets are half sizes so bitmaps
            // are drawn centred on their points.
            smallWidth = ((RobotApplication) getApplication()).getSmallWidth();
            middleBitmap = BitmapFactory.decodeResource(getResources(),
                    smallWidth > 400 ? R.drawable.path_middle600 : R.drawable.path_middle);
            showBitmap = BitmapFactory.decodeResource(getResources(),
                    smallWidth > 400 ? R.drawable.path_per600 : R.drawable.path_per);
            offsetShowBitmapWidth = showBitmap.getWidth() / 2;
            offsetShowBitmapHeight = showBitmap.getHeight() / 2;
            offsetMiddleBitmapWidth = middleBitmap.getWidth() / 2;
            offsetMiddleBitmapHeight = middleBitmap.getHeight() / 2;
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Middle points are drawn with a bitmap chosen by each point's hasAction flag.
            canvas.drawPath(mPath, mPaint);
            //判断是否有中间点
            if (middleMap.size() > 0) {
                /**
                 * 绘制点
                 */
                for (Integer key : middleMap.keySet()) {
                    float x = middleMap.get(key).getX();
                    float y = middleMap.get(key).getY();
                    if (middleMap.get(key).isHasAction()) {
                        middleBitmap = BitmapFactory.decodeResource(getResources(),
                                smallWidth > 400 ? R.drawable.path_middle_ok600 : R.drawable.path_middle_ok);
                    } else {
                        middleBitmap = BitmapFactory.decodeResource(getResources(),
                                smallWidth > 400 ? R.drawable.path_middle600 : R.drawable.path_middle);
                    }
                    canvas.drawBitmap(middleBitmap, x - offsetMiddleBitmapWidth, y - offsetMiddleBitmapHeight,
                            mBitmapPaint);
                }
            }

            /**
             * 执行时圆
             */
            if (end && num < points.size()) {
                Logger.d(TAG, "num=" + num);
                canvas.drawBitmap(showBitmap, points.get(num).x - offsetShowBitmapWidth,
                        points.get(num).y - offsetShowBitmapHeight, mBitmapPaint);
            }
        }

        private boolean end = false;

        /**
         * Clears every stroke and mapping and sets num to 0, returning the view to its untouched
         * state.
         */
        private void doReset() {
            Logger.d(TAG, "doReset");
            init_tips.setVisibility(View.VISIBLE);
            end = false;
            num = 0;
            autoToVertical = "";
            middleMap.clear();
            moveDirectionMap.clear();
            points.clear();
            mPath.reset();
            invalidate();
        }

        /**
         * Records the stroke start and its index; a pending turn from an earlier left or right
         * stroke is stored under that index for addMoveDirection to merge with.
         */
        private void touch_start(float x, float y) {
            end = true;
            mPath.moveTo(x, y);
            mX = x;
            mY = y;

            startX = mX;
            startY = mY;

            points.add(new MyPoint(mX, mY));
            /*
                执行时，依据移动方向再决定是否改变方向。
             */
            startIndex = points.size() - 1;
            //上一个指令中需要多拐90度
            if (!autoToVertical.isEmpty()) {
                moveDirectionMap.put(startIndex, autoToVertical);
            }
        }

        /**
         * Samples only after moving at least 40 px along either axis, and smooths the path by
         * curving through the previous sample to the midpoint.
         */
        private void touch_move(float x, float y) {
            float dx = Math.abs(x - mX);
            float dy = Math.abs(y - mY);

            if (dx >= MIN_TOUCH_DISTANCE || dy >= MIN_TOUCH_DISTANCE) {
                init_tips.setVisibility(View.GONE);

                mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
                mX = x;
                mY = y;

                points.add(new MyPoint(mX, mY));
                invalidate();
            }
        }

        /**
         * Compares the lift position with the stroke start, not the last sample, to tell a stroke
         * from a tap.
         */
        private void touch_up(float x, float y) {

            float dx = Math.abs(x - startX);
            float dy = Math.abs(y - startY);

            if (dx >= MIN_TOUCH_DISTANCE || dy >= MIN_TOUCH_DISTANCE) {
                mPath.lineTo(mX, mY);
                mCanvas.drawPath(mPath, mPaint);

                //终点记为中间点
                points.add(new MyPoint(mX, mY));
                middleMap.put(points.size() - 1, points.get(points.size() - 1));

                addMoveDirection(x, y);
                Logger.d(TAG, "pointsNum=" + points.size());

                invalidate();
            } else {
                // For a tap, removes the points added since startIndex; then a lift within 20 px
                // on both axes is a tap, while 21 to 39 px is ignored. Start (100,100) and lift
                // (130,110) is ignored; lift (110,105) tests the middle points.
                points.subList(startIndex, points.size()).clear();//删除本次笔画在up前已add的起点及移动采样点，保持其他逻辑不变

                Logger.d(TAG, "touch_up dissX=" + dx + ", dissY=" + dy);
                if (dx > ALLOW_CLICK_DISTANCE || dy > ALLOW_CLICK_DISTANCE) {
                    return;
                }
                //点击方格中间点，判断是需要填充的中间点才有操作，否则没操作。
                //两点之间距离
                judgeClickAction(x, y);
            }
        }

        /**
         * Picks the dominant axis among those with at least 100 px of travel, with screen up as
         * forward (0), down as back (1), left 2 and right 3. Start (0,0) to (150,-300) counts both
         * axes, and dy is larger, so it gives 0; when neither axis reaches 100 px the first branch
         * yields 2.
         */
        private void addMoveDirection(float endX, float endY) {
            float dx = Math.abs(endX - startX);
            float dy = Math.abs(endY - startY);

            //0-前、1-后、2-左、3-右

            /**
             * 判断方向只判断主方向，非垂直直线、水平直线。
             */
            int laterOrBehind = -1; // 纵向方向，-1 表示纵向位移不足
            int leftOrRight = -1; // 横向方向，-1 表示横向位移不足
            if (dy >= MIN_TOUCH_DISTANCE * 2.5) {//* 上下
                if (endY > startY) {
                    laterOrBehind = 1;
                } else {
                    laterOrBehind = 0;
                }
            }
            if (dx >= MIN_TOUCH_DISTANCE * 2.5) {//* 左右
                if (endX > startX) {
                    leftOrRight = 1;
                } else {
                    leftOrRight = 0;
                }
            }
            /**
             * 两个方向都有位移时取位移较大的方向
             */
            int recordDirection = 0;
            if (laterOrBehind == -1) {
                if (leftOrRight == 1) {
                    recordDirection = 3;
                } else {
                    recordDirection = 2;
                }
            } else {
                if (leftOrRight == -1) {
                    if (laterOrBehind == 1) {
                        recordDirection = 1;
                    } else {
                        recordDirection = 0;
                    }
                } else {
                    if (dy > dx) {
                        if (laterOrBehind == 1) {
                            recordDirection = 1;
                        } else {
                            recordDirection = 0;
                        }
                    } else {
                        if (leftOrRight == 1) {
                            recordDirection = 3;
                        } else {
                            recordDirection = 2;
                        }
                    }
                }
            }
            /**
             * 左右移动后，下一段开始前需反向再拐90度。
             */
            if (recordDirection == 2) {
                autoToVertical = "3_" + turn90Time;
            } else if (recordDirection == 3) {
                autoToVertical = "2_" + turn90Time;
            }

            Logger.d(TAG, "addMoveDirection, recordDirection=" + recordDirection);
            //判断以前这个方格，原来是什么线？，同一条线
            if (moveDirectionMap.containsKey(startIndex)) {
                String lastNumber = moveDirectionMap.get(startIndex);
                if (lastNumber.indexOf("_") != -1 &&
                        Integer.valueOf(lastNumber.split("_")[0]) == recordDirection) {
                    moveDirectionMap.put(startIndex, recordDirection + "");
                } else {
                    moveDirectionMap.put(startIndex, moveDirectionMap.get(startIndex) + "&" + recordDirection);
                }
            } else {
                moveDirectionMap.put(startIndex, recordDirection + "");
            }
        }

        /**
         * Opens the panel for the first middle point within 40 px in the map's iteration order and
         * re-highlights the buttons named by the third field of each stored entry. A point at
         * (200,200) and a tap at (220,230) are about 36 px apart, so it matches.
         */
        private void judgeClickAction(float x, float y) {
            if (middleMap.size() > 0) {
                double two_point_distance;
                int key;
                for (Iterator it = middleMap.keySet().iterator(); it.hasNext(); ) {
                    key = (int) it.next();
                    two_point_distance = getTwoPointDistance(
                            middleMap.get(key).getX(), middleMap.get(key).getY(),
                            x, y);
                    Logger.d(TAG, "judgeClickAction, distance=" + two_point_distance);

                    if (two_point_distance <= CLICK_POINT_MISTAKE) {
                        //显示曲线调试栏
                        ((RobotApplication) getApplication()).playAudio("click.mp3");
                        setting_pars.setVisibility(View.VISIBLE);
                        currentUseKey = key;
                        currentUseCodeList = middleMap.get(key).getCodeList();
                        int size = currentUseCodeList.size();
                        String currPar;
                        for (int i = 0; i < size; i++) {
                            currPar = currentUseCodeList.get(i).split("&")[2];
                            if (null == currPar || currPar.isEmpty()) {
                                continue;
                            }
                            String type = currPar.split("_")[0];
                            if ("audio".equals(type)) {
                                last_par_audio = (TextView) setting_pars.findViewWithTag(currPar);
                                last_par_temp_audio = last_par_audio;
                                last_par_audio.setBackgroundResource(R.drawable.btn_path_setting_choose_selector);
                                last_par_audio.setTextColor(getResources().getColor(R.color.white));
                            } else if ("delay".equals(type)) {
                                last_par_delay = (TextView) setting_pars.findViewWithTag(currPar);
                                last_par_temp_delay = last_par_delay;
                                last_par_delay.setBackgroundResource(R.drawable.btn_path_setting_choose_selector);
                                last_par_delay.setTextColor(getResources().getColor(R.color.white));
                            }
                        }
                        Logger.d(TAG, "judgeClickAction, click index=" + key);
                        break;
                    }
                }
            }
        }

        /**
         * Euclidean distance between the two points.
         */
        public double getTwoPointDistance(float p1X, float p1Y, float p2X, float p2Y) {
            return Math.sqrt(Math.pow(p1X - p2X, 2) + Math.pow(p1Y - p2Y, 2));
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touch_start(x, y);
                    break;
                case MotionEvent.ACTION_MOVE:
                    touch_move(x, y);
                    break;
                case MotionEvent.ACTION_UP:
                    touch_up(x, y);
                    break;
            }
            // Returning true keeps MOVE and UP events coming to this view after DOWN.
            return true;
        }

    }

    /**
     * One sampled position plus the actions replayed when execution reaches it; codeList entries
     * have the form "code&delayMs&tag", and hasAction only affects which bitmap is drawn.
     */
    class MyPoint {
        private float x, y;
        private boolean hasAction = false;
        private List<String> codeList;

        public MyPoint(float x, float y) {
            this.x = x;
            this.y = y;
            codeList = new ArrayList<String>();
        }

        public List<String> getCodeList() {
            return codeList;
        }

        public void setCodeList(List<String> codeList) {
            this.codeList = codeList;
        }

        public boolean isHasAction() {
            return hasAction;
        }

        public void setHasAction(boolean hasAction) {
            this.hasAction = hasAction;
        }

        public float getX() {
            return x;
        }

        public void setX(float x) {
            this.x = x;
        }

        public float getY() {
            return y;
        }

        public void setY(float y) {
            this.y = y;
        }
    }

    // 广播监听，接收来自BluetoothLeService的消息
    BroadcastReceiver receiver = new BroadcastReceiver() {
        // Updates the connection state from service broadcasts; a connected-devices broadcast
        // without a DEVICE_STATE extra counts as disconnected.
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action == null) {
                return;
            }
            if ("amarino.intent.action.ACTION_CONNECTED_DEVICES".equals(action)) {
                ble_address = intent.getStringExtra("amarino.intent.extra.CONNECTED_DEVICE_ADDRESSES");
                ble_connected = intent.getBooleanExtra("amarino.intent.extra.DEVICE_STATE", false);
            } else if ("amarino.intent.action.CONNECTION_FAILED".equals(action)) {
                ble_connected = false;
            }
        }

    };

    /**
     * 发数据
     */
    private void writeBluetoothData(String writeData) {
        // The command reaches the service as the extra mWriteMsg on a command.write.data intent;
        // while disconnected it is dropped and the device screen is scheduled instead.
        Logger.d(TAG, "writeBluetoothData=" + writeData);
        if (connectBluetooth()) {
            final Intent intent = new Intent(this, BluetoothLeServiceNew.class);
            intent.setAction("command.write.data");
            intent.putExtra("mWriteMsg", writeData);
            startService(intent);
        }
    }

    /**
     * Removing messages 0, 1 and 3 ends the step chain, and interrupting the action thread cuts
     * its sleep short; the final code is sent only while connected.
     */
    private void stopPath() {
        mHandler.removeMessages(0);
        mHandler.removeMessages(1);
        mHandler.removeMessages(3);

        if (null != middleActionThread && middleActionThread.isAlive()) {
            middleActionThread.interrupt();
        }
        middleActionThread = null;

        if (ble_connected) {
            writeBluetoothData("FF010900");
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registerReceiver call in initBleConnection, and stopPath cancels any
        // pending steps before the activity goes away.
        unregisterReceiver(receiver);
        stopPath();
        super.onDestroy();
        Logger.i(TAG, "onDestroy");
    }
}
