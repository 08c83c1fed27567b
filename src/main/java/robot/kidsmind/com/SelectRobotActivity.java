/*
 * Shows a snapping carousel of robot products split into two lists, one per product type. Two tab
 * buttons switch between the lists, and tapping the centred product opens it. The activity is both
 * the carousel's item-change listener and its scroll-state listener, so it tracks the centred
 * position and keeps a separate last position for each list; the click handler and the tab switch
 * read these shared fields. Opening a product saves its type and position to shared preferences,
 * and onCreate reads them back to restore the same list and item next time. Products with an index
 * of 100 or more open a web page taken from the application's upgrade entity. The others may stop
 * the Bluetooth service, update the application's selection and return to MainActivity.
 */
package robot.kidsmind.com;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.smarx.notchlib.INotchScreen;
import com.smarx.notchlib.NotchScreenManager;
import com.yarolegovich.discretescrollview.DiscreteScrollView;
import com.yarolegovich.discretescrollview.transform.ScaleTransformer;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import robot.kidsmind.com.log.Logger;
import robot.kidsmind.com.utils.GlobalUtil;

/**
 * The listener interfaces are typed to MyAdapter.ViewHolder, so the scroll callbacks below can
 * recolour that holder's text views directly.
 */
public class SelectRobotActivity extends AppCompatActivity implements DiscreteScrollView.ScrollStateChangeListener<SelectRobotActivity.MyAdapter.ViewHolder>, DiscreteScrollView.OnItemChangedListener<SelectRobotActivity.MyAdapter.ViewHolder>{
    private static final String TAG = "SelectRobotActivity";
    private MyAdapter myAdapter;
    private DiscreteScrollView discreteScrollView;
    private ImageButton product_jixie, product_chuangyi;
    /**
     * Read from the launching intent in onCreate. When true, the exit button is shown and back
     * goes to MainActivity instead of using the double-press exit.
     */
    private boolean is_main_enter = false;
    /**
     * Besides the carousel callback, a tap on an off-centre item also writes this before the
     * scroll lands. A second tap on that item during the scroll is therefore already treated as a
     * tap on the centre item.
     */
    private int centerDataPos = 9; // 当前处在于屏幕中间位置的item在RecyclerView中的position
    /**
     * Only the history of the restored type is overwritten in onCreate. For example, a saved type
     * 1 at position 3 leaves this at its default of 9.
     */
    private int historyProgramPos = 9; // 上次编程模块打开的item在RecyclerView中的position
    private int historyBlockPos = 0; // 上次砖头模块打开的item在RecyclerView中的position

    /*
    * currentBlockType == 0, banner展示的是程序设计类型的产品
    * currentBlockType == 1, banner展示的是砌块设计类型的产品
    * */
    private int currentBlockType = 0; // 当前banner展示的是哪种编程类型的产品
    /**
     * Only the exact value "zh" selects the Chinese tab images; any other language code selects
     * the _en variants.
     */
    private String kids_robot_language = "zh";

    /**
     * Stays 0 until the first back press, so that first press always falls outside the 2000 ms
     * window and only shows the tip.
     */
    private long mPressedTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window flags are set before setContentView, so the window has hardware acceleration and
        // keeps the screen on while this screen is showing.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_select_robot);
        NotchScreenManager.getInstance().setDisplayInNotch(this);
        NotchScreenManager.getInstance().getNotchInfo(this, new INotchScreen.NotchScreenCallback() {
            @Override
            public void onResult(INotchScreen.NotchScreenInfo notchScreenInfo) {
                Logger.d(TAG, "Is this screen notch = " + notchScreenInfo.hasNotch);
                if(notchScreenInfo.hasNotch){
                }
            }
        });

        //获取屏幕高度和宽度
        DisplayMetrics dm = new DisplayMetrics();
        // Fills dm with the current display size in pixels, which depends on orientation.
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int widthPixels = dm.widthPixels;
        int heightPixels = dm.heightPixels;
        //高度/宽度
        DecimalFormat df = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
        float ratio = Float.parseFloat(df.format((float)heightPixels / widthPixels));
        Log.d(TAG,"height/width=" + ratio);
        // Example: 1080 / 1920 = 0.5625, formatted as 0.56, keeps the default background; 1536 /
        // 2048 = 0.75 switches to the new_com_bg43 background.
        if(ratio >= 0.6){
            View view = findViewById(R.id.select_robot_bg);
            view.setBackgroundResource(R.drawable.new_com_bg43);
        }

        // Falls back to the system language when no preference has been stored yet.
        kids_robot_language = GlobalUtil.getStringSharedPreferences(SelectRobotActivity.this, "kids_robot_language",
                Locale.getDefault().getLanguage());

        product_jixie = findViewById(R.id.product_jixie);
        product_chuangyi = findViewById(R.id.product_chuangyi);

        product_jixie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeProductTypeAndRefreshList(0);
            }
        });

        product_chuangyi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeProductTypeAndRefreshList(1);
            }
        });

        is_main_enter = getIntent().getBooleanExtra("is_main_enter", false);
        if(is_main_enter){
            ImageButton exit_btn = (ImageButton) findViewById(R.id.exit_btn);
            exit_btn.setVisibility(View.VISIBLE);
            exit_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        // These two values are written only when a product is opened from the carousel, so the
        // screen reopens on the last opened list and item.
        currentBlockType = GlobalUtil.getIntSharedPreferences(getApplication(), "open_product_type_index", 0);
        centerDataPos = GlobalUtil.getIntSharedPreferences(getApplication(), "open_product_data_pos", 9);

        // The restored position becomes the remembered position of the restored list, and the tab
        // images mark that list as focused.
        if(currentBlockType == 1){
            historyBlockPos = centerDataPos;

            if(kids_robot_language.equals("zh")){
                product_jixie.setBackgroundResource(R.drawable.select_robot_ji_xie_default);
                product_chuangyi.setBackgroundResource(R.drawable.select_robot_chuang_yi_focus);
            }else{
                product_jixie.setBackgroundResource(R.drawable.select_robot_ji_xie_default_en);
                product_chuangyi.setBackgroundResource(R.drawable.select_robot_chuang_yi_focus_en);
            }
        }else{
            historyProgramPos = centerDataPos;

            if(kids_robot_language.equals("zh")){
                product_jixie.setBackgroundResource(R.drawable.select_robot_ji_xie_focus);
                product_chuangyi.setBackgroundResource(R.drawable.select_robot_chuang_yi_default);
            }else{
                product_jixie.setBackgroundResource(R.drawable.select_robot_ji_xie_focus_en);
                product_chuangyi.setBackgroundResource(R.drawable.select_robot_chuang_yi_default_en);
            }

        }

        discreteScrollView = (DiscreteScrollView) findViewById(R.id.discrete_scrollView);
        discreteScrollView.setSlideOnFling(true); // 设置滑动时，不是滑动一个产品，而是多个产品
        // Registering this activity as listener drives centerDataPos and the history fields
        // through onCurrentItemChanged and onScrollStart.
        discreteScrollView.addOnItemChangedListener(this);
        discreteScrollView.addScrollStateChangeListener(this);

        if(currentBlockType == 0){ // 显示程序设计类型的产品
            // The adapter must match currentBlockType before scrolling, because centerDataPos is
            // an index into whichever list is shown.
            myAdapter = new MyAdapter(jixieItemList);
        }else{ // 显示砌块设计类型的产品
            myAdapter = new MyAdapter(chuangyiItemList);
        }
        discreteScrollView.setAdapter(myAdapter);
        // Jumps without animation to the restored item; it is an index into the list chosen just
        // above.
        discreteScrollView.scrollToPosition(centerDataPos);
        discreteScrollView.setItemTransitionTimeMillis(150);
        // The centred item is drawn at full size and items further away shrink down to 70 percent.
        discreteScrollView.setItemTransformer(new ScaleTransformer.Builder()
                .setMaxScale(1.0f)
                .setMinScale(0.7f)
                .build());
    }

    /*
    * 切换banner的item的班本，参数Type == 0，展示程序设计的产品； Type == 1，展示砌块设计的产品
    * */
    private void changeProductTypeAndRefreshList(int Type){
        // Tapping the tab that is already active does nothing: no sound, no new adapter, no scroll
        // reset.
        if(Type == currentBlockType){
            return;
        }

        ((RobotApplication) getApplication()).playAudio("click.mp3");

        // Updated before the adapter is rebuilt, so a later open saves the new type together with
        // the position in the new list.
        currentBlockType = Type;

        Log.i(TAG, "changeProductTypeAndRefreshList currentBlockType=" + currentBlockType);

        if(currentBlockType == 0){ // 显示程序设计的产品
            myAdapter = new MyAdapter(jixieItemList);
        }else{ // 显示砌块设计的产品
            myAdapter = new MyAdapter(chuangyiItemList);
        }

        // A fresh adapter replaces the old one instead of swapping its data; its
        // onAttachedToRecyclerView then sets parentRecycler for item taps.
        discreteScrollView.setAdapter(myAdapter);

        if(Type == 0){
            if(kids_robot_language.equals("zh")){
                product_jixie.setBackgroundResource(R.drawable.select_robot_ji_xie_focus);
                product_chuangyi.setBackgroundResource(R.drawable.select_robot_chuang_yi_default);
            }else{
                product_jixie.setBackgroundResource(R.drawable.select_robot_ji_xie_focus_en);
                product_chuangyi.setBackgroundResource(R.drawable.select_robot_chuang_yi_default_en);
            }
            // Restores the list's last centred item. For example, leaving the first list centred
            // at 5 and coming back scrolls to 5, because onCurrentItemChanged kept
            // historyProgramPos at 5.
            discreteScrollView.scrollToPosition(historyProgramPos);
        }else{
            if(kids_robot_language.equals("zh")){
                product_jixie.setBackgroundResource(R.drawable.select_robot_ji_xie_default);
                product_chuangyi.setBackgroundResource(R.drawable.select_robot_chuang_yi_focus);
            }else{
                product_jixie.setBackgroundResource(R.drawable.select_robot_ji_xie_default_en);
                product_chuangyi.setBackgroundResource(R.drawable.select_robot_chuang_yi_focus_en);
            }
            discreteScrollView.scrollToPosition(historyBlockPos);
        }
    }

    /**
     * Field initializers run when the activity object is constructed, before onCreate, so both
     * lists exist when the first adapter is built. Double-brace initialization makes each list an
     * anonymous ArrayList subclass. The default position 9 refers to the tenth entry here.
     */
    private List<RobotItem> jixieItemList = new ArrayList<RobotItem>() {{
        // 程序模块的产品
        add(new RobotItem(R.string.xiao_zhi_xue_ji_xie, R.drawable.product_xiao_zhi_xue_ji_xie, 100, 0, R.string.xiao_zhi_xue_ji_xie_tips));
        add(new RobotItem(R.string.xiao_zhi_xue_dian_dong, R.drawable.product_xiao_zhi_xue_dian_dong, 101, 0, R.string.xiao_zhi_xue_dian_dong_tips));
        add(new RobotItem(R.string.xiao_xiao_ji_xie_shi, R.drawable.product_xiao_xiao_ji_xie_shi, 102, 0, R.string.xiao_xiao_ji_xie_shi_tips));
        add(new RobotItem(R.string.chao_neng_ji_xie_shi, R.drawable.product_chao_neng_ji_xie_shi, 103, 0, R.string.chao_neng_ji_xie_shi_tips));
        add(new RobotItem(R.string.ji_xie_xun_lian_ying, R.drawable.product_ji_xie_xun_lian_ying, 104, 0, R.string.ji_xie_xun_lian_ying_tips));
        add(new RobotItem(R.string.xiao_xiao_ji_qi_ren, R.drawable.product_xiao_xiao_ji_qi_ren, 105, 0, R.string.xiao_xiao_ji_qi_ren_tips));
        add(new RobotItem(R.string.ai_xiao_xiao_ji_qi_ren, R.drawable.product_ai_jiqiren, 8, 0, R.string.ai_xiao_xiao_ji_qi_ren_tips));
        add(new RobotItem(R.string.ji_xie_xue_tang, R.drawable.product_ji_xie_xue_tang, 107, 0, R.string.ji_xie_xue_tang_tips));
        add(new RobotItem(R.string.xiao_xiao_bian_cheng_shi, R.drawable.product_little_programmer, 1, 0, R.string.xiao_xiao_bian_cheng_shi_tips));
        add(new RobotItem(R.string.xiao_niu_dun_shi_yan_shi, R.drawable.product_xiao_niu_dun_shi_yan_shi, 9, 0, R.string.xiao_xiao_bian_cheng_shi_tips));
        add(new RobotItem(R.string.zhi_zhuang_bian_cheng_shi, R.drawable.product_cbrick_programmer, 7, 0, R.string.zhi_zhuang_bian_cheng_shi_tips));
        add(new RobotItem(R.string.steam_shi_yan_shi, R.drawable.product_steam_lab, 4, 0, R.string.steam_shi_yan_shi_tips));
        add(new RobotItem(R.string.chong_chong_te_gong_dui, R.drawable.product_insect_union, 0, 0, R.string.chong_chong_te_gong_dui_tips));
        add(new RobotItem(R.string.chao_ji_gong_cheng_zu, R.drawable.product_super_engineer, 3, 0, R.string.chao_ji_gong_cheng_zu_tips));
    }};

    /**
     * All eight entries have an index of 100 or more and blockType 1, so a tap that opens any item
     * in this list goes to open3dDrawing.
     */
    private List<RobotItem> chuangyiItemList = new ArrayList<RobotItem>() {{
        // 砌块模块的产品
        add(new RobotItem(R.string.mi_ni_qi_che_cheng, R.drawable.product_mi_ni_qi_che_cheng, 108, 1, R.string.mi_ni_qi_che_cheng_tips));
        add(new RobotItem(R.string.chi_se_chong_feng, R.drawable.product_chi_se_chong_feng, 109, 1, R.string.chi_se_chong_feng_tips));
        add(new RobotItem(R.string.fei_niao_le_yuan, R.drawable.product_fei_niao_le_yuan, 110, 1, R.string.fei_niao_le_yuan_tips));
        add(new RobotItem(R.string.dong_wu_shi_jie, R.drawable.product_dong_wu_shi_jie, 111, 1, R.string.dong_wu_shi_jie_tips));
        add(new RobotItem(R.string.ji_su_sai_che, R.drawable.product_ji_su_sai_che, 112, 1, R.string.ji_su_sai_che_tips));
        add(new RobotItem(R.string.hai_yang_tang_xian_jia, R.drawable.product_hai_yang_tang_xian_jia, 113, 1, R.string.hai_yang_tang_xian_jia_tips));
        add(new RobotItem(R.string.bai_bian_chuang_yi_tong, R.drawable.product_bai_bian_chuang_yi_tong, 114, 1, R.string.bai_bian_chuang_yi_tong_tips));
        add(new RobotItem(R.string.hui_li_kuang_biao, R.drawable.product_hui_li_kuang_biao, 115, 1, R.string.hui_li_kuang_biao_tips));
    }};

    /**
     * Called when the carousel settles on a new centred item. The holder may be null, and then
     * nothing is recorded.
     */
    @Override
    public void onCurrentItemChanged(@Nullable MyAdapter.ViewHolder viewHolder, int position) {
        if(viewHolder != null){
            viewHolder.textName.setTextColor(getResources().getColor(R.color.use_and_help_text_select));
            // The history that gets updated is chosen by the centred item's own blockType rather
            // than by currentBlockType, and only blockType 0 items also recolour the level text.
            if(myAdapter.getData().get(position).getBlockType() == 0){ //只有程序设计类型的产品，才有等级，砌块类型的没有
                viewHolder.textLevel.setTextColor(getResources().getColor(R.color.use_and_help_text_select));
                historyProgramPos = position;
            }else{
                historyBlockPos = position;
            }
            centerDataPos = position;

            Logger.d(TAG, "onCurrentItemChanged, centerDataPos=" + centerDataPos
                    + ", historyProgramPos=" + historyProgramPos
                    + ", historyBlockPos=" + historyBlockPos);
        }
    }

    /**
     * Empty implementation required by ScrollStateChangeListener; only onScrollStart acts.
     */
    @Override
    public void onScroll(float scrollPosition, int currentPosition, int newPosition, @Nullable MyAdapter.ViewHolder currentHolder, @Nullable MyAdapter.ViewHolder newCurrentHolder) {

    }

    @Override
    public void onScrollEnd(@NonNull MyAdapter.ViewHolder viewHolder, int position) {

    }

    /**
     * Turns the item that is leaving the centre back to white; onCurrentItemChanged re-highlights
     * whichever item ends up centred.
     */
    @Override
    public void onScrollStart(@NonNull MyAdapter.ViewHolder viewHolder, int position) {
        Logger.d(TAG, "onScrollStart, position=" + position);
        viewHolder.textName.setTextColor(getResources().getColor(R.color.white));
        if(myAdapter.getData().get(position).getBlockType() == 0){ //只有程序设计类型的产品，才有等级，砌块类型的没有
            viewHolder.textLevel.setTextColor(getResources().getColor(R.color.white));
        }
    }

    /**
     * title, imgResId and levelId hold Android resource ids. levelId is a string resource, since
     * onBindViewHolder passes it to TextView.setText(int).
     */
    class RobotItem {
        private int title;
        private int imgResId;
        /**
         * Decides what a tap does: 100 and above opens a web page, below 100 goes through the
         * Bluetooth check and MainActivity.
         */
        private int robotIndex; // 产品的索引
        private int blockType; // 程序类型的产品为0，砌块类型的产品为1
        private int levelId;

        public RobotItem(int title, int imgResId, int robotIndex, int blockType, int levelId) {
            this.title = title;
            this.imgResId = imgResId;
            this.robotIndex = robotIndex;
            this.blockType = blockType;
            this.levelId = levelId;
        }

        public int getTitle() {
            return title;
        }

        public void setTitle(int title) {
            this.title = title;
        }

        public int getImgResId() {
            return imgResId;
        }

        public void setImgResId(int imgResId) {
            this.imgResId = imgResId;
        }

        public int getRobotIndex() {
            return robotIndex;
        }

        public void setRobotIndex(int robotIndex) {
            this.robotIndex = robotIndex;
        }

        public int getBlockType() {
            return blockType;
        }

        public void setBlockType(int blockType) {
            this.blockType = blockType;
        }

        public int getLevelId() {
            return levelId;
        }

        public void setLevelId(int levelId) {
            this.levelId = levelId;
        }
    }

    /**
     * Stores the list reference it is given, so positions reported by the carousel index straight
     * into jixieItemList or chuangyiItemList.
     */
    class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {
        private List<RobotItem> data;
        private RecyclerView parentRecycler;

        public List<RobotItem> getData() {
            return data;
        }

        public MyAdapter(List<RobotItem> data) {
            this.data = data;
        }

        @Override
        public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
            // The only place parentRecycler is set; the item click handler uses it to scroll a
            // tapped item to the centre.
            parentRecycler = recyclerView;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // Inflated with attachToRoot false, because RecyclerView attaches the item view
            // itself.
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.select_robot_item, viewGroup, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            // Each int is resolved as a resource id; for example, the level text comes from the
            // string resource stored in levelId.
            viewHolder.textName.setText(data.get(position).getTitle());
            viewHolder.imageProduct.setImageResource(data.get(position).getImgResId());
            viewHolder.textLevel.setText(data.get(position).getLevelId());
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        /**
         * The click listener is set on the container view inside the item layout, not on the whole
         * item view.
         */
        class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private ImageView imageProduct;
            private TextView textName, textLevel;

            public ViewHolder(View itemView) {
                super(itemView);
                imageProduct = itemView.findViewById(R.id.item_image);
                textName = itemView.findViewById(R.id.item_name);
                textLevel = itemView.findViewById(R.id.item_level);
                itemView.findViewById(R.id.container).setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                ((RobotApplication) getApplication()).playAudio("click.mp3");
                // The tapped position is compared with the stored centre position, so only a tap
                // on the centred item opens it; any other tap just scrolls.
                if (centerDataPos == getAdapterPosition()) { // 打开产品
                    Log.i(TAG, "item click, position=" + "getAdapterPosition()=" + getAdapterPosition()
                            + ", open select robot");

                    // Type and position are saved before leaving, and onCreate reads them back on
                    // the next launch.
                    GlobalUtil.setIntSharedPreferences(getApplication(), "open_product_type_index", currentBlockType);
                    GlobalUtil.setIntSharedPreferences(getApplication(), "open_product_data_pos",centerDataPos);

                    GlobalUtil.setIntSharedPreferences(getApplication(), "robot_select_index", data.get(centerDataPos).getRobotIndex());

                    // Items with index 100 or more open a web page and this activity stays open;
                    // lower indices replace this screen with MainActivity.
                    if(data.get(centerDataPos).getRobotIndex() >= 100){  // 玩具型产品
                        open3dDrawing(data.get(centerDataPos).getRobotIndex());
                    }else{ // 塑料插接型产品
                        // Must run before setRobot_select_index, because it compares the
                        // application's previous selection with the new index.
                        disConnectAboutBle(data.get(centerDataPos).getRobotIndex());
                        ((RobotApplication) getApplication()).setRobot_select_index(data.get(centerDataPos).getRobotIndex());

                        Intent intent = new Intent(SelectRobotActivity.this, MainActivity.class);
                        // MainActivity is started with the is_need_fresh extra set to true, and
                        // finish removes this activity from the back stack.
                        intent.putExtra("is_need_fresh", true);
                        startActivity(intent);
                        finish();
                    }
                } else { // 选中当前item项，并滚动到屏幕中间
                    Log.i(TAG, "item click, position=" + getAdapterPosition());
                    // Set right away instead of waiting for onCurrentItemChanged, so a repeat tap
                    // on the same item opens it even while the smooth scroll is still running.
                    centerDataPos = getAdapterPosition();
                    parentRecycler.smoothScrollToPosition(getAdapterPosition());
                }
            }
        }
    }

    /**
     * Without an upgrade entity, only a toast is shown. Otherwise the index picks one URL getter,
     * and an index with no branch leaves webUrl null, which is passed on unchanged.
     */
    private void open3dDrawing(int robitIndex){
        if(((RobotApplication) getApplication()).getUpgradeEntity() != null){
            String webUrl = null;
            if(robitIndex == 100){
                webUrl = ((RobotApplication) getApplication()).getUpgradeEntity().getModelXiaoZhiXueJiXieUrl();
            }else if(robitIndex == 101){
                webUrl = ((RobotApplication) getApplication()).getUpgradeEntity().getModelXiaoZhiXueDianDongUrl();
            }else if(robitIndex == 102){
                webUrl = ((RobotApplication) getApplication()).getUpgradeEntity().getModelXiaoXiaoJiXieShiUrl();
            }else if(robitIndex == 103){
                webUrl = ((RobotApplication) getApplication()).getUpgradeEntity().getModelChaoNengJiXieShiUrl();
            }else if(robitIndex == 104){
                webUrl = ((RobotApplication) getApplication()).getUpgradeEntity().getModelJiXieXunLianYingUrl();
            }else if(robitIndex == 105){
                webUrl = ((RobotApplication) getApplication()).getUpgradeEntity().getModelXiaoXiaoJiQiRenUrl();
            }else if(robitIndex == 106){
                webUrl = ((RobotApplication) getApplication()).getUpgradeEntity().getModelXiaoNiuDunShiYanShiUrl();
            }else if(robitIndex == 107){
                webUrl = ((RobotApplication) getApplication()).getUpgradeEntity().getModelJiXieXueTangUrl();
            }else if(robitIndex == 108){
                webUrl = ((RobotApplication) getApplication()).getUpgradeEntity().getModelMiNiQiCheChengUrl();
            }else if(robitIndex == 109){
                webUrl = ((RobotApplication) getApplication()).getUpgradeEntity().getModelChiSeChongFengUrl();
            }else if(robitIndex == 110){
                webUrl = ((RobotApplication) getApplication()).getUpgradeEntity().getModelFeiNiaoLeYuanUrl();
            }else if(robitIndex == 111){
                webUrl = ((RobotApplication) getApplication()).getUpgradeEntity().getModelDongWuShiJieUrl();
            }else if(robitIndex == 112){
                webUrl = ((RobotApplication) getApplication()).getUpgradeEntity().getModelJiSuSaiCheUrl();
            }else if(robitIndex == 113){
                webUrl = ((RobotApplication) getApplication()).getUpgradeEntity().getModelHaiYangTanXianJiaUrl();
            }else if(robitIndex == 114){
                webUrl = ((RobotApplication) getApplication()).getUpgradeEntity().getModelBaiBianChuangYiTongUrl();
            }else if(robitIndex == 115){
                webUrl = ((RobotApplication) getApplication()).getUpgradeEntity().getModelHuiLiKuangBiaoUrl();
            }
            // The activity is not finished here, so returning from the web page comes back to this
            // carousel.
            Intent webViewIntent = new Intent(SelectRobotActivity.this, WebviewComPortraitActivity.class);
            webViewIntent.putExtra("show_small_back", 1);
            webViewIntent.putExtra("loadUrl", webUrl);
            startActivity(webViewIntent);
        }else{
            Toast.makeText(SelectRobotActivity.this, getResources().getString(R.string.model_3d_url_unfound), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts the disconnect command only when the selection moves out of its group. For example,
     * previous 1 and new 7 disconnects (1 <= 2, 7 > 2); previous 6 and new 6 does not; previous 3
     * and new 4 matches no rule and does not.
     */
    private void disConnectAboutBle(int robotIndex){
        int selectRobotIndex = ((RobotApplication) getApplication()).getRobot_select_index(); // 获取当前选择的产品索引
        if((selectRobotIndex <= 2 && robotIndex > 2)
                || (selectRobotIndex == 6 && robotIndex != 6)
                || (selectRobotIndex == 7 && robotIndex != 7)){
            // 断开连接的机器
            Intent intent_command_service = new Intent(SelectRobotActivity.this, BluetoothLeServiceNew.class);
            intent_command_service.putExtra("mDeviceName", "AAA"); //占位置
            intent_command_service.putExtra("mDeviceAddress", "00-00-00-00-00-00");
            // The service receives the request through this action string together with the two
            // device extras set above.
            intent_command_service.setAction("command.disconnecting.server");
            startService(intent_command_service);
        }
    }

    /**
     * The exit button in onCreate routes here too, so both paths behave the same way.
     */
    @Override
    public void onBackPressed() {
        if(is_main_enter){
            ((RobotApplication) getApplication()).playAudio("click.mp3");
            startActivity(new Intent(SelectRobotActivity.this, MainActivity.class));
            finish();
        }else{
            // 模拟Android机制，双击退出
            int TIME = 2000;
            // With presses at 10000 ms and then 11500 ms, the gap is 1500 < 2000 and the activity
            // finishes; a gap of 2500 just restarts the window and shows the tip again.
            if ((System.currentTimeMillis() - mPressedTime) < TIME) {
                finish();
            } else {
                mPressedTime = System.currentTimeMillis();
                Toast.makeText(SelectRobotActivity.this, getResources().getString(R.string.exit_tips),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Only logs the stop; no state is saved here, because preferences are written when a product
     * is opened.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Log.i(TAG, "On onStop");
    }

    @Override
    protected void onDestroy() {
        // Only logs; the carousel and its listeners are released along with the activity.
        super.onDestroy();
        Logger.i(TAG, "onDestroy");
    }
}
