/*
 * Shows the robot's AI feature tiles as pages of up to six in a ViewPager and opens the matching
 * feature screen when a tile is tapped. onCreate first measures the screen and stores dp widths
 * and an aspect flag in the application object, then picks the tile list from the selected robot
 * type, and only then builds the pages in fillViews, because fillViews reads both the aspect flag
 * and that list. setupViews redraws the dot indicator and page text from pageIndex and sumPage,
 * and the page listener updates pageIndex before calling it. The selected page is saved in shared
 * preferences and restored on the next launch.
 */
package robot.kidsmind.com;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.smarx.notchlib.NotchScreenManager;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import robot.kidsmind.com.ai.AIBodySegActivity;
import robot.kidsmind.com.ai.AIEmotionActivity;
import robot.kidsmind.com.ai.AIGestureActivity;
import robot.kidsmind.com.ai.AIImageClassifyActivity;
import robot.kidsmind.com.ai.AsrAutoChatActivity;
import robot.kidsmind.com.ai.AsrControlActivity;
import robot.kidsmind.com.log.Logger;
import robot.kidsmind.com.utils.GlobalUtil;
import robot.kidsmind.com.utils.ImageUtil;

public class AIActivity extends  AppCompatActivity  implements View.OnClickListener{
    private static final String TAG = "AIActivity";
    /**
     * Number of pages, set by fillViews as the rounded-up quotient of the tile count by
     * onePageSize; stays 0 when the list is empty.
     */
    private int sumPage = 0;
    /**
     * Zero-based page currently shown, updated by the page listener and read by setupViews.
     */
    private int pageIndex = 0;
    /**
     * Tiles per page; fillViews has exactly six slot branches (history0 to history5), so raising
     * this leaves extra tiles with no slot.
     */
    private final int onePageSize = 6;
    /**
     * One inflated layout per page, in page order; the adapter holds this same list, so fillViews
     * must fill it before the adapter is created.
     */
    private List<View> verticalViews = new ArrayList<>();
    private LinearLayout mPaginationContainer;
    private TextView page_tips;
    private TextView no_data;
    private ViewPager mViewPager;
    private VerticalAdapter mAdapter;

    /**
     * Pairs a string resource id (the tile label) with a drawable resource id (the tile image);
     * the string id also serves as the tile's key in onClick.
     */
    class ModelItem {
        private int modelResName;
        private int modelResBackground;

        public ModelItem(int ModelResName, int ModelResBackground) {
            this.modelResName = ModelResName;
            this.modelResBackground = ModelResBackground;
        }

        public int getModelResName() {
            return modelResName;
        }

        public int getModelResBackground() {
            return modelResBackground;
        }
    }

    /**
     * 百度源项目标签
     */
    private List<ModelItem> scratchItemBaiduList = new ArrayList<ModelItem>() {
        {
            add(new ModelItem(R.string.model_voice, R.drawable.task_ai_sound));
            add(new ModelItem(R.string.ai_gesture_title, R.drawable.task_ai_hand));
            add(new ModelItem(R.string.ai_emotion_title, R.drawable.task_ai_emotion));
            add(new ModelItem(R.string.ai_machine_learning, R.drawable.task_ai_machine_learning));
            add(new ModelItem(R.string.ai_image_classify, R.drawable.task_ai_goods_recognize));

            add(new ModelItem(R.string.ai_body_seg, R.drawable.task_ai_figure_matting));


        }
    };

    private List<ModelItem> scratchItemCarEngineerList = new ArrayList<ModelItem>() {
        {
           add(new ModelItem(R.string.ai_machine_learning, R.drawable.task_ai_machine_learning));
        }
    };
    /**
     * Tile list actually displayed, filled once in onCreate from one of the two lists above before
     * fillViews runs.
     */
    private List<ModelItem> scratchItemLastList = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // 先请求全屏
        NotchScreenManager.getInstance().setDisplayInNotch(this);
        setContentView(R.layout.activity_ai_list);
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = getWindowManager();
        wm.getDefaultDisplay().getMetrics(dm);
        int scr_width = dm.widthPixels;
        int scr_height = dm.heightPixels;
        float density = dm.density;
        int densityDpi = dm.densityDpi;


        // Converts pixels to dp, e.g. 1920 px at density 2.0 gives 960 dp.
        int screenWidthDP = (int) (scr_width / density);
        int screenHeightDP = (int) (scr_height / density);
        Logger.d(TAG, "width=" + scr_width + ", height=" + scr_height);
        Logger.d(TAG, "screenWidthDP=" + screenWidthDP + ", screenHeightDP=" + screenHeightDP + ", densityDpi=" + densityDpi);
        // The smaller dp dimension is stored as the small width and the larger as the big width,
        // so the values do not depend on orientation.
        if (screenWidthDP > screenHeightDP) {
            ((RobotApplication)getApplication()).setSmallWidth(screenHeightDP);
            ((RobotApplication)getApplication()).setBigWidth(screenWidthDP);
        }else{
            ((RobotApplication)getApplication()).setSmallWidth(screenWidthDP);
            ((RobotApplication)getApplication()).setBigWidth(screenHeightDP);
        }

        // The US locale forces a dot as the decimal separator; under a comma locale the formatted
        // text would not parse with Float.parseFloat.
        DecimalFormat df = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));//格式化小数，不足的补0
        // Ratio rounded to two decimals, e.g. 1080/1920 = 0.5625 gives 0.56, while 768/1024 gives
        // 0.75.
        float hwl = Float.parseFloat(df.format((float)scr_height/scr_width));
        Log.d(TAG, "height/width=" + hwl );

        // With the examples above, 0.56 stays on the default layout and 0.75 switches to the 4:3
        // background and, later in fillViews, the 4:3 page layout.
        if (hwl>=0.6){
            ((RobotApplication)getApplication()).setScreenwl43(true);
            ((ImageView)findViewById(R.id.index_bg)).setImageResource(R.drawable.scratch_history_bg43);
        }else{
            ((RobotApplication)getApplication()).setScreenwl43(false);
        }

        page_tips=(TextView)findViewById(R.id.page_tips);
        // Small width is in dp, as stored above; on screens wider than 400 dp the title is widened
        // to 500 px.
        if (((RobotApplication)getApplication()).getSmallWidth()>400){
            TextView title=(TextView)findViewById(R.id.title);
            RelativeLayout.LayoutParams layoutParams=(RelativeLayout.LayoutParams) title.getLayoutParams();
            layoutParams.width=500;
            title.setLayoutParams(layoutParams);
        }

        findViewById(R.id.exit_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((RobotApplication) getApplication()).playAudio("click.mp3");//播放参数指定的语音文件
                finish();
            }
        });

        // Robot index 5 gets only the machine learning tile; every other index gets the full list.
        if(((RobotApplication)getApplication()).getRobot_select_index() == 5){
            scratchItemLastList.addAll(scratchItemCarEngineerList);
        }else{
            scratchItemLastList.addAll(scratchItemBaiduList);
        }

        no_data=(TextView)findViewById(R.id.no_data);

        mPaginationContainer = (LinearLayout) findViewById(R.id.pageination_container);
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        fillViews();
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                Log.i(TAG,"onPageSelected position= "+position);
                // The page index must be updated before setupViews, which reads it to draw the
                // indicator.
                pageIndex = position;
                setupViews();

                // Saved under the same key read at the end of onCreate, so reopening the screen
                // returns to this page.
                GlobalUtil.setIntSharedPreferences(AIActivity.this, "scratch_example_index", pageIndex);

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Created only after fillViews has populated verticalViews, so the adapter sees all pages
        // from the start.
        mAdapter = new AIActivity.VerticalAdapter(verticalViews);
        mViewPager.setAdapter(mAdapter);
        setupViews();
        // Restores the last saved page without animation, defaulting to the first page.
        int index = GlobalUtil.getIntSharedPreferences(this, "scratch_example_index", 0);
        mViewPager.setCurrentItem(index, false);

    }
    /**
     * Builds one page layout for every six tiles and fills each tile's label, image, tag and click
     * handler; clears the old pages first so a second call does not duplicate them.
     */
    private void fillViews() {
        verticalViews.clear();
        mViewPager.removeAllViews();
        // Rounded-up division, e.g. 6 tiles give 6/6 + 0 = 1 page and 7 tiles give 1 + 1 = 2
        // pages.
        sumPage = scratchItemLastList.size()/onePageSize + ((scratchItemLastList.size()%onePageSize == 0)?0 : 1);
        // With no tiles the no-data text is shown, and tapping it closes the screen; no pages are
        // built and sumPage remains 0.
        if (scratchItemLastList.size()==0){
            no_data.setVisibility(View.VISIBLE);
            no_data.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((RobotApplication) getApplication()).playAudio("click.mp3");//播放参数指定的语音文件
                    finish();
                }
            });
            return ;
        }else{
            no_data.setVisibility(View.GONE);
        }


        View layout = null;

        // Slot index is the tile position modulo six, e.g. tile 7 (index 6) becomes slot 0 of the
        // second page.
        for (int i = 0; i < scratchItemLastList.size(); i++) {
            int currentIndex = i % onePageSize;
            ImageView image = null;

            // Slot 0 starts a new page; the later slots reuse the layout held in this variable, so
            // tiles must be processed in order.
            if (currentIndex == 0) {

                if (((RobotApplication)getApplication()).isScreenwl43()) {
                    layout = getLayoutInflater().inflate(R.layout.history_pager_item43, null);
                }else{
                    layout = getLayoutInflater().inflate(R.layout.history_pager_item, null);
                }

                // Slots are made visible one by one, so on a last page with fewer than six tiles
                // the remaining slots keep their layout-defined visibility.
                layout.findViewById(R.id.history0).setVisibility(View.VISIBLE);
                image = (ImageView) layout.findViewById(R.id.image0);
                TextView name=(TextView)layout.findViewById(R.id.name0);
                name.setText(scratchItemLastList.get(i).getModelResName());


            }else if (currentIndex == 1) {
                layout.findViewById(R.id.history1).setVisibility(View.VISIBLE);
                image = (ImageView) layout.findViewById(R.id.image1);
                TextView name=(TextView)layout.findViewById(R.id.name1);
                name.setText(scratchItemLastList.get(i).getModelResName());
            }else if (currentIndex == 2) {
                layout.findViewById(R.id.history2).setVisibility(View.VISIBLE);
                image = (ImageView) layout.findViewById(R.id.image2);
                TextView name=(TextView)layout.findViewById(R.id.name2);
                name.setText(scratchItemLastList.get(i).getModelResName());
            }else if (currentIndex == 3) {
                layout.findViewById(R.id.history3).setVisibility(View.VISIBLE);
                image = (ImageView) layout.findViewById(R.id.image3);
                TextView name=(TextView)layout.findViewById(R.id.name3);
                name.setText(scratchItemLastList.get(i).getModelResName());
            }else if (currentIndex == 4) {
                layout.findViewById(R.id.history4).setVisibility(View.VISIBLE);
                image = (ImageView) layout.findViewById(R.id.image4);
                TextView name=(TextView)layout.findViewById(R.id.name4);
                name.setText(scratchItemLastList.get(i).getModelResName());
            }else if (currentIndex == 5) {
                layout.findViewById(R.id.history5).setVisibility(View.VISIBLE);
                image = (ImageView) layout.findViewById(R.id.image5);
                TextView name=(TextView)layout.findViewById(R.id.name5);
                name.setText(scratchItemLastList.get(i).getModelResName());
            }



            // The label's string resource id is stored as the image tag, and onClick reads it back
            // to decide which screen to open.
            int tag = scratchItemLastList.get(i).getModelResName();
            image.setTag(tag);

            Glide.with(this)
                    .load(scratchItemLastList.get(i).getModelResBackground())
                    .into(image);

            image.setOnClickListener(this);

            // The page is added as soon as it is created; the later slots are filled in the same
            // view object, so the list entry gains them too.
            if (currentIndex == 0) {
                verticalViews.add(layout);
            }
        }

    }
    /**
     * Rebuilds the indicator dots and page text from pageIndex and sumPage, clearing the old dots
     * first.
     */
    private void setupViews() {
        int navColor = this.getResources().getColor(R.color.nav_regular);
        int indicatorColor = this.getResources().getColor(R.color.page_indicator_regular);

        mPaginationContainer.removeAllViews();
        if (pageIndex < 0) {
            pageIndex = 1;
        }

        if (sumPage < 0) {
            sumPage = 1;
        }

        Log.i(TAG,"DrawPageIndicator, pageIndex=" + pageIndex + ", sumPage=" + sumPage);


        // A single page or no page shows neither dots nor page text.
        if (sumPage>1){
            ImageUtil.DrawPageIndicator(mPaginationContainer, pageIndex, sumPage, navColor, indicatorColor);
            page_tips.setVisibility(View.VISIBLE);
            // The page number is shown one-based, e.g. pageIndex 1 of 2 pages is passed as 2 and
            // 2.
            page_tips.setText(String.format(getResources().getString(R.string.page_tips_content),pageIndex + 1, sumPage));
        }else{
            page_tips.setVisibility(View.GONE);
        }


    }

    /**
     * Adapter serving the prebuilt page views from the shared list, with no view recycling.
     */
    class VerticalAdapter extends PagerAdapter {
        private List<View> mListViews;
        private int mChildCount = 0;
        public VerticalAdapter(List<View> lv){
            this.mListViews = lv;
        }

        /**
         * Records the current page count so the next getItemPosition calls can force the pages to
         * be rebuilt.
         */
        @Override
        public void notifyDataSetChanged() {
            mChildCount = getCount();
            super.notifyDataSetChanged();
        }

        /**
         * Returns POSITION_NONE for as many calls as there were pages at the last
         * notifyDataSetChanged, so the ViewPager drops and re-creates those pages; after that the
         * default answer is used.
         */
        @Override
        public int getItemPosition(Object object) {
            if ( mChildCount > 0) {
                mChildCount --;
                return POSITION_NONE;
            }
            return super.getItemPosition(object);
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            // Skips removal when the position is positive and no longer exists in the list.
            if(position > 0 && position >= mListViews.size() ) return;
            ((ViewPager)container).removeView(mListViews.get(position));
        }
        @Override
        public int getCount() {
            return mListViews.size();
        }

        /**
         * The page view is inserted at child index 0, and the view itself is returned as the key
         * object, which isViewFromObject compares by identity.
         */
        @Override
        public Object instantiateItem(View container, int position){
            ((ViewPager)container).addView(mListViews.get(position),0);
            return mListViews.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }


    /**
     * Handles taps on tile images: plays the click sound, then starts the screen that matches the
     * tile's label id.
     */
    @Override
    public void onClick(View v) {
        ((RobotApplication) getApplication()).playAudio("click.mp3");//播放参数指定的语音文件
        String lang = ((RobotApplication) getApplication()).getCurrentLanguage();
        // Only Chinese and English are passed on; any other language falls back to Chinese for the
        // page URL below.
        if (!lang.equals("zh") && !lang.equals("en")) {
            lang = "zh";
        }
        // The tag set in fillViews is an Integer, so its text form parses back to the same string
        // resource id.
        int modelName = Integer.valueOf(v.getTag().toString());
        switch (modelName) {
            case R.string.ai_auto_chat: {// 智能聊天
                Intent intent = new Intent(this, AsrAutoChatActivity.class);
                startActivity(intent);
            }
            break;
            case R.string.model_voice:// 声音识别
            {
                Intent intent = new Intent(this, AsrControlActivity.class);
                startActivity(intent);
            }
            break;
            case R.string.ai_image_classify: {// 物品识别
                Intent intent = new Intent(this, AIImageClassifyActivity.class);
                startActivity(intent);
            }
            break;
            case R.string.ai_body_seg: {// 人物分割
                Intent intent = new Intent(this, AIBodySegActivity.class);
                startActivity(intent);
            }
            break;
            case R.string.ai_gesture_title: {// 手势识别
                Intent intent = new Intent(this, AIGestureActivity.class);
                startActivity(intent);
            }
            break;
            case R.string.ai_emotion_title: {// 表情识别
                Intent intent = new Intent(this, AIEmotionActivity.class);
                startActivity(intent);
            }
            break;
            case R.string.ai_machine_learning: {
                // Versions before Android 6.0 (API 23) get a long toast with the
                // unsupported-version text.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    Toast.makeText(this, getResources().getString(R.string.android_version_unsupported), Toast.LENGTH_LONG).show();
                }

                Intent intent1 = new Intent(this, WebviewComPortraitActivity.class);
                intent1.putExtra("isUsingH5Video", true);
                intent1.putExtra("isNeedTts",true);
                // The local machine learning page receives the language chosen above as its lang
                // query parameter, e.g. lang=en.
                intent1.putExtra("loadUrl", "file:///android_asset/txbot/machine_learning.htm?lang=" + lang);
                startActivity(intent1);
            }
            break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.i(TAG, "onDestroy");
    }
}
