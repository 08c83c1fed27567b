/*
 * Runs a settings screen with three controls: a click-sound switch, a switch for the
 * floating-window service and a Chinese/English language choice. When the view is created it reads
 * the stored values from shared preferences, draws each control through setButtonStatus and
 * attaches the click listeners. Turning the floating-window switch on posts a delayed handler
 * message that runs the permission check. If the check passes, FloatWindowService starts; if not,
 * a system settings page opens with request code 111 or 112, and onActivityResult turns the switch
 * back off if permission is still missing. Choosing a new language updates the resource
 * configuration, saves it and restarts IndexActivity in a cleared task.
 */
package robot.kidsmind.com.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Locale;

import robot.kidsmind.com.IndexActivity;
import robot.kidsmind.com.R;
import robot.kidsmind.com.RobotApplication;
import robot.kidsmind.com.SettingsActivity;
import robot.kidsmind.com.floatingview.FloatWindowService;
import robot.kidsmind.com.log.Logger;
import robot.kidsmind.com.utils.GlobalUtil;

/**
 * Must be hosted by a SettingsActivity, because onAttach casts the activity and every listener
 * uses mAct.
 */
public class SceneManageFragment extends Fragment{

    private static final String TAG = "SceneManageFragment";
    private SettingsActivity mAct;
    private TextView audio_btn;
    private TextView audio_btn_tips;
    private TextView power_btn;
    private TextView power_btn_tips;
    private SceneManageHandler mHandler;

    private int audio_control = 1;  //1 for open, 0 for close
    /**
     * Same encoding as audio_control: 1 means the floating-window switch is on, 0 means off.
     */
    private int power_control = 1;

    /**
     * Holds "zh" or "en" after a button tap, but may hold another device language code when loaded
     * at startup.
     */
    private String kids_robot_language = "zh";
    private TextView china_title_btn;
    private TextView eng_title_btn;

    @Override
    public void onAttach( Activity activity) {
        // The cast runs before super, so attaching to any other activity type throws
        // ClassCastException here.
        mAct = (SettingsActivity) activity;
        super.onAttach(activity);
        Logger.d(TAG, "onAttach");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Logger.d(TAG, "onDetach");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_scene_manage, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Logger.d(TAG, "onViewCreated");

        // Created per view; the listeners and the delayed permission check both post to this
        // handler.
        mHandler = new SceneManageHandler(this);

        audio_btn = (TextView)view.findViewById(R.id.audio_btn);
        china_title_btn = (TextView)view.findViewById(R.id.china_title_btn);
        eng_title_btn = (TextView)view.findViewById(R.id.eng_title_btn);
        audio_btn_tips = (TextView)view.findViewById(R.id.audio_btn_tips);
        power_btn = (TextView)view.findViewById(R.id.power_btn);
        power_btn_tips = (TextView)view.findViewById(R.id.power_btn_tips);


        int robot_index = ((RobotApplication)mAct.getApplication()).getRobot_select_index();
        // For robot indexes 6 and 7, the floating-window row and its divider are hidden, so that
        // switch cannot be reached.
        if(robot_index == 6 || robot_index == 7) {
            view.findViewById(R.id. power_float_setting_layout).setVisibility(View.GONE);
            view.findViewById(R.id. space_line2).setVisibility(View.GONE);
        }

        // The default of 1 means both switches show as on when nothing has been stored yet.
        power_control = GlobalUtil.getIntSharedPreferences(mAct.getApplication(),"power_control", 1);

        audio_control = GlobalUtil.getIntSharedPreferences(mAct.getApplication(),"audio_control", 1);
        // The device language is the fallback. If it is neither "zh" nor "en", setButtonStatus(3)
        // leaves both language buttons in their layout default.
        String locale = Locale.getDefault().getLanguage();  //zh - Chinese or en - English
        kids_robot_language = GlobalUtil.getStringSharedPreferences(mAct, "kids_robot_language", locale);
        // Index 2 matches no branch in setButtonStatus, so that call does nothing. Indexes 0 and 1
        // also write the values just read back to preferences.
        setButtonStatus(0);
        setButtonStatus(1);
        setButtonStatus(2);
        setButtonStatus(3);
        registerOnClickListener();
    }

    /**
     * Holds the fragment only weakly, so a delayed message does not keep a detached fragment
     * alive.
     */
    private class SceneManageHandler extends Handler {
        private final WeakReference<SceneManageFragment> mTarget;
        SceneManageHandler(SceneManageFragment target) {
            mTarget = new WeakReference<SceneManageFragment>(target);
        }
        @Override
        public void handleMessage(Message msg) {
            SceneManageFragment target = mTarget.get();
            // Drops the message if the fragment was collected or its activity is closing, since
            // the check shows toasts and opens activities.
            if (target == null || target.mAct.isFinishing()) {
                return;
            }
            switch (msg.what) {
                case 1: //check float window permission
                    target.checkFloatPermission();
                    break;
            }
        }
    }

    private void registerOnClickListener() {
        audio_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips between 1 and 0; setButtonStatus(0) both repaints and saves the new value.
                audio_control = audio_control == 1 ? 0 : 1;
                ((RobotApplication)mAct.getApplication()).playAudio("click.mp3");
                setButtonStatus(0);
            }
        });

        power_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                power_control = power_control == 1 ? 0 : 1;
                ((RobotApplication)mAct.getApplication()).playAudio("click.mp3");
                setButtonStatus(1);

                if (power_control == 1) {
                    // Removing pending checks first means rapid taps queue at most one check,
                    // which runs 500 ms after the last on-tap.
                    mHandler.removeMessages(1);
                    mHandler.sendEmptyMessageDelayed(1, 500);
                } else {
                    // Only stops the service when the application reports it open. Turning the
                    // switch off needs no permission handling.
                    if (((RobotApplication) mAct.getApplication()).isFloatServiceOpen()) {
                        Intent i = new Intent(mAct, FloatWindowService.class);
                        mAct.stopService(i);
                    }
                }
            }
        });

        china_title_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((RobotApplication)mAct.getApplication()).playAudio("click.mp3");
                // Each language button selects its own language; tapping the one already chosen
                // changes nothing.
                if (!kids_robot_language.equals("zh")) {
                    kids_robot_language = "zh";
                    changeAppLanguage(Locale.SIMPLIFIED_CHINESE);
                }
                // Repaints even when the language did not change.
                setButtonStatus(3);
            }
        });

        eng_title_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((RobotApplication)mAct.getApplication()).playAudio("click.mp3");
                if (!kids_robot_language.equals("en")) {
                    kids_robot_language = "en";
                    changeAppLanguage(Locale.ENGLISH);
                }
                setButtonStatus(3);
            }
        });
    }

    /**
     * Switches the locale for the whole app. After the 500 ms delay the task is rebuilt, so every
     * screen reloads its strings.
     */
    private void changeAppLanguage(Locale locale) {
        Resources resources = getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration config = resources.getConfiguration();
        // Changes the Configuration object owned by resources, then applies it with
        // updateConfiguration.
        config.locale = locale;
        resources.updateConfiguration(config, dm);
        GlobalUtil.saveLanguageSetting(getActivity(), locale);

        // This Handler is bound to the calling thread's looper, which is the main thread when the
        // call comes from a click listener.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(mAct, IndexActivity.class);
                // CLEAR_TASK together with NEW_TASK removes every activity in the task, so none
                // keeps strings from the old locale. finish closes this screen as well.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
                mAct.startActivity(intent);
                mAct.finish();
            }
        }, 500);
    }

    /**
     * Maps index 0 to the audio switch, 1 to the floating-window switch and 3 to the language
     * buttons. For 0 and 1 it also saves the value, so each repaint writes preferences.
     */
    private void setButtonStatus(int index) {
        if (index == 0) {
            if (audio_control == 1) {
                audio_btn.setBackgroundResource(R.drawable.toggle_button_open);
                audio_btn_tips.setText(R.string.btn_open);
            } else {
                audio_btn.setBackgroundResource(R.drawable.toggle_button_close);
                audio_btn_tips.setText(R.string.btn_close);
            }
            GlobalUtil.setIntSharedPreferences(mAct.getApplication(), "audio_control", audio_control);
        } else if (index == 1){
            if (power_control == 1) {
                power_btn.setBackgroundResource(R.drawable.toggle_button_open);
                power_btn_tips.setText(R.string.btn_open);
            } else {
                power_btn.setBackgroundResource(R.drawable.toggle_button_close);
                power_btn_tips.setText(R.string.btn_close);
            }

            GlobalUtil.setIntSharedPreferences(mAct.getApplication(), "power_control", power_control);
        } else if (index == 3) {
            if (kids_robot_language.equals("zh")) {
                china_title_btn.setBackgroundResource(R.drawable.select_language_focus);
                eng_title_btn.setBackgroundResource(R.drawable.select_language_blur);
            } else if (kids_robot_language.equals("en")) {
                china_title_btn.setBackgroundResource(R.drawable.select_language_blur);
                eng_title_btn.setBackgroundResource(R.drawable.select_language_focus);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult");
        // Code 111 belongs to the overlay permission page. Below API 23 this branch does nothing,
        // so the switch stays as it was.
        if (requestCode == 111) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(mAct)) {
                    power_control = 0;
                    setButtonStatus(1);
                    Toast.makeText(mAct, R.string.no_float_permisssion, Toast.LENGTH_LONG).show();
                } else {
                    startPowerService();
                }
            }
        } else if (requestCode == 112) {
            // Code 112 belongs to the app details page; the app op is checked again after the user
            // returns.
            if (isFloatWindowOptAllowed(mAct)) {
                startPowerService();
            } else {
                power_control = 0;
                setButtonStatus(1);
                Toast.makeText(mAct, R.string.no_float_permisssion, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Below API 23, most devices start the service without any check. Only the two listed
     * manufacturers are asked for the app op. From API 23 on, the overlay permission decides.
     */
    private void checkFloatPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Lowercasing makes the match ignore case, so any capitalisation of either
            // manufacturer name takes the app-op path.
            if(!"xiaomi".equals(Build.MANUFACTURER.toLowerCase()) && !"meizu".equals(Build.MANUFACTURER.toLowerCase())){
                startPowerService();
            } else {  //for xiaomi and meizu, check the float window app op first
                if (isFloatWindowOptAllowed(mAct)) {
                    startPowerService();
                } else{
                    askForOpenPermission(1);
                }
            }
        } else {
            //above 6.0  use SYSTEM_ALERT_WINDOW permission
            if (Settings.canDrawOverlays(mAct)) {
                startPowerService();
            } else { //donot start float window service if you have not permission
                // If the settings page cannot be opened (for example, no activity handles the
                // intent), the switch is turned off and saved so it does not show on without a
                // service.
                try {
                    askForOpenPermission(0);
                } catch (Exception e) {
                    e.printStackTrace();
                    power_control = 0;
                    setButtonStatus(1);
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private boolean isFloatWindowOptAllowed(Context context) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
        {
            return checkOpt(context, 24);
        }
        else
        {
            return (context.getApplicationInfo().flags & (1 << 27)) == 134217728;
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private boolean checkOpt(Context context, int op)
    {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            try {
                Class clazz = Class.forName(manager.getClass().getName());
                Method method = clazz.getDeclaredMethod("checkOp", new Class[]{Integer.TYPE, Integer.TYPE, String.class});
                int property = ((Integer) method.invoke(manager, new Object[]{Integer.valueOf(op), Integer.valueOf(Binder.getCallingUid()), context.getPackageName()})).intValue();
                Logger.d(TAG, "property=" + property);
                return property == AppOpsManager.MODE_ALLOWED;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Logger.d(TAG, "below api 19 can not invoke");
        }
        return false;
    }

    /**
     * Shows the explanation toast first. Type 0 opens the overlay permission page with code 111;
     * any other type opens the app details page through openSpecialFloatSetting with code 112.
     */
    private void askForOpenPermission(int type) {
        Toast.makeText(mAct, R.string.float_permisssion_tips, Toast.LENGTH_LONG).show();
        if (type == 0) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + mAct.getPackageName()));
            mAct.startActivityForResult(intent, 111);
        } else {
            openSpecialFloatSetting();
        }
    }

    //open app details setting page for xiaomi and meizu
    private void openSpecialFloatSetting() {
        Logger.d(TAG, "openSpecialFloatSetting for xiaomi or meizu");
        // The details page has no dedicated overlay toggle, so the user has to find the setting
        // there; the result is re-checked under code 112.
        Intent localIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        localIntent.setData(Uri.fromParts("package", mAct.getPackageName(), null));
        mAct.startActivityForResult(localIntent, 112);
    }

    private void startPowerService() {
        // Does not check whether the service is already running. Calling startService again on a
        // running service delivers another start command rather than a second instance.
        mAct.startService(new Intent(mAct, FloatWindowService.class));
    }
}
