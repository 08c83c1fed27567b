/*
 * Holds app-wide state for the robot app as a custom Application: flags, screen widths,
 * sensor-device maps, a shared thread pool, the database helper, a fetched API token and a single
 * shared MediaPlayer. onCreate sets Glide's view tag id, applies the saved app language, and
 * registers lifecycle callbacks that reapply it to each new activity. It also builds the list of
 * mutable sound-scene words, opens the database helper and starts the token request. Screens reach
 * this state through the getters and setters. The two play methods and stopAudio share one player
 * field, so starting any sound stops and releases the previous one.
 */
package robot.kidsmind.com;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.bumptech.glide.request.target.ViewTarget;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import robot.kidsmind.com.entity.TokenResp;
import robot.kidsmind.com.entity.Wireless;
import robot.kidsmind.com.sqlite.KidsDatabaseHelper;
import robot.kidsmind.com.upgrade.UpgradeEntity;
import robot.kidsmind.com.utils.GlobalUtil;
import robot.kidsmind.com.utils.GsonUtil;
import robot.kidsmind.com.utils.HttpConnector;
import robot.kidsmind.com.utils.IPostListener;

public class RobotApplication extends Application {

    /**
     * The only player this class keeps; each play call releases the previous one through stopAudio
     * before creating a new one, and the field is null when nothing is held or a load failed.
     */
    private MediaPlayer player = null;
    /**
     * Substrings that mark an asset as a scene sound; filled in onCreate and checked by
     * audioControlCheck when sounds are muted.
     */
    private List<String> audioSceneList = null;
    private boolean screenwl43 = false;
    private boolean floatServiceOpen = false;
    private boolean mpfFloatServiceOpen = false;
    private int mpfBrickVersion = 2;
    private boolean devOpen = false;

    private String baiduAiApiToken = null;
    private String mainBoardVersion = null;
    private String insertServoCount = null;
    private int smallWidth = 0;
    private int bigWidth = 0;
    private int robot_select_index = 0;
    /**
     * Starts as the language code of Locale.CHINESE, "zh", until setCurrentLanguage changes it.
     */
    private String currentLanguage = Locale.CHINESE.getLanguage();

    private int bleCodeExeFlag = 0;

    public String getMainBoardVersion() {
        return mainBoardVersion;
    }

    public void setMainBoardVersion(String mainBoardVersion) {
        this.mainBoardVersion = mainBoardVersion;
    }

    public String getInsertServoCount() {
        return insertServoCount;
    }

    public void setInsertServoCount(String insertServoCount) {
        this.insertServoCount = insertServoCount;
    }

    public int getBleCodeExeFlag() {
        return bleCodeExeFlag;
    }

    public void setBleCodeExeFlag(int bleCodeExeFlag) {
        this.bleCodeExeFlag = bleCodeExeFlag;
    }

    private UpgradeEntity upgradeEntity = null;

    // Read and changed by the screens, the GATT callback thread and the service's sensor sweep.
    private Map<String, Wireless> wirelessSensorDeviceMap = new ConcurrentHashMap<>();

    public Map<String, String> getWiredSensorDeviceMap() {
        return wiredSensorDeviceMap;
    }

    public void setWiredSensorDeviceMap(Map<String, String> wiredSensorDeviceMap) {
        this.wiredSensorDeviceMap = wiredSensorDeviceMap;
    }

    /**
     * Plain HashMap, unlike the wireless map; setWiredSensorDeviceMap swaps the whole instance, so
     * callers still holding the old map keep seeing its old contents.
     */
    private Map<String, String> wiredSensorDeviceMap = new HashMap<>();

    public Map<String, String> getFourPinSensorDeviceMap() {
        return fourPinSensorDeviceMap;
    }

    public void setFourPinSensorDeviceMap(Map<String, String> fourPinSensorDeviceMap) {
        this.fourPinSensorDeviceMap = fourPinSensorDeviceMap;
    }

    private Map<String, String> fourPinSensorDeviceMap = new HashMap<>();

    /**
     * Cached pool: creates threads on demand and reuses idle ones, with no upper bound on how many
     * run at once.
     */
    private ExecutorService executorComm = Executors.newCachedThreadPool();

    public ExecutorService getExecutorComm() {
        return executorComm;
    }

    private KidsDatabaseHelper databaseHelper;

    public Map<String, Wireless> getWirelessSensorDeviceMap() {
        return wirelessSensorDeviceMap;
    }

    public String getCurrentLanguage() {
        return currentLanguage;
    }

    public void setCurrentLanguage(String currentLanguage) {
        this.currentLanguage = currentLanguage;
    }

    public boolean isFloatServiceOpen() {
        return floatServiceOpen;
    }

    public void setFloatServiceOpen(boolean floatServiceOpen) {
        this.floatServiceOpen = floatServiceOpen;
    }

    public boolean isMpfFloatServiceOpen() {
        return mpfFloatServiceOpen;
    }

    public void setMpfFloatServiceOpen(boolean mpfFloatServiceOpen) {
        this.mpfFloatServiceOpen = mpfFloatServiceOpen;
    }

    public int getMpfBrickVersion() {
        return mpfBrickVersion;
    }

    public void setMpfBrickVersion(int mpfBrickVersion) {
        this.mpfBrickVersion = mpfBrickVersion;
    }
    public boolean isScreenwl43() {
        return screenwl43;
    }

    public void setScreenwl43(boolean screenwl43) {
        this.screenwl43 = screenwl43;
    }

    public int getBigWidth() {
        return bigWidth;
    }

    public void setBigWidth(int bigWidth) {
        this.bigWidth = bigWidth;
    }

    public int getSmallWidth() {
        return smallWidth;
    }

    public int getRobot_select_index() {
        return robot_select_index;
    }

    public void setRobot_select_index(int robot_select_index) {
        this.robot_select_index = robot_select_index;
    }

    public void setSmallWidth(int smallWidth) {
        this.smallWidth = smallWidth;
    }

    public String getBaiduAiApiToken() {
        return baiduAiApiToken;
    }

    public void setBaiduAiApiToken(String baiduAiApiToken) {
        this.baiduAiApiToken = baiduAiApiToken;
    }

    public boolean isDevOpen() {
        return devOpen;
    }

    public void setDevOpen(boolean devOpen) {
        this.devOpen = devOpen;
    }

    public UpgradeEntity getUpgradeEntity() {
        return upgradeEntity;
    }

    public void setUpgradeEntity(UpgradeEntity upgradeEntity) {
        this.upgradeEntity = upgradeEntity;
    }

    public KidsDatabaseHelper getDatabaseHelper() {
        return databaseHelper;
    }

    public void setDatabaseHelper(KidsDatabaseHelper databaseHelper) {
        this.databaseHelper = databaseHelper;
    }

    /**
     * Posts an empty JSON body to the client-credentials token endpoint. When the reply parses
     * into a TokenResp, its access token is stored through setBaiduAiApiToken. The result arrives
     * later through the listener, so the token stays null until then and is left unchanged when
     * parsing yields null or the request errors.
     */
    public void requestBaiduApiToken() {
        JSONObject parameters = new JSONObject();
        String url = "https://aip.baidubce.com/oauth/2.0/token?grant_type=client_credentials&client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET";
        HttpConnector.getInstance().httpPost(url, parameters.toString(), null, new IPostListener() {
            @Override
            public void httpReqResult(String result) {
                TokenResp resp = GsonUtil.parse(result, TokenResp.class);
                if (resp != null) {
                    String accessToken = resp.getAccess_token();
                    setBaiduAiApiToken(accessToken);
                    Log.i(TAG, "requestBaiduApiToken, accessToken received");
                }
            }

            @Override
            public void doError() {

            }
        });
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs before onCreate; on older platform versions, classes in secondary dex files can't
        // be loaded until MultiDex has been installed.
        MultiDex.install(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Makes Glide store its request under this id instead of the view's default tag, leaving
        // setTag free for the app's own use.
        ViewTarget.setTagId(R.id.tag_glide);
        // Applies the saved locale to the application context at start-up, before any activity
        // exists.
        GlobalUtil.changeAppLanguage(this, GlobalUtil.getAppLocale(this), true);

        // Each activity created afterwards gets the saved locale reapplied if its configuration
        // differs from the setting.
        registerActivityLifecycleCallbacks(callbacks);
        // Matched as substrings of asset names, so "connect" also blocks any name that merely
        // contains it.
        audioSceneList = new ArrayList<String>() {{
            add("fail");
            add("click");
            add("bad_smile");
            add("no");
            add("connect");
            add("discnnect");
            add("delete");
            add("bluetooth");
        }};
        databaseHelper = KidsDatabaseHelper.getInstance(this);
        requestBaiduApiToken();
    }

    /**
     * Returns true to allow playing. With the "audio_control" preference at 1, which is also the
     * default, every sound plays. With any other value, a name containing one of the scene words
     * is blocked. For example, with the preference at 0, "click.mp3" contains "click" and returns
     * false, while a name with none of the words returns true.
     */
    private boolean audioControlCheck(String audioName) {
        int audioOrLightControl = GlobalUtil.getIntSharedPreferences(this, "audio_control", 1);
        if (audioOrLightControl == 1) {
            return true;
        } else {
            int size = audioSceneList.size();
            for (int i = 0; i < size; i++) {
                int indexFlag = audioName.indexOf(audioSceneList.get(i));
                if (indexFlag != -1) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Only onActivityCreated does work; every other callback is empty.
     */
    Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            if (!GlobalUtil.isSameWithSetting(activity)) {
                Locale locale = GlobalUtil.getAppLocale(activity);
                GlobalUtil.changeAppLanguage(activity, locale, true);
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    /**
     * Same flow as playAudio, but hands back the started player. Returns null when the name is
     * blank, the sound is blocked or the asset can't be loaded. The returned object is the shared
     * player field, so the next play call or stopAudio releases it under the caller.
     */
    public MediaPlayer playAudioReBackObj(String audioName) {
        // A null name throws here, because trim is called before any other check.
        if (audioName.trim().isEmpty()) return null;
        boolean playAudioFlag = audioControlCheck(audioName);
        if (!playAudioFlag) { //如果禁止语音播放，则不播放音频
            return null;
        }
        MediaPlayer reMpObj = null;
        try {
            // Stopping first keeps at most one player alive; the new player is assigned to the
            // field before the asset opens, so the catch block can release it.
            stopAudio();
            player = new MediaPlayer();
            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(audioName);
            player.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
            // The descriptor may be closed as soon as setDataSource returns; prepare then loads
            // synchronously on the calling thread.
            assetFileDescriptor.close();
            player.prepare();
            player.start();
            reMpObj = player;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            // On a failed load, the half-set player is released and the field cleared, so a later
            // stopAudio won't touch it.
            player.release();
            player = null;
        }
        return reMpObj;
    }

    /**
     * Returns nothing, but runs the same checks and steps as playAudioReBackObj, including
     * replacing the shared player.
     */
    public void playAudio(String audioName) {
        if(audioName.trim().isEmpty()) return;
        boolean playAudioFlag = audioControlCheck(audioName);
        if (!playAudioFlag) { //如果禁止语音播放，则不播放音频
            return;
        }
        try {
            stopAudio();
            player = new MediaPlayer();
            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(audioName);
            player.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
            assetFileDescriptor.close();
            player.prepare();
            player.start();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            player.release();
            player = null;
        }
    }

    /**
     * Stops and releases the current player and clears the field; does nothing when no player is
     * held.
     */
    public void stopAudio() {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }
}
