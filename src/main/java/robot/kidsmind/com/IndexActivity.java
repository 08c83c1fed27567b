/*
 * Splash screen that prepares app-wide display settings and then sends the user on. It stores the
 * screen's short and long sides in dp, along with a 4:3-or-wider flag, in the application. On
 * first run it waits for the user agreement and closes if the user declines. After that it plays
 * the logo animation and fetches upgrade data in the background. One second after the fetch ends,
 * it opens MainActivity if a robot was chosen before, or SelectRobotActivity if not, and then
 * finishes.
 */
package robot.kidsmind.com;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;

import com.smarx.notchlib.NotchScreenManager;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import robot.kidsmind.com.log.Logger;
import robot.kidsmind.com.upgrade.UpgradeEntity;
import robot.kidsmind.com.upgrade.UpgradeResultXMLParser;
import robot.kidsmind.com.upgrade.UserAgreementDialog;
import robot.kidsmind.com.utils.GlobalUtil;

public class IndexActivity extends Activity {
    private static final String TAG = "IndexActivity";
    // 升级
    private String upgradeUri = "http://static.example/upgrade/kidsrobot/kidsrobot.xml";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        NotchScreenManager.getInstance().setDisplayInNotch(this);

        setContentView(R.layout.activity_index);

        // 获取屏幕显示信息
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        float density = dm.density;
        int densityDpi = dm.densityDpi;
        // Converts pixels to dp by dividing by density: 1920 px at density 3.0 gives 640 dp. The
        // smaller value is stored as the small width whatever the orientation.
        int screenWidthDP=(int)(width/density);
        int screenHeightDP=(int)(height/density);
        Logger.d(TAG,"width="+width+", height="+height);
        Logger.d(TAG,"screenWidthDP="+screenWidthDP+", screenHeightDP="+screenHeightDP+", densityDpi="+densityDpi);
        if (screenWidthDP>screenHeightDP) {
            ((RobotApplication) this.getApplication()).setSmallWidth(screenHeightDP);
            ((RobotApplication) this.getApplication()).setBigWidth(screenWidthDP);
        }else{
            ((RobotApplication) this.getApplication()).setSmallWidth(screenWidthDP);
            ((RobotApplication) this.getApplication()).setBigWidth(screenHeightDP);
        }
        // US symbols make "0.00" always use a dot, so parseFloat works in locales that write a
        // decimal comma.
        DecimalFormat decimalFormat=new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
        // Height over width rounded to two places, with 0.6 as the threshold: 1080/1920 gives 0.56
        // and counts as 16:9, while 1536/2048 gives 0.75 and takes the 4:3 background.
        float ratio=Float.parseFloat(decimalFormat.format(1.0f*height/width));
        Log.d(TAG, "height/width="+ratio);
        if(ratio>=0.6){
            //屏幕4:3
            ((RobotApplication) this.getApplication()).setScreenwl43(true);
            findViewById(R.id.index_bg).setBackgroundResource(R.drawable.init43);
        }else{
            //屏幕16:9
            ((RobotApplication) this.getApplication()).setScreenwl43(false);
        }

        // 判断是否有同意使用协议标记
        if (GlobalUtil.getIntSharedPreferences(getApplication(), "robot_user_agreement", 0) == 0) {
            final UserAgreementDialog dialog = new UserAgreementDialog(this, R.style.FullDialogTheme);
            dialog.show();

            dialog.setBtnListener(new UserAgreementDialog.BtnListener() {
                @Override
                public void okClick() {
                    dialog.dismiss();
                    // 有同意使用协议标记
                    GlobalUtil.setIntSharedPreferences(getApplication(), "robot_user_agreement", 1);
                    openMainPage();
                }

                @Override
                public void cancelClick() {
                    dialog.dismiss();
                    IndexActivity.this.finish();
                }
            });

        } else {
            openMainPage();
        }
    }

    /**
     * jump main page
     */
    private void openMainPage() {
        ImageView init_img = (ImageView) findViewById(R.id.anim_img);
        init_img.setBackgroundResource(R.anim.index_logo_bg_anim);
        ((AnimationDrawable) init_img.getBackground()).start();

        // 升级检查
        new VersionUpTask(IndexActivity.this).executeOnExecutor(((RobotApplication) getApplication()).getExecutorComm(), upgradeUri);
    }

    /**
     * Keeps the activity weakly so a finished splash screen is not held while the network request
     * runs.
     */
    private class VersionUpTask extends AsyncTask<String, Void, UpgradeEntity> {
        HttpURLConnection urlConnection = null;
        URL url = null;
        private WeakReference<Activity> mActivity;

        public VersionUpTask(Activity activity) {
            mActivity = new WeakReference<Activity>(activity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected UpgradeEntity doInBackground(String... params) {
            UpgradeEntity result = null;

            try {
                Logger.d(TAG, "VersionUpTask doInBackground");

                url = new URL(params[0]);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(4000);// 设置超时
                urlConnection.setReadTimeout(4000);
                UpgradeResultXMLParser parser = new UpgradeResultXMLParser();
                if (urlConnection != null && urlConnection.getInputStream() != null)
                    result = parser.parse(urlConnection
                            .getInputStream());

            } catch (Exception e) {
                e.printStackTrace();
                result = null;
            } finally {
                if (urlConnection != null)
                    urlConnection.disconnect();
            }
            return result;
        }

        @Override
        protected void onPostExecute(UpgradeEntity result) {
            Logger.d(TAG, "VersionUpTask onPostExecute");
            // The result is stored in the application only when it parsed and the activity is
            // still alive.
            if (result == null || mActivity.get() == null || mActivity.get().isFinishing()) {
                Logger.d(TAG, "UpgradeEntity result exception");
            } else {
                Logger.d(TAG, "UpgradeEntity result = " + result.toString());
                ((RobotApplication) (mActivity.get()).getApplication()).setUpgradeEntity(result);
            }

            // Navigation runs whether or not the check succeeded, one second after it ends. The
            // check on finishing keeps a declined or closed splash from opening another screen.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (IndexActivity.this.isFinishing()) {
                        return;
                    }
                    int last_select_model = GlobalUtil.getIntSharedPreferences(getApplication(), "robot_select_index", -1);
                    // -1 means no robot was ever chosen; saved values of 100 or more also lead to
                    // robot selection.
                    if (last_select_model<100 && last_select_model!=-1){
                        ((RobotApplication)getApplication()).setRobot_select_index(last_select_model);
                        Intent main =  new Intent(IndexActivity.this,MainActivity.class);
                        IndexActivity.this.startActivity(main);
                    }else{
                        Intent select =  new Intent(IndexActivity.this,SelectRobotActivity.class);
                        IndexActivity.this.startActivity(select);
                    }

                    IndexActivity.this.finish();
                }
            }, 1000);
        }

    }
}
