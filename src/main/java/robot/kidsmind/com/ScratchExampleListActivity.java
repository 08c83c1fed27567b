/*
 * Shows a paged grid of example tiles for the robot model chosen elsewhere in the app, split into
 * two course kinds, and opens a web-view activity for the tapped tile. onCreate measures the
 * screen and stores its size class on the application object. It then builds every item list in
 * initListData, wires the two kind buttons and calls fillViews. fillViews picks one list by
 * robot_select_index and courseType, copies it into scratchItemLastList, inflates one page view
 * per six items and hands the pages to a VerticalAdapter. setupViews then redraws the page dots
 * and page text from pageIndex and sumPage. The chosen kind and the last page seen for each robot
 * and kind persist in shared preferences, and the lists and both buttons must exist before the
 * first fillViews call.
 */
package robot.kidsmind.com;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.smarx.notchlib.NotchScreenManager;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import robot.kidsmind.com.log.Logger;
import robot.kidsmind.com.utils.GlobalUtil;
import robot.kidsmind.com.utils.ImageUtil;

/**
 * The activity owns every view reference and all list state; each list field stays null until
 * initListData runs, and page views are rebuilt in full on each fillViews call rather than updated
 * in place.
 */
public class ScratchExampleListActivity extends Activity {
    private static final String TAG = "ScratchExampleListActivity";
    /**
     * Copied from the application object in onCreate; it selects the list pair in fillViews, picks
     * the target activity in the tile click handler and forms part of the preference key under
     * which the current page is saved.
     */
    private int robot_select_index = 0;
    private ViewPager mViewPager;
    private LinearLayout mPaginationContainer;
    /**
     * Page count, recomputed by ceiling division in every fillViews call: 26 items give 5 pages,
     * 90 items give 15, and an empty list gives 0.
     */
    private int sumPage=0;
    /**
     * Zero-based page currently shown; fillViews loads it from preferences and onPageSelected
     * overwrites it when the user swipes.
     */
    private int pageIndex=0;
    /**
     * Items per page, one for each of the slots history0 to history5 in both page layouts.
     */
    private final int onePageSize = 6;
    private TextView no_data;
    private TextView btn_knowledge;
    private TextView btn_equipment;
    /**
     * Null until the first fillViews call; after that, a non-null value is how fillViews knows the
     * pager already holds old pages that must be removed.
     */
    private VerticalAdapter mAdapter;
    private TextView page_tips;
    /**
     * One inflated layout per page; the adapter keeps this same list by reference, so clearing it
     * in fillViews also empties what the current adapter reports.
     */
    private List<View> verticalViews = new ArrayList<>();
    /**
     * 0 selects the list ending in Com for a robot and 1 selects its partner; the value is
     * persisted under "scratch_example_course_type" on every change.
     */
    private int courseType = 0;  /*0:科普  1:装备*/
    /**
     * Lists come in pairs per robot, the Com list for kind 0 and the other for kind 1; the last
     * three lists have no Com partner and are used for robots 6, 8 and 9 as chosen in fillViews.
     */
    private List<ModelItem> scratchItemInsectListCom=null;
    private List<ModelItem> scratchItemInsectList=null;
    private List<ModelItem> scratchItemLegoListCom=null;
    private List<ModelItem> scratchItemLegoList=null;
    private List<ModelItem> scratchItemCbrickNewListCom=null;
    private List<ModelItem> scratchItemCbrickNewList=null;
    private List<ModelItem> scratchItemServoListCom=null;
    private List<ModelItem> scratchItemServoList=null;
    private List<ModelItem> scratchItemMpfListCom=null;
    private List<ModelItem> scratchItemMpfList=null;
    private List<ModelItem> scratchItemSteamListCom=null;
    private List<ModelItem> scratchItemSteamList=null;
    private List<ModelItem> scratchItemCodingRobotList=null;
    private List<ModelItem> scratchItemAiProgrammingRobotList=null;
    private List<ModelItem> scratchItemLittleNiuDunList=null;

    /**
     * The list actually on screen; a tile's position in it is the page_type extra sent to the
     * web-view activity, so item order inside each source list is significant.
     */
    private ArrayList<ModelItem> scratchItemLastList = new ArrayList<>();



    /**
     * PagerAdapter whose page objects are the page views themselves, so instantiateItem returns
     * the view it adds and isViewFromObject compares by identity.
     */
    class VerticalAdapter extends PagerAdapter {
        private List<View> mListViews;
        /**
         * Countdown that makes the pager discard its current pages after a data change, instead of
         * keeping them because positions look unchanged.
         */
        private int mChildCount = 0;

        public VerticalAdapter(List<View> mListViews) {
            this.mListViews = mListViews;

        }

        @Override
        public void notifyDataSetChanged() {
            mChildCount = getCount();
            super.notifyDataSetChanged();
        }

        @Override
        public int getItemPosition(Object object) {
            // While the countdown is positive each queried page is reported as POSITION_NONE, so
            // ViewPager destroys it and asks for a fresh one; with 3 pages the first three calls
            // return NONE and later calls fall back to the default answer.
            if (mChildCount > 0) {
                mChildCount--;
                return POSITION_NONE;
            }
            return super.getItemPosition(object);
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            // For any position above zero that lies past the end of the current list, removal is
            // skipped; this happens when fillViews has cleared or shortened verticalViews while
            // the pager still tracks older pages.
            if (position > 0 && position >= mListViews.size()) {
                return;
            }
            ((ViewPager) container).removeView(mListViews.get(position));
        }

        @Override
        public int getCount() {
            return mListViews.size();
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(mListViews.get(position), 0);
            return mListViews.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == (object);
        }

    }




    /**
     * Tile data: a display name resolved once from a string resource, the resource id kept as a
     * tag, and a drawable id for the picture; being an inner class it uses the enclosing
     * activity's resources, so it is only built after onCreate has begun.
     */
    class ModelItem{
        private int modelResBackground;
        /**
         * The string resource id, later set as the tag of the tile's image view.
         */
        private int modelNameTag;
        private String modelResName;
        public ModelItem(int modelNameTag,int modelResBackground){
            this.modelResName=getResources().getString(modelNameTag);
            this.modelResBackground=modelResBackground;
            this.modelNameTag= modelNameTag;
        }
        /**
         * Prefixes the resolved text with the given label and no separator, so "No17." followed by
         * the resolved string becomes a single name beginning with that label.
         */
        public ModelItem(String no,int modelNameTag,int modelResBackground){
            this.modelResName=no+getResources().getString(modelNameTag);
            this.modelResBackground=modelResBackground;
            this.modelNameTag= modelNameTag;
        }
        public String getModelResName() {
            return modelResName;
        }
        public int getModelNameTag() {
            return modelNameTag;
        }
        public int getModelResBackground() {
            return modelResBackground;
        }

    }

    /**
     * Builds every robot's lists on each call, whichever robot is selected, using anonymous
     * ArrayList subclasses whose initializer blocks add the items; all names are resolved from
     * resources at this moment, so they follow the locale active when the activity is created.
     */
    private void initListData(){
        scratchItemInsectListCom=new ArrayList<ModelItem>(){
            {
                add(new ModelItem(R.string.example_sequence,R.drawable.robot_class_sequence));
                add(new ModelItem(R.string.example_loop,R.drawable.robot_class_loop));
                add(new ModelItem(R.string.example_event,R.drawable.robot_class_event));
                add(new ModelItem(R.string.example_event_intensify,R.drawable.robot_class_event_strengthen));
                add(new ModelItem(R.string.example_condition,R.drawable.robot_class_condition));
                add(new ModelItem(R.string.example_condition_intensify,R.drawable.robot_class_condition_strengthen));
                add(new ModelItem(R.string.example_variable,R.drawable.robot_class_variable));
                add(new ModelItem(R.string.example_variable_intensify,R.drawable.robot_class_variable_strengthen));
                add(new ModelItem(R.string.example_sequence_ab,R.drawable.task));
                add(new ModelItem(R.string.example_loop_ab,R.drawable.task));
                add(new ModelItem(R.string.example_event_ab,R.drawable.task));
                add(new ModelItem(R.string.example_event_intensify_ab,R.drawable.task));
                add(new ModelItem(R.string.example_condition_ab,R.drawable.task));
                add(new ModelItem(R.string.example_condition_intensify_ab,R.drawable.task));
                add(new ModelItem(R.string.example_spider_crab,R.drawable.task));
                add(new ModelItem(R.string.example_snatch_car,R.drawable.task));
                // The numbered labels continue counting from the sixteen unnumbered entries above,
                // so "No17." sits at one-based position 17 of this 26-item list.
                add(new ModelItem("No17.",R.string.example_avod,R.drawable.task));
                add(new ModelItem("No18.",R.string.example_hand,R.drawable.task));
                add(new ModelItem("No19.",R.string.example_color,R.drawable.task));
                add(new ModelItem("No20.",R.string.example_led, R.drawable.task));
                add(new ModelItem("No21.",R.string.example_light_intensity, R.drawable.task));
                add(new ModelItem("No22.",R.string.example_sound_intensity, R.drawable.task));
                add(new ModelItem("No23.",R.string.example_g_sensor, R.drawable.task));
                add(new ModelItem("No24.",R.string.example_avod_variable, R.drawable.task));
                add(new ModelItem("No25.",R.string.example_light_intensity_variable, R.drawable.task));
                add(new ModelItem("No26.",R.string.example_sound_intensity_variable, R.drawable.task));
            }
        };

        // Fourteen items, which make three pages: two full pages and one holding two tiles.
        scratchItemInsectList=new ArrayList<ModelItem>(){
            {
                add(new ModelItem(R.string.example_shining_robot, R.drawable.task));
                add(new ModelItem(R.string.example_as_shining_robot_wooden_man, R.drawable.task));
                add(new ModelItem(R.string.example_tarantula_by_gesture, R.drawable.task));
                add(new ModelItem(R.string.example_spider_crab_by_gesture, R.drawable.task));
                add(new ModelItem(R.string.example_quick_shooting_by_gesture, R.drawable.task));
                add(new ModelItem(R.string.example_spider_crab_avoid_obstacles, R.drawable.task));
                add(new ModelItem(R.string.example_tracking_car, R.drawable.task));
                add(new ModelItem(R.string.example_fruit_and_vegetable_war, R.drawable.task));
                add(new ModelItem(R.string.example_crazy_boxer, R.drawable.task));
                add(new ModelItem(R.string.example_block_wrapper, R.drawable.task));
                add(new ModelItem(R.string.example_open_sesame, R.drawable.task));
                add(new ModelItem(R.string.example_quick_shooting, R.drawable.task));
                add(new ModelItem(R.string.example_accurate_transport, R.drawable.task));
                add(new ModelItem(R.string.example_crab_through_the_maze, R.drawable.task));
            }
        };

        // Eleven unnumbered entries come first, so numbering resumes at "No12." and runs to
        // "No21." for a total of 21 items, four pages.
        scratchItemLegoListCom=new ArrayList<ModelItem>(){
            {
                add(new ModelItem(R.string.example_sequence,R.drawable.robot_class_sequence));
                add(new ModelItem(R.string.example_loop,R.drawable.robot_class_loop));
                add(new ModelItem(R.string.example_event,R.drawable.robot_class_event));
                add(new ModelItem(R.string.example_event_intensify,R.drawable.robot_class_event_strengthen));
                add(new ModelItem(R.string.example_condition,R.drawable.robot_class_condition));
                add(new ModelItem(R.string.example_condition_intensify,R.drawable.robot_class_condition_strengthen));
                add(new ModelItem(R.string.example_variable,R.drawable.robot_class_variable));
                add(new ModelItem(R.string.example_variable_intensify,R.drawable.robot_class_variable_strengthen));
                add(new ModelItem(R.string.example_move_battery,R.drawable.task));
                add(new ModelItem(R.string.example_watering_car,R.drawable.task));
                add(new ModelItem(R.string.example_all_direction_fan,R.drawable.task));
                add(new ModelItem("No12.",R.string.example_avod,R.drawable.task));
                add(new ModelItem("No13.",R.string.example_hand,R.drawable.task));
                add(new ModelItem("No14.",R.string.example_color,R.drawable.task));
                add(new ModelItem("No15.",R.string.example_led, R.drawable.task));
                add(new ModelItem("No16.",R.string.example_light_intensity, R.drawable.task));
                add(new ModelItem("No17.",R.string.example_sound_intensity, R.drawable.task));
                add(new ModelItem("No18.",R.string.example_g_sensor, R.drawable.task));
                add(new ModelItem("No19.",R.string.example_avod_variable, R.drawable.task));
                add(new ModelItem("No20.",R.string.example_light_intensity_variable, R.drawable.task));
                add(new ModelItem("No21.",R.string.example_sound_intensity_variable, R.drawable.task));
            }
        };

        // Twenty-four unnumbered entries, then "No25." to "No27." continue the count, giving 27
        // items and five pages.
        scratchItemLegoList=new ArrayList<ModelItem>(){
            {
                add(new ModelItem(R.string.example_wired_ir_sensor_track,R.drawable.task_infrared));
                add(new ModelItem(R.string.example_wired_ir_sensor,R.drawable.task_infrared));
                add(new ModelItem(R.string.example_wired_sound_sensor,R.drawable.task_ai_sound));
                add(new ModelItem(R.string.example_wired_light_sensor,R.drawable.task));
                add(new ModelItem(R.string.example_wireless_fan,R.drawable.task));
                add(new ModelItem(R.string.example_wireless_alarm,R.drawable.task));
                add(new ModelItem(R.string.example_wireless_gate,R.drawable.task));
                add(new ModelItem(R.string.example_wireless_fish,R.drawable.task));
                add(new ModelItem(R.string.example_wireless_seesaw,R.drawable.task));
                add(new ModelItem(R.string.example_wireless_geometer,R.drawable.task));
                add(new ModelItem(R.string.example_wireless_car,R.drawable.task));
                add(new ModelItem(R.string.example_wireless_swing,R.drawable.task));
                add(new ModelItem(R.string.example_wireless_fans,R.drawable.task));
                add(new ModelItem(R.string.example_wireless_draw,R.drawable.task));
                add(new ModelItem(R.string.example_wireless_pollination,R.drawable.task));
                add(new ModelItem(R.string.example_wireless_bus,R.drawable.task));
                add(new ModelItem(R.string.example_wireless_crocodile,R.drawable.task));
                add(new ModelItem(R.string.example_wireless_color_recognition,R.drawable.task));
                add(new ModelItem(R.string.example_wireless_tank,R.drawable.task));
                add(new ModelItem(R.string.example_wireless_mouse,R.drawable.task));
                add(new ModelItem(R.string.example_wireless_truck,R.drawable.task));
                add(new ModelItem(R.string.example_wireless_train,R.drawable.task));
                add(new ModelItem(R.string.example_wireless_duck,R.drawable.task));
                add(new ModelItem(R.string.example_wireless_coloured_lights,R.drawable.task));
                add(new ModelItem("No25.",R.string.example_ai_speech, R.drawable.task_ai_sound));
                add(new ModelItem("No26.",R.string.example_ai_gesture, R.drawable.task_ai_hand));
                add(new ModelItem("No27.",R.string.example_ai_emotion, R.drawable.task_ai_emotion));
            }
        };

        // Same first eleven entries as the Lego Com list, then numbered entries "No12." to
        // "No25.", 25 items in total.
        scratchItemServoListCom=new ArrayList<ModelItem>(){
            {
                add(new ModelItem(R.string.example_sequence,R.drawable.robot_class_sequence));
                add(new ModelItem(R.string.example_loop,R.drawable.robot_class_loop));
                add(new ModelItem(R.string.example_event,R.drawable.robot_class_event));
                add(new ModelItem(R.string.example_event_intensify,R.drawable.robot_class_event_strengthen));
                add(new ModelItem(R.string.example_condition,R.drawable.robot_class_condition));
                add(new ModelItem(R.string.example_condition_intensify,R.drawable.robot_class_condition_strengthen));
                add(new ModelItem(R.string.example_variable,R.drawable.robot_class_variable));
                add(new ModelItem(R.string.example_variable_intensify,R.drawable.robot_class_variable_strengthen));
                add(new ModelItem(R.string.example_move_battery,R.drawable.task));
                add(new ModelItem(R.string.example_watering_car, R.drawable.task));
                add(new ModelItem(R.string.example_all_direction_fan, R.drawable.task));
                add(new ModelItem("No12.",R.string.example_avod,R.drawable.task));
                add(new ModelItem("No13.",R.string.example_hand,R.drawable.task));
                add(new ModelItem("No14.",R.string.example_color,R.drawable.task));
                add(new ModelItem("No15.",R.string.example_led, R.drawable.task));
                add(new ModelItem("No16.",R.string.example_light_intensity, R.drawable.task));
                add(new ModelItem("No17.",R.string.example_sound_intensity, R.drawable.task));
                add(new ModelItem("No18.",R.string.example_g_sensor, R.drawable.task));
                add(new ModelItem("No19.",R.string.example_avod_variable, R.drawable.task));
                add(new ModelItem("No20.",R.string.example_light_intensity_variable, R.drawable.task));
                add(new ModelItem("No21.",R.string.example_sound_intensity_variable, R.drawable.task));
                add(new ModelItem("No22.",R.string.example_bus_sensor_hand,R.drawable.task));
                add(new ModelItem("No23.",R.string.example_bus_sensor_color,R.drawable.task));
                add(new ModelItem("No24.",R.string.example_bus_sensor_light, R.drawable.task));
                add(new ModelItem("No25.",R.string.example_bus_sensor_ir, R.drawable.task));
            }
        };

        // Entries set0 through set88 plus one final entry make 90 items, which divide evenly into
        // 15 full pages.
        scratchItemServoList=new ArrayList<ModelItem>(){
            {
                add(new ModelItem(R.string.example_servo_set0,R.drawable.task));
                add(new ModelItem(R.string.example_servo_set1,R.drawable.task));
                add(new ModelItem(R.string.example_servo_set2,R.drawable.task));
                add(new ModelItem(R.string.example_servo_set3,R.drawable.task));
                add(new ModelItem(R.string.example_servo_set4,R.drawable.task));
                add(new ModelItem(R.string.example_servo_set5,R.drawable.task));
                add(new ModelItem(R.string.example_servo_set6,R.drawable.task));
                add(new ModelItem(R.string.example_servo_set7,R.drawable.task));
                add(new ModelItem(R.string.example_servo_set8,R.drawable.task));
                add(new ModelItem(R.string.example_servo_set9,R.drawable.task));
                add(new ModelItem(R.string.example_servo_set10,R.drawable.task));
                add(new ModelItem(R.string.example_servo_set11,R.drawable.task));
                add(new ModelItem(R.string.example_servo_set12,R.drawable.task));
                add(new ModelItem(R.string.example_servo_set13,R.drawable.task));
                add(new ModelItem(R.string.example_servo_set14,R.drawable.task));
                add(new ModelItem(R.string.example_servo_set15,R.drawable.task));
                add(new ModelItem(R.string.example_servo_set16,R.drawable.task));
                add(new ModelItem(R.string.example_servo_set17,R.drawable.task));
                add(new ModelItem(R.string.example_servo_set18,R.drawable.task));
                add(new ModelItem(R.string.example_servo_set19,R.drawable.task));
                add(new ModelItem(R.string.example_servo_set20,R.drawable.task));
                add(new ModelItem(R.string.example_servo_set21,R.drawable.task));
                add(new ModelItem(R.string.example_servo_set22,R.drawable.task));
                add(new ModelItem(R.string.example_servo_set23,R.drawable.task));
                add(new ModelItem(R.string.example_servo_set24,R.drawable.task));
                add(new ModelItem(R.string.example_servo_set25,R.drawable.task));
                add(new ModelItem(R.string.example_servo_set26,R.drawable.task));
                add(new ModelItem(R.string.example_servo_set27,R.drawable.task));
                add(new ModelItem(R.string.example_servo_set28,R.drawable.task));
                add(new ModelItem(R.string.example_servo_set29,R.drawable.task));
                add(new ModelItem(R.string.example_servo_set30,R.drawable.task));
                add(new ModelItem(R.string.example_servo_set31,R.drawable.task));
                add(new ModelItem(R.string.example_servo_set32,R.drawable.task));
                add(new ModelItem(R.string.example_servo_set33,R.drawable.task));
                add(new ModelItem(R.string.example_servo_set34,R.drawable.task));
                add(new ModelItem(R.string.example_servo_set35,R.drawable.task));
                add(new ModelItem(R.string.example_servo_set36,R.drawable.task));
                add(new ModelItem(R.string.example_servo_set37,R.drawable.task));
                add(new ModelItem(R.string.example_servo_set38,R.drawable.task));
                add(new ModelItem(R.string.example_servo_set39,R.drawable.task));
                add(new ModelItem(R.string.example_servo_set40,R.drawable.task));
                add(new ModelItem(R.string.example_servo_set41,R.drawable.task));
                add(new ModelItem(R.string.example_servo_set42,R.drawable.task));
                add(new ModelItem(R.string.example_servo_set43,R.drawable.task));
                add(new ModelItem(R.string.example_servo_set44,R.drawable.task));
                add(new ModelItem(R.string.example_servo_set45,R.drawable.task));
                add(new ModelItem(R.string.example_servo_set46,R.drawable.task));
                add(new ModelItem(R.string.example_servo_set47,R.drawable.task));
                add(new ModelItem(R.string.example_servo_set48,R.drawable.task));
                add(new ModelItem(R.string.example_servo_set49,R.drawable.task));
                add(new ModelItem(R.string.example_servo_set50,R.drawable.task));
                add(new ModelItem(R.string.example_servo_set51,R.drawable.task));
                add(new ModelItem(R.string.example_servo_set52,R.drawable.task));
                add(new ModelItem(R.string.example_servo_set53,R.drawable.task));
                add(new ModelItem(R.string.example_servo_set54,R.drawable.task));
                add(new ModelItem(R.string.example_servo_set55,R.drawable.task));
                add(new ModelItem(R.string.example_servo_set56,R.drawable.task));
                add(new ModelItem(R.string.example_servo_set57,R.drawable.task));
                add(new ModelItem(R.string.example_servo_set58,R.drawable.task));
                add(new ModelItem(R.string.example_servo_set59,R.drawable.task));
                add(new ModelItem(R.string.example_servo_set60,R.drawable.task));
                add(new ModelItem(R.string.example_servo_set61,R.drawable.task));
                add(new ModelItem(R.string.example_servo_set62,R.drawable.task));
                add(new ModelItem(R.string.example_servo_set63,R.drawable.task));
                add(new ModelItem(R.string.example_servo_set64,R.drawable.task));
                add(new ModelItem(R.string.example_servo_set65,R.drawable.task));
                add(new ModelItem(R.string.example_servo_set66,R.drawable.task));
                add(new ModelItem(R.string.example_servo_set67,R.drawable.task));
                add(new ModelItem(R.string.example_servo_set68,R.drawable.task));
                add(new ModelItem(R.string.example_servo_set69,R.drawable.task));
                add(new ModelItem(R.string.example_servo_set70,R.drawable.task));
                add(new ModelItem(R.string.example_servo_set71,R.drawable.task));
                add(new ModelItem(R.string.example_servo_set72,R.drawable.task));
                add(new ModelItem(R.string.example_servo_set73,R.drawable.task));
                add(new ModelItem(R.string.example_servo_set74,R.drawable.task));
                add(new ModelItem(R.string.example_servo_set75,R.drawable.task));
                add(new ModelItem(R.string.example_servo_set76,R.drawable.task));
                add(new ModelItem(R.string.example_servo_set77,R.drawable.task));
                add(new ModelItem(R.string.example_servo_set78,R.drawable.task));
                add(new ModelItem(R.string.example_servo_set79,R.drawable.task));
                add(new ModelItem(R.string.example_servo_set80,R.drawable.task));
                add(new ModelItem(R.string.example_servo_set81,R.drawable.task));
                add(new ModelItem(R.string.example_servo_set82,R.drawable.task));
                add(new ModelItem(R.string.example_servo_set83,R.drawable.task));
                add(new ModelItem(R.string.example_servo_set84,R.drawable.task));
                add(new ModelItem(R.string.example_servo_set85,R.drawable.task));
                add(new ModelItem(R.string.example_servo_set86,R.drawable.task));
                add(new ModelItem(R.string.example_servo_set87,R.drawable.task));
                add(new ModelItem(R.string.example_servo_set88,R.drawable.task));

                add(new ModelItem(R.string.example_servo_hank,R.drawable.task));

            }
        };

        // Nine items, two pages; fillViews also uses this list as the kind-0 list for robots 8 and
        // 9.
        scratchItemMpfListCom=new ArrayList<ModelItem>(){
            {
                add(new ModelItem(R.string.example_sequence,R.drawable.robot_class_sequence));
                add(new ModelItem(R.string.example_loop,R.drawable.robot_class_loop));
                add(new ModelItem(R.string.example_event,R.drawable.robot_class_event));
                add(new ModelItem(R.string.example_event_intensify,R.drawable.robot_class_event_strengthen));
                add(new ModelItem(R.string.example_condition,R.drawable.robot_class_condition));
                add(new ModelItem(R.string.example_condition_intensify,R.drawable.robot_class_condition_strengthen));
                add(new ModelItem(R.string.example_variable,R.drawable.robot_class_variable));
                add(new ModelItem(R.string.example_variable_intensify,R.drawable.robot_class_variable_strengthen));
                add(new ModelItem(R.string.example_variable_senior,R.drawable.robot_class_variable_strengthen));
            }
        };

        scratchItemMpfList=new ArrayList<ModelItem>(){
            {
                add(new ModelItem(R.string.example_mpf_assembly_line2, R.drawable.task));
                add(new ModelItem(R.string.example_mpf_assembly_line1, R.drawable.task));
                add(new ModelItem(R.string.example_mpf_assembly_line_ai_vocie, R.drawable.task));
                add(new ModelItem(R.string.example_mpf_assembly_line_ai_hand, R.drawable.task));
                add(new ModelItem(R.string.example_mpf_mine_cutter_linkage, R.drawable.task));
                add(new ModelItem(R.string.example_mpf_mine_cutter_move_turn, R.drawable.task));
                add(new ModelItem(R.string.example_mpf_mine_cutter_move, R.drawable.task));
                add(new ModelItem(R.string.example_mpf_mine_cutter_swing_arm_cutting, R.drawable.task));
                add(new ModelItem(R.string.example_mpf_remote_loader_swing_arm_grab, R.drawable.task));
                add(new ModelItem(R.string.example_mpf_remote_loader_move_grab, R.drawable.task));
                add(new ModelItem(R.string.example_mpf_remote_loader_snatch, R.drawable.task));
            }
        };

        // Five items, a single page, so setupViews hides the page text and draws no dots for this
        // list.
        scratchItemSteamListCom=new ArrayList<ModelItem>(){
            {
                add(new ModelItem(R.string.example_steam_basics_bird,R.drawable.robot_4_0_0));
                add(new ModelItem(R.string.example_steam_basics_knocker,R.drawable.robot_4_0_1));
                add(new ModelItem(R.string.example_steam_basics_mechanical_claw,R.drawable.robot_4_0_2));
                add(new ModelItem(R.string.example_steam_basics_rotating_chair,R.drawable.robot_4_0_3));
                add(new ModelItem(R.string.example_steam_basics_power_car,R.drawable.robot_4_0_4));
            }
        };

        // Fourteen items, each with its own picture rather than the shared task drawable.
        scratchItemSteamList=new ArrayList<ModelItem>(){
            {
                add(new ModelItem(R.string.example_steam_advanced_cycling,R.drawable.robot_4_1_0));
                add(new ModelItem(R.string.example_steam_advanced_four_wheel_drive,R.drawable.robot_4_1_1));
                add(new ModelItem(R.string.example_steam_advanced_shuttle_bus,R.drawable.robot_4_1_2));
                add(new ModelItem(R.string.example_steam_advanced_breaststroke_car,R.drawable.robot_4_1_3));
                add(new ModelItem(R.string.example_steam_advanced_cricket,R.drawable.robot_4_1_4));
                add(new ModelItem(R.string.example_steam_advanced_xuanyalema,R.drawable.robot_4_1_5));
                add(new ModelItem(R.string.example_steam_advanced_reptile,R.drawable.robot_4_1_6));
                add(new ModelItem(R.string.example_steam_advanced_firefighters,R.drawable.robot_4_1_7));
                add(new ModelItem(R.string.example_steam_advanced_road_hero,R.drawable.robot_4_1_8));
                add(new ModelItem(R.string.example_steam_advanced_dumbbell_robot,R.drawable.robot_4_1_9));
                add(new ModelItem(R.string.example_steam_advanced_skiing,R.drawable.robot_4_1_10));
                add(new ModelItem(R.string.example_steam_advanced_helicopter,R.drawable.robot_4_1_11));
                add(new ModelItem(R.string.example_steam_advanced_scorpion,R.drawable.robot_4_1_12));
                add(new ModelItem(R.string.example_steam_advanced_crab,R.drawable.robot_4_1_13));
            }
        };

        // Ten items: the eight shared concept entries plus two sensor entries with their own
        // pictures.
        scratchItemCbrickNewListCom=new ArrayList<ModelItem>(){
            {
                add(new ModelItem(R.string.example_sequence,R.drawable.robot_class_sequence));
                add(new ModelItem(R.string.example_loop,R.drawable.robot_class_loop));
                add(new ModelItem(R.string.example_event,R.drawable.robot_class_event));
                add(new ModelItem(R.string.example_event_intensify,R.drawable.robot_class_event_strengthen));
                add(new ModelItem(R.string.example_condition,R.drawable.robot_class_condition));
                add(new ModelItem(R.string.example_condition_intensify,R.drawable.robot_class_condition_strengthen));
                add(new ModelItem(R.string.example_variable,R.drawable.robot_class_variable));
                add(new ModelItem(R.string.example_variable_intensify,R.drawable.robot_class_variable_strengthen));
                add(new ModelItem(R.string.example_cbrick_new_infrared,R.drawable.task_infrared));
                add(new ModelItem(R.string.example_cbrick_new_ultrasonic,R.drawable.task_ultrasonic));
            }
        };

        // Sixteen items, three pages, each with its own picture.
        scratchItemCbrickNewList=new ArrayList<ModelItem>(){
            {
                add(new ModelItem(R.string.example_cbrick_new_electric_drill,R.drawable.robot_7_1_0));
                add(new ModelItem(R.string.example_cbrick_new_dolphin,R.drawable.robot_7_1_1));
                add(new ModelItem(R.string.example_cbrick_new_dragonfly,R.drawable.robot_7_1_2));
                add(new ModelItem(R.string.example_cbrick_new_glider,R.drawable.robot_7_1_3));
                add(new ModelItem(R.string.example_cbrick_new_automatic_reset_target,R.drawable.robot_7_1_4));
                add(new ModelItem(R.string.example_cbrick_new_electric_gun,R.drawable.robot_7_1_5));
                add(new ModelItem(R.string.example_cbrick_new_treasure_gate,R.drawable.robot_7_1_6));
                add(new ModelItem(R.string.example_cbrick_new_fire_ladder,R.drawable.robot_7_1_7));
                add(new ModelItem(R.string.example_cbrick_new_tracking_car,R.drawable.robot_7_1_8));
                add(new ModelItem(R.string.example_cbrick_new_scorpion_car,R.drawable.robot_7_1_9));
                add(new ModelItem(R.string.example_cbrick_new_watering_car,R.drawable.robot_7_1_10));
                add(new ModelItem(R.string.example_cbrick_new_large_pendulum,R.drawable.robot_7_1_11));
                add(new ModelItem(R.string.example_cbrick_new_carriage_hoist,R.drawable.robot_7_1_12));
                add(new ModelItem(R.string.example_cbrick_new_puddle_jumper,R.drawable.robot_7_1_13));
                add(new ModelItem(R.string.example_cbrick_new_elephant,R.drawable.robot_7_1_14));
                add(new ModelItem(R.string.example_cbrick_new_conveyor_belt,R.drawable.robot_7_1_15));
            }
        };
        // Six items, exactly one full page; fillViews shows this list for robot 6 whatever
        // courseType holds.
        scratchItemCodingRobotList=new ArrayList<ModelItem>(){
            {
                add(new ModelItem(R.string.example_coding_robot_item0,R.drawable.task));
                add(new ModelItem(R.string.example_coding_robot_item1,R.drawable.task));
                add(new ModelItem(R.string.example_coding_robot_item2,R.drawable.task));
                add(new ModelItem(R.string.example_coding_robot_item3,R.drawable.task));
                add(new ModelItem(R.string.example_coding_robot_item4,R.drawable.task));
                add(new ModelItem(R.string.example_coding_robot_item5,R.drawable.task));
            }
        };

        // Seven items, so a second page holds a single tile; shown for robot 8 with kind 1.
        scratchItemAiProgrammingRobotList=new ArrayList<ModelItem>(){
            {
                add(new ModelItem(R.string.example_ai_programming_item0,R.drawable.robot_8_1_0));
                add(new ModelItem(R.string.example_ai_programming_item1,R.drawable.robot_8_1_1));
                add(new ModelItem(R.string.example_ai_programming_item2,R.drawable.robot_8_1_2));
                add(new ModelItem(R.string.example_ai_programming_item3,R.drawable.robot_8_1_3));
                add(new ModelItem(R.string.example_ai_programming_item4,R.drawable.robot_8_1_4));
                add(new ModelItem(R.string.example_ai_programming_item5,R.drawable.robot_8_1_5));
                add(new ModelItem(R.string.example_ai_programming_item6,R.drawable.robot_8_1_6));
            }
        };

        // Four items on one page; shown for robot 9 with kind 1.
        scratchItemLittleNiuDunList=new ArrayList<ModelItem>(){
            {
                add(new ModelItem(R.string.example_little_niudun_item0,R.drawable.task_ai_sound));
                add(new ModelItem(R.string.example_little_niudun_item1,R.drawable.task_ai_emotion));
                add(new ModelItem(R.string.example_little_niudun_item2,R.drawable.task_ai_hand));
                add(new ModelItem(R.string.example_little_niudun_item3,R.drawable.task_ai_machine_learning));
            }
        };
    }





    /**
     * Order matters here: the screen flag must be stored before fillViews chooses a page layout,
     * and the buttons must be found before fillViews, which may hide them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //该标志表示屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        NotchScreenManager.getInstance().setDisplayInNotch(this);
        setContentView(R.layout.activity_scratch_example_list);
        //获取屏幕尺寸
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        float screenDensity = dm.density;
        int screenDensityDPI = dm.densityDpi;
        // Pixels divided by density give dp, truncated by the cast; a 1920 by 1080 pixel screen at
        // density 2.0 gives 960 by 540 dp.
        int screenWidthDP = (int)(screenWidth / screenDensity);
        int screenHeightDP = (int)(screenHeight / screenDensity);

        Logger.d(TAG,"width=" + screenWidth + ", height=" + screenHeight);
        Logger.d(TAG,"screenWidthDP=" + screenWidthDP + ", screenHeightDP=" + screenHeightDP + ", densityDpi=" + screenDensityDPI);

        // The smaller dp dimension is stored as the small width and the larger as the big width
        // whatever the orientation; 960 by 540 dp stores 540 and 960.
        if(screenWidthDP > screenHeightDP){
            ((RobotApplication) getApplication()).setSmallWidth(screenHeightDP);
            ((RobotApplication) getApplication()).setBigWidth(screenWidthDP);
        }
        else{
            ((RobotApplication) getApplication()).setSmallWidth(screenWidthDP);
            ((RobotApplication) getApplication()).setBigWidth(screenHeightDP);
        }

        float height = (float) screenHeight;
        float width = (float) screenWidth;
        // Height over width; 1080 over 1920 is 0.5625, and 1536 over 2048 is 0.75.
        float whrate = height / width;
        //将浮点型保留2位小数保存
        DecimalFormat decimalFormat = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
        whrate = Float.parseFloat(decimalFormat.format(whrate));
        Log.d(TAG, "height/width=" + whrate);

        // Ratios of 0.6 and above, such as 0.75, set the flag and swap the background picture,
        // while 0.56 clears it; fillViews later reads this flag to pick the page layout.
        if(whrate >= 0.6){
            ((RobotApplication) getApplication()).setScreenwl43(true);
            ImageView index_bg_view = (ImageView)findViewById(R.id.index_bg);
            index_bg_view.setImageResource(R.drawable.scratch_history_bg43);
        }
        else {
            ((RobotApplication) getApplication()).setScreenwl43(false);
        }

        // Restores the course kind saved on the last visit, defaulting to 0 on first use.
        courseType = GlobalUtil.getIntSharedPreferences(this,"scratch_example_course_type",0);
        // Must be read before fillViews, which branches on it to choose the list.
        robot_select_index = ((RobotApplication) getApplication()).getRobot_select_index();
        no_data=(TextView) findViewById(R.id.no_data);
        page_tips=(TextView) findViewById(R.id.page_tips);
        mPaginationContainer = (LinearLayout) findViewById(R.id.pageination_container);
        mViewPager = (ViewPager) findViewById(R.id.viewpager);

        initListData();

        // On screens whose smaller side exceeds 400 dp the title is widened; the layout width of
        // 500 is in pixels, not dp.
        if(((RobotApplication) getApplication()).getSmallWidth() > 400) {
            TextView title = (TextView) findViewById(R.id.title);
            RelativeLayout.LayoutParams mLayoutParams =
                    (RelativeLayout.LayoutParams) title.getLayoutParams();
            mLayoutParams.width = 500;
            title.setLayoutParams(mLayoutParams);
        }

        // Plays the click sound through the application object, then closes this screen.
        findViewById(R.id.exit_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((RobotApplication) getApplication()).playAudio("click.mp3");
                finish();
            }
        });
        btn_knowledge = (TextView)findViewById(R.id.btn_knowledge);
        btn_equipment = (TextView)findViewById(R.id.btn_equipment);

        // A tap on the kind already active returns early and skips the rebuild; otherwise it swaps
        // the highlights, saves the new kind and rebuilds all pages for it.
        btn_knowledge.setOnClickListener(new View.OnClickListener() {   //科普
            @Override
            public void onClick(View view) {
                ((RobotApplication) getApplication()).playAudio("click.mp3");
                if(courseType == 0)
                    return;
                else {
                    courseType = 0;
                    btn_knowledge.setBackgroundResource(R.drawable.btn_task_btn_choose_selector);
                    btn_equipment.setBackgroundResource(R.drawable.btn_task_btn_unchoose_selector);
                    GlobalUtil.setIntSharedPreferences(ScratchExampleListActivity.this,
                            "scratch_example_course_type", courseType);
                    fillViews();
                }
            }
        });

        // Mirror of the other button for kind 1, with the same early return when that kind is
        // already active.
        btn_equipment.setOnClickListener(new View.OnClickListener() { //装备
            @Override
            public void onClick(View view) {
                ((RobotApplication) getApplication()).playAudio("click.mp3");
                if(courseType == 1)
                    return;
                else {
                    courseType = 1;
                    btn_knowledge.setBackgroundResource(R.drawable.btn_task_btn_unchoose_selector);
                    btn_equipment.setBackgroundResource(R.drawable.btn_task_btn_choose_selector);
                    GlobalUtil.setIntSharedPreferences(ScratchExampleListActivity.this,
                            "scratch_example_course_type", courseType);
                    fillViews();
                }
            }
        });

        // Sets the initial highlight from the restored kind; the preference write stores the value
        // that was just read back.
        if (courseType == 0) {
            btn_knowledge.setBackgroundResource(R.drawable.btn_task_btn_choose_selector);
            btn_equipment.setBackgroundResource(R.drawable.btn_task_btn_unchoose_selector);
            GlobalUtil.setIntSharedPreferences(this, "scratch_example_course_type",
                    courseType);
        }
        else {
            btn_knowledge.setBackgroundResource(R.drawable.btn_task_btn_unchoose_selector);
            btn_equipment.setBackgroundResource(R.drawable.btn_task_btn_choose_selector);
            GlobalUtil.setIntSharedPreferences(this, "scratch_example_course_type",
                    courseType);
        }

        // The first build runs before the page listener is attached, so fillViews calls setupViews
        // itself; later builds from the buttons run with the listener in place, and a page change
        // caused there also reaches onPageSelected.
        fillViews();
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                Log.i(TAG, "onPageSelected position= " + position);
                // A swipe updates the dots and saves the page under a key per robot and kind, for
                // example "scratch_example_index_2_1" for robot 2 with kind 1.
                pageIndex=position;
                setupViews();

                GlobalUtil.setIntSharedPreferences(ScratchExampleListActivity.this,
                        "scratch_example_index_" + robot_select_index + "_" + courseType,
                        pageIndex);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    /**
     * Rebuilds the whole pager for the current robot and kind: chooses the list, computes the page
     * count, inflates page views, installs a new adapter and restores the saved page.
     */
    private void fillViews() {
        // verticalViews is the same list object the current adapter holds, so after this clear the
        // old adapter already reports zero pages.
        scratchItemLastList.clear();
        verticalViews.clear();
        // Only needed when pages from an earlier build exist; on the first call the pager is still
        // empty.
        if (mAdapter != null) {
            mViewPager.removeAllViews();
        }

        // Each robot index picks its pair of lists by courseType; an index with no branch here,
        // such as 5, leaves the list empty and leads to the no-data path below.
        if(robot_select_index == 0){
            if(courseType == 0)
                scratchItemLastList.addAll(scratchItemInsectListCom);
            else
                scratchItemLastList.addAll(scratchItemInsectList);
        }
        else if(robot_select_index == 1){
            if(courseType == 0)
                scratchItemLastList.addAll(scratchItemLegoListCom);
            else
                scratchItemLastList.addAll(scratchItemLegoList);
        }
         else if(robot_select_index == 2){
            if(courseType == 0)
                scratchItemLastList.addAll(scratchItemServoListCom);
            else
                scratchItemLastList.addAll(scratchItemServoList);
        }
        else if(robot_select_index == 3){
            if(courseType == 0)
                scratchItemLastList.addAll(scratchItemMpfListCom);
            else
                scratchItemLastList.addAll(scratchItemMpfList);
        }
         else if(robot_select_index == 4){
            if(courseType == 0)
                scratchItemLastList.addAll(scratchItemSteamListCom);
            else
                scratchItemLastList.addAll(scratchItemSteamList);
        }

        else if(robot_select_index == 6){
            // Robot 6 has a single list, so both kind buttons are hidden, and nothing in this
            // activity makes them visible again.
            scratchItemLastList.addAll(scratchItemCodingRobotList);
            btn_knowledge.setVisibility(View.GONE);
            btn_equipment.setVisibility(View.GONE);
        }

        else if(robot_select_index == 7){
            if(courseType == 0)
                scratchItemLastList.addAll(scratchItemCbrickNewListCom);
            else
                scratchItemLastList.addAll(scratchItemCbrickNewList);
        }

        else if(robot_select_index == 8){
            // Robots 8 and 9 share the Mpf Com list for kind 0 and each has its own list for kind
            // 1.
            if(courseType == 0)
                scratchItemLastList.addAll(scratchItemMpfListCom);
            else
                scratchItemLastList.addAll(scratchItemAiProgrammingRobotList);
        }
        else if(robot_select_index == 9){
            if(courseType == 0)
                scratchItemLastList.addAll(scratchItemMpfListCom);
            else
                scratchItemLastList.addAll(scratchItemLittleNiuDunList);
        }

        // Ceiling division: 26 items give 26 / 6 = 4 with remainder 2, so 5 pages; 12 items give
        // exactly 2.
        if (scratchItemLastList.size() % onePageSize == 0) {
            sumPage = scratchItemLastList.size() / onePageSize;
        } else {
            sumPage = scratchItemLastList.size() / onePageSize + 1;
        }

        // With nothing to show, the pager area is replaced by the no-data text, and tapping that
        // text closes the screen.
        if (scratchItemLastList.size() == 0) {
            no_data.setVisibility(View.VISIBLE);
            mPaginationContainer.setVisibility(View.GONE);
            page_tips.setVisibility(View.GONE);
            no_data.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((RobotApplication) getApplication()).playAudio("click.mp3");
                    finish();
                }
            });
            if (mAdapter != null) {
                // Tells the old adapter, now empty through the shared list, to drop its pages;
                // setupViews is not called on this path.
                mViewPager.getAdapter().notifyDataSetChanged();
            }
            return;
        } else {
            no_data.setVisibility(View.GONE);
            mPaginationContainer.setVisibility(View.VISIBLE);
            page_tips.setVisibility(View.VISIBLE);
        }

        // each page layout holds six items
        View itemViewLayout = null;

        // Slot i % 6 on the current page receives item i, so item 13 lands in slot 1 of the third
        // page.
        for (int i = 0; i < scratchItemLastList.size(); i++) {
            ImageView image = null;
            // A new page layout is inflated at every sixth item.
            if (i % onePageSize == 0) {

                // The layout variant follows the screen flag stored in onCreate; both variants
                // must define ids history0 to history5, image0 to image5 and name0 to name5.
                if(((RobotApplication) getApplication()).isScreenwl43())
                    itemViewLayout=getLayoutInflater().inflate(R.layout.history_pager_item43,null);
                else
                    itemViewLayout = getLayoutInflater().inflate(R.layout.history_pager_item, null);

                // Each slot is made visible when filled; on a partly filled last page the
                // remaining slots are left as the inflated layout defines them, so 26 items fill
                // only slots 0 and 1 of page five.
                itemViewLayout.findViewById(R.id.history0).setVisibility(View.VISIBLE);
                image = (ImageView) itemViewLayout.findViewById(R.id.image0);

                TextView name0 = (TextView) itemViewLayout.findViewById(R.id.name0);
                name0.setText(scratchItemLastList.get(i).getModelResName());

            } else if (i % onePageSize == 1) {
                itemViewLayout.findViewById(R.id.history1).setVisibility(View.VISIBLE);
                image = (ImageView) itemViewLayout.findViewById(R.id.image1);
                TextView name1 = (TextView) itemViewLayout.findViewById(R.id.name1);
                name1.setText(scratchItemLastList.get(i).getModelResName());

            } else if (i % onePageSize == 2) {
                itemViewLayout.findViewById(R.id.history2).setVisibility(View.VISIBLE);
                image = (ImageView) itemViewLayout.findViewById(R.id.image2);
                TextView name2 = (TextView) itemViewLayout.findViewById(R.id.name2);
                name2.setText(scratchItemLastList.get(i).getModelResName());

            } else if (i % onePageSize == 3) {
                itemViewLayout.findViewById(R.id.history3).setVisibility(View.VISIBLE);
                image = (ImageView) itemViewLayout.findViewById(R.id.image3);
                TextView name3 = (TextView) itemViewLayout.findViewById(R.id.name3);
                name3.setText(scratchItemLastList.get(i).getModelResName());

            } else if (i % onePageSize == 4) {
                itemViewLayout.findViewById(R.id.history4).setVisibility(View.VISIBLE);
                image = (ImageView) itemViewLayout.findViewById(R.id.image4);
                TextView name4 = (TextView) itemViewLayout.findViewById(R.id.name4);
                name4.setText(scratchItemLastList.get(i).getModelResName());

            } else if (i % onePageSize == 5) {
                itemViewLayout.findViewById(R.id.history5).setVisibility(View.VISIBLE);
                image = (ImageView) itemViewLayout.findViewById(R.id.image5);
                TextView name5 = (TextView) itemViewLayout.findViewById(R.id.name5);
                name5.setText(scratchItemLastList.get(i).getModelResName());

            }
            // Stores the string resource id on the image; the click handler below uses the
            // captured position, not this tag.
            image.setTag(scratchItemLastList.get(i).getModelNameTag());

            // Glide loads the drawable resource id into the slot's image view, tied to this
            // activity's lifecycle.
            Glide.with(this)
                    .load(scratchItemLastList.get(i).getModelResBackground())
                    .into(image);
            // Position in the combined list, counted from 0 across pages; the second tile of the
            // third page sends 13 as page_type.
            final int pos=i;
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((RobotApplication) getApplication()).playAudio("click.mp3");
                    // Robots 3, 4, 5, 8 and 9 open the Mpf web view, robot 7 the Cbrick web view,
                    // robot 6 the coding-robot path, and every other index, in practice 0 to 2,
                    // the general web view.
                    if(robot_select_index == 3 || robot_select_index == 4
                            || robot_select_index == 5 || robot_select_index == 8
                            || robot_select_index == 9) {
                        openMpfExampleWebView(pos);
                    }
                    else if(robot_select_index == 7) {
                        openCbrickNewExampleWebView(pos);
                    }
                    else if(robot_select_index == 6) {
                        openCodingRobotExampleWebView(pos);
                    }
                    else
                        openExampleWebView(pos);
                }
            });

            // A page view is added once, at its first item; later items fill slots in that same
            // view object, which is already in the list.
            if ((i % onePageSize) == 0) {
                verticalViews.add(itemViewLayout);
            }

        }
        // A fresh adapter is built on every call, wrapping the shared page list.
        mAdapter = new VerticalAdapter(verticalViews);
        mViewPager.setAdapter(mAdapter);

        // Restores the page saved for this robot and kind, defaulting to the first page; switching
        // kind restores that kind's own saved page.
        pageIndex = GlobalUtil.getIntSharedPreferences(this,
                "scratch_example_index_" + robot_select_index + "_" + courseType,
                0);
        mViewPager.setCurrentItem(pageIndex, false);
        // Called directly because onPageSelected may not fire: the listener is absent on the first
        // build, and setCurrentItem triggers no callback when the page does not change.
        setupViews();
    }

    /**
     * Redraws the page indicator and the page text from pageIndex and sumPage; called after every
     * build and on every swipe.
     */
    private void setupViews() {
        int indicatorSelectedColor = getResources().getColor(R.color.nav_regular);
        int indicatorUnSelectedColor = getResources().getColor(R.color.page_indicator_regular);
        // The indicator is rebuilt from scratch each time rather than updated.
        mPaginationContainer.removeAllViews();
        // Negative values are replaced with 1 before drawing.
        if (pageIndex < 0)
            pageIndex = 1;
        if (sumPage < 0)
            sumPage = 1;

        Log.i(TAG, "DrawPageIndicator, pageIndex=" + pageIndex + ", sumPage=" + sumPage);
        // Dots and page text appear only when there is more than one page; the text shows a
        // 1-based page, so pageIndex 2 of 5 pages fills the format with 3 and 5.
        if (sumPage > 1) {
            ImageUtil.DrawPageIndicator(mPaginationContainer, pageIndex, sumPage, indicatorSelectedColor, indicatorUnSelectedColor);
            page_tips.setVisibility(View.VISIBLE);
            page_tips.setText(String.format(getResources().getString(R.string.page_tips_content), pageIndex + 1,sumPage));
        } else {
            page_tips.setVisibility(View.GONE);
        }
    }


    /**
     * Opens the general example web view with the tile position and the current kind, then
     * finishes this screen so Back does not return here.
     */
    private void openExampleWebView(int pageType) {
        Intent mIntent = new Intent(this, WebViewControlActivity.class);
        mIntent.putExtra("page_type", pageType);
        mIntent.putExtra("course_type", courseType);
        startActivity(mIntent);
        finish();
    }

    /**
     * Same extras as the general path but starts the Mpf web view; used for robots 3, 4, 5, 8 and
     * 9.
     */
    private void openMpfExampleWebView(int pageType) {
        Intent mIntent = new Intent(this, WebViewMpfActivity.class);
        mIntent.putExtra("page_type", pageType);
        mIntent.putExtra("course_type", courseType);
        startActivity(mIntent);
        finish();
    }

    /**
     * Starts the Cbrick web view with the tile position and current kind; used for robot 7.
     */
    private void openCbrickNewExampleWebView(int pageType) {
        Intent mIntent = new Intent(this, WebViewCbrickNewActivity.class);
        mIntent.putExtra("page_type", pageType);
        mIntent.putExtra("course_type", courseType);
        startActivity(mIntent);
        finish();
    }

    /**
     * Starts the same activity as the Cbrick path, but sends course_type as 0 whatever kind is
     * active, because robot 6 offers a single list.
     */
    private void openCodingRobotExampleWebView(int pageType) {
        Intent mIntent = new Intent(this, WebViewCbrickNewActivity.class);
        mIntent.putExtra("page_type", pageType);
        mIntent.putExtra("course_type", 0);
        startActivity(mIntent);
        finish();
    }


    /**
     * Only logs the teardown; all state that must survive is already kept in shared preferences.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.i(TAG, "onDestroy");
    }
}
