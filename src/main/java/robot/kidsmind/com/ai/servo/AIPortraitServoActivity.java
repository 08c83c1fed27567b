/*
 * Shows a portrait menu of seven AI servo examples and opens the chosen one. On create it lets
 * content draw into a display notch and then pushes the title and exit button below it. It also
 * measures the screen in dp and stores the smaller and larger sizes and a wide-aspect flag on
 * RobotApplication. It fills each menu tile from the ModelItem list. On click it plays a sound and
 * starts either a native activity or WebviewComPortraitActivity with a local HTML page.
 */
package robot.kidsmind.com.ai.servo;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.smarx.notchlib.INotchScreen;
import com.smarx.notchlib.NotchScreenManager;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import robot.kidsmind.com.R;
import robot.kidsmind.com.RobotApplication;
import robot.kidsmind.com.WebviewComPortraitActivity;
import robot.kidsmind.com.log.Logger;

public class AIPortraitServoActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "AIPortraitServoActivity";

    /**
     * List order is the tile order: entry i fills image{i}/name{i} in fillViews, but the target it
     * opens is fixed by history{i} in onClick, so reordering entries changes labels without
     * changing what each tile starts. fillViews only knows indices 0 to 6, so the list must not
     * grow past seven.
     */
    private List<ModelItem> scratchItemLastList = new ArrayList<ModelItem>(){
        {
            add(new ModelItem(R.string.servo_example_voice_control, R.drawable.task_ai_sound));
            add(new ModelItem(R.string.servo_example_ai_gesture, R.drawable.task_ai_hand));
            add(new ModelItem(R.string.servo_example_ai_emotion, R.drawable.task_ai_emotion));
            add(new ModelItem(R.string.servo_example_limbs_control,R.drawable.task_ai_emotion));
            add(new ModelItem(R.string.servo_example_face_following,R.drawable.task_ai_emotion));
            add(new ModelItem(R.string.servo_example_machine_learning,R.drawable.task_ai_machine_learning));
            add(new ModelItem(R.string.servo_example_free_activities,R.drawable.task));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keep the screen on while this activity is shown
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_ai_portrait_list);
        ImageButton exit_btn = (ImageButton) findViewById(R.id.exit_btn);
        // setDisplayInNotch lets the layout extend into the notch area, which is why the callback
        // below has to add margins to keep the title and exit button visible.
        NotchScreenManager mNotchScreenManager = NotchScreenManager.getInstance();
        mNotchScreenManager.setDisplayInNotch(this);

        mNotchScreenManager.getNotchInfo(this, new INotchScreen.NotchScreenCallback() {
            @Override
            public void onResult(INotchScreen.NotchScreenInfo notchScreenInfo) {

                Logger.d(TAG,"Is this screen notch = " + notchScreenInfo.hasNotch);

                if (notchScreenInfo.hasNotch) {

                    RelativeLayout title_layout = (RelativeLayout) findViewById(R.id.title_layout);
                    RelativeLayout.LayoutParams titleParams = (RelativeLayout.LayoutParams) title_layout.getLayoutParams();
                    // Each notch rect overwrites the title top margin, so with several rects the
                    // last one's height wins. Margins here are raw pixels, not dp.
                    for (Rect rect : notchScreenInfo.notchRects) {
                        int left = rect.left;
                        int height = rect.height();
                        Logger.d(TAG,"notch screen rect = " + rect.toShortString());
                        Logger.d(TAG,"notch screen rect left = " + left + ", height = " + height);
                        titleParams.topMargin = height;
                        // Notch near the left edge: move the exit button out of its way
                        if(left<100){
                            RelativeLayout.LayoutParams exitParams = (RelativeLayout.LayoutParams) exit_btn.getLayoutParams();
                            exitParams.leftMargin = 80;
                            exitParams.topMargin = height+10;
                            exit_btn.setLayoutParams(exitParams);
                        }
                        title_layout.setLayoutParams(titleParams);
                    }
                }
            }
        });

        // Metrics are in pixels; dividing by density and truncating gives dp. Example: 1080x2340
        // at density 3.0 gives 360x780 dp.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        float density = metrics.density;
        int densityDpi = metrics.densityDpi;
        int screenWidthDP = (int)(width/density);
        int screenHeightDP = (int)(height/density);
        Logger.d(TAG,"width="+width+", height="+height);
        Logger.d(TAG,"screenWidthDP="+screenWidthDP+", screenHeightDP="+screenHeightDP+", densityDpi="+densityDpi);

        // The smaller dp side is stored as the small width whatever the orientation, so the
        // 360x780 example stores small 360, big 780.
        if(screenWidthDP>screenHeightDP){
            ((RobotApplication)this.getApplication()).setSmallWidth(screenHeightDP);
            ((RobotApplication)this.getApplication()).setBigWidth(screenWidthDP);
        }else{
            ((RobotApplication)this.getApplication()).setSmallWidth(screenWidthDP);
            ((RobotApplication)this.getApplication()).setBigWidth(screenHeightDP);
        }

        // Aspect ratio rounded to two decimals
        DecimalFormat decimalFormat=new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
        // Formatting with US symbols keeps '.' as the decimal separator so parseFloat does not
        // fail on locales that use a comma. Example: 1080/2340 = 0.4615 becomes "0.46", below 0.6,
        // so the flag is false. 1536/2048 = 0.75 sets the flag and swaps in the 4:3 background.
        float wl = Float.parseFloat(decimalFormat.format((float)width/(float)height));
        Log.d(TAG, "width/height=" + wl);
        if(wl>=0.6){
            ((RobotApplication)this.getApplication()).setScreenwl43(true);
            ImageView bg = (ImageView)findViewById(R.id.index_bg);
            bg.setImageResource(R.drawable.ai_bg43);
        }else{
            ((RobotApplication)this.getApplication()).setScreenwl43(false);
        }

        // Pressing exit plays the click sound before finishing, so the sound is started before the
        // activity closes.
        exit_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((RobotApplication) getApplication()).playAudio("click.mp3");
                AIPortraitServoActivity.this.finish();
            }
        });

        // Each of the seven tile containers routes to onClick below, which picks the action by
        // view id.
        findViewById(R.id.history0).setOnClickListener(this);
        findViewById(R.id.history1).setOnClickListener(this);
        findViewById(R.id.history2).setOnClickListener(this);
        findViewById(R.id.history3).setOnClickListener(this);
        findViewById(R.id.history4).setOnClickListener(this);
        findViewById(R.id.history5).setOnClickListener(this);
        findViewById(R.id.history6).setOnClickListener(this);
        // Tiles are filled after listeners are attached. Failing views would throw here and stop
        // onCreate.
        fillViews();
        // Below API 23 the activity still runs; the user only gets a long toast.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Toast.makeText(this, this.getResources().getString(R.string.android_version_unsupported), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * For each list index, finds that index's icon and label views and sets the label from the
     * string resource id. It then tags the icon and has Glide load the drawable resource id into
     * it. An index with no matching branch leaves mIconView null.
     */
    private void fillViews() {
        for (int i = 0; i < scratchItemLastList.size(); i++) {
            ImageView mIconView = null;
            if (i == 0) {
                mIconView = (ImageView) this.findViewById(R.id.image0);
                TextView textView = (TextView) this.findViewById(R.id.name0);
                textView.setText(scratchItemLastList.get(i).getModelResName());
            } else if (i == 1) {
                mIconView = (ImageView) this.findViewById(R.id.image1);
                TextView textView = (TextView) this.findViewById(R.id.name1);
                textView.setText(scratchItemLastList.get(i).getModelResName());
            } else if (i == 2) {
                mIconView = (ImageView) this.findViewById(R.id.image2);
                TextView textView = (TextView) this.findViewById(R.id.name2);
                textView.setText(scratchItemLastList.get(i).getModelResName());
            } else if (i == 3) {
                mIconView = (ImageView) this.findViewById(R.id.image3);
                TextView textView = (TextView) this.findViewById(R.id.name3);
                textView.setText(scratchItemLastList.get(i).getModelResName());
            } else if (i == 4) {
                mIconView = (ImageView) this.findViewById(R.id.image4);
                TextView textView = (TextView) this.findViewById(R.id.name4);
                textView.setText(scratchItemLastList.get(i).getModelResName());
            } else if (i == 5) {
                mIconView = (ImageView) this.findViewById(R.id.image5);
                TextView textView = (TextView) this.findViewById(R.id.name5);
                textView.setText(scratchItemLastList.get(i).getModelResName());
            } else if (i == 6) {
                mIconView = (ImageView) this.findViewById(R.id.image6);
                TextView textView = (TextView) this.findViewById(R.id.name6);
                textView.setText(scratchItemLastList.get(i).getModelResName());
            }
            // The tag is the string resource id as an Integer, not the displayed text.
            mIconView.setTag(scratchItemLastList.get(i).getModelResName());
            Glide.with(this).load(scratchItemLastList.get(i).getModelResBackground()).into(mIconView);
        }
    }

    @Override
    public void onClick(View v) {
        ((RobotApplication)this.getApplication()).playAudio("click.mp3");
        // The language is read on every click, so a change made elsewhere applies to the next page
        // opened.
        String language = ((RobotApplication) getApplication()).getCurrentLanguage();
        // Only Chinese and English pages exist; fall back to Chinese
        if(!language.equals("zh") && !language.equals("en")){
            language = "zh";
        }
        // Tiles 0, 1, 2 and 6 open native activities. Tiles 3 to 5 open bundled HTML pages in
        // WebviewComPortraitActivity with video and TTS extras set.
        switch (v.getId()) {
            case R.id.history0:
                startActivity(new Intent(this,AsrControlServoActivity.class));
                break;
            case R.id.history1:
                startActivity(new Intent(this,AIGestureServoActivity.class));
                break;
            case R.id.history2:
                startActivity(new Intent(this,AIEmotionServoActivity.class));
                break;
            case R.id.history3:
                Intent intent3 = new Intent(this,WebviewComPortraitActivity.class);
                intent3.putExtra("isUsingH5Video",true);
                intent3.putExtra("isNeedTts",true);
                // The lang query uses the fallback value, e.g. a "fr" setting loads
                // posenet_limbs_control.htm?lang=zh.
                intent3.putExtra("loadUrl","file:///android_asset/txbot/posenet_limbs_control.htm?lang="+language);
                startActivity(intent3);
                break;
            case R.id.history4:
                Intent intent4 = new Intent(this,WebviewComPortraitActivity.class);
                intent4.putExtra("isUsingH5Video",true);
                intent4.putExtra("isNeedTts",true);
                // This page gets no lang parameter, unlike tiles 3 and 5.
                intent4.putExtra("loadUrl","file:///android_asset/txbot/posenet_face_following.htm");
                startActivity(intent4);
                break;
            case R.id.history5:
                Intent intent5 = new Intent(this,WebviewComPortraitActivity.class);
                intent5.putExtra("isUsingH5Video",true);
                intent5.putExtra("isNeedTts",true);
                intent5.putExtra("loadUrl","file:///android_asset/txbot/machine_learning.htm?lang="+language);
                startActivity(intent5);
                break;
            case R.id.history6:
                startActivity(new Intent(this,AsrFreeActivitiesServoActivity.class));
                break;
        }
    }

    /**
     * Only logs destruction; nothing else here holds resources to release.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.i(TAG,"onDestroy");
    }

    /**
     * Pairs a string resource id for the tile label with a drawable resource id for its icon. Both
     * are plain ints, so a wrong resource type is not caught until fillViews uses it.
     */
    class ModelItem {
        private int modelResName;
        private int modelResBackground;

        public ModelItem(int modelResName, int modelResBackground) {
            this.modelResName = modelResName;
            this.modelResBackground = modelResBackground;
        }

        public int getModelResName() {
            return modelResName;
        }

        public int getModelResBackground() {
            return modelResBackground;
        }
    }
}
