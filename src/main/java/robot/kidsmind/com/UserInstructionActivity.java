/*
 * Shows a snapping horizontal carousel of help topics for the robot model chosen in the
 * application, and opens a video page when the centered card is tapped. onCreate builds a list of
 * InstructionItem entries from the model index, hands it to MyAdapter, and registers the activity
 * for the carousel's item-change and scroll-start callbacks. The field centerDataPos is the shared
 * state: the item-change callback and card clicks write it, and each card's click handler reads it
 * to choose between playing that card's video and scrolling the card to the center. Titles turn
 * white when a scroll starts and take the highlight color when a card becomes current.
 */
package robot.kidsmind.com;

import android.annotation.SuppressLint;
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

/**
 * The listener interfaces are typed to the adapter's own ViewHolder, so the callbacks below can
 * recolor the holder's title view directly without casting.
 */
public class UserInstructionActivity extends AppCompatActivity implements DiscreteScrollView.ScrollStateChangeListener<UserInstructionActivity.MyAdapter.ViewHolder>,
        DiscreteScrollView.OnItemChangedListener<UserInstructionActivity.MyAdapter.ViewHolder>{

    private static final String TAG = "UserInstructionActivity";

    private DiscreteScrollView discreteScrollView;

    /**
     * Position of the card treated as centered; it starts at 1 and onCreate scrolls there, so the
     * second topic is centered when the screen opens.
     */
    private int centerDataPos = 1;
    /**
     * Topics for the selected model, built once in onCreate and passed to the adapter as the same
     * list object, so adapter positions and indexes into this list match.
     */
    private List<InstructionItem> instructionItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hardware acceleration is requested for the window, and the screen is kept on while the
        // page is visible.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_user_instruction);
        // The window is allowed to draw into a display cutout; the callback that follows only logs
        // whether the device reports one.
        NotchScreenManager.getInstance().setDisplayInNotch(this);
        NotchScreenManager.getInstance().getNotchInfo(this, new INotchScreen.NotchScreenCallback() {
            @Override
            public void onResult(INotchScreen.NotchScreenInfo notchScreenInfo) {
                Logger.d(TAG, "Is this screen notch = " + notchScreenInfo.hasNotch);
                if (notchScreenInfo.hasNotch){
                    //有刘海屏
                } else {
                    //没有刘海屏
                }
            }
        });

        // The default display's pixel size is read only to choose the background below.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;  // 屏幕宽（像素，如：480px）
        int screenHeight = dm.heightPixels;  // 屏幕高（像素，如：800px）

        //两位小数点
        @SuppressLint("DefaultLocale") String StrFormat = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US)).format((float) screenHeight / (float) screenWidth);
        float height_width_value = Float.parseFloat(StrFormat);
        Log.d(TAG, "height/width=" + height_width_value);

        // A ratio of 0.6 or more swaps in the alternate background, for example 768/1024 = 0.75; a
        // 1080x1920 landscape screen at 0.56 keeps the layout's default.
        if(height_width_value >= 0.6) findViewById(R.id.user_instruction_bg).setBackgroundResource(R.drawable.new_com_bg43);

        // The model index picks which topics appear and is also appended to every video file name,
        // so model 3 gets app_use_3.mp4, cbrick_problem_3.mp4 and so on.
        final int robot_select_index = ((RobotApplication) getApplication()).getRobot_select_index();
        // Each branch fills an anonymous ArrayList subclass from an instance initializer, and the
        // order of the add calls is the carousel order; models 3 and 4 get five topics, including
        // the remote-control one.
        if (robot_select_index == 3 || robot_select_index == 4) {
            instructionItems = new ArrayList<InstructionItem>() {
                {
                    add(new InstructionItem(R.string.new_scroll_com_item_app_use, R.drawable.new_com_scroll_item_img,
                            "http://static.media.example/upgrade/kidsrobot/app_help_video/app_use_" + robot_select_index + ".mp4"));
                    add(new InstructionItem(R.string.new_scroll_com_item_cbrick_problem, R.drawable.new_com_scroll_item_img,
                            "http://static.media.example/upgrade/kidsrobot/app_help_video/cbrick_problem_" + robot_select_index + ".mp4"));
                    add(new InstructionItem(R.string.new_scroll_com_item_program_problem, R.drawable.new_com_scroll_item_img,
                            "http://static.media.example/upgrade/kidsrobot/app_help_video/program_problem_" + robot_select_index + ".mp4"));
                    add(new InstructionItem(R.string.new_scroll_com_remote_control_problem, R.drawable.new_com_scroll_item_img,
                            "http://static.media.example/upgrade/kidsrobot/app_help_video/remote_control_problem_" + robot_select_index + ".mp4"));
                    add(new InstructionItem(R.string.new_scroll_com_item_other_problem, R.drawable.new_com_scroll_item_img,
                            "http://static.media.example/upgrade/kidsrobot/app_help_video/other_problem_" + robot_select_index + ".mp4"));
                }
            };
        } else if (robot_select_index == 0 || robot_select_index == 2) {
            instructionItems = new ArrayList<InstructionItem>() {
                {
                    add(new InstructionItem(R.string.new_scroll_com_item_app_use, R.drawable.new_com_scroll_item_img,
                            "http://static.media.example/upgrade/kidsrobot/app_help_video/app_use_" + robot_select_index + ".mp4"));
                    add(new InstructionItem(R.string.new_scroll_com_item_cbrick_problem, R.drawable.new_com_scroll_item_img,
                            "http://static.media.example/upgrade/kidsrobot/app_help_video/cbrick_problem_" + robot_select_index + ".mp4"));
                    add(new InstructionItem(R.string.new_scroll_com_item_program_problem, R.drawable.new_com_scroll_item_img,
                            "http://static.media.example/upgrade/kidsrobot/app_help_video/program_problem_" + robot_select_index + ".mp4"));
                    add(new InstructionItem(R.string.new_scroll_com_item_sensor_problem, R.drawable.new_com_scroll_item_img,
                            "http://static.media.example/upgrade/kidsrobot/app_help_video/sensor_problem_" + robot_select_index + ".mp4"));
                    add(new InstructionItem(R.string.new_scroll_com_item_other_problem, R.drawable.new_com_scroll_item_img,
                            "http://static.media.example/upgrade/kidsrobot/app_help_video/other_problem_" + robot_select_index + ".mp4"));
                }
            };
        } else if (robot_select_index == 8 || robot_select_index == 9) {
            instructionItems = new ArrayList<InstructionItem>() {
                {
                    add(new InstructionItem(R.string.new_scroll_com_item_app_use, R.drawable.new_com_scroll_item_img,
                            "http://static.media.example/upgrade/kidsrobot/app_help_video/app_use_" + robot_select_index + ".mp4"));
                    add(new InstructionItem(R.string.new_scroll_com_item_cbrick_problem, R.drawable.new_com_scroll_item_img,
                            "http://static.media.example/upgrade/kidsrobot/app_help_video/cbrick_problem_" + robot_select_index + ".mp4"));
                    add(new InstructionItem(R.string.new_scroll_com_item_program_problem, R.drawable.new_com_scroll_item_img,
                            "http://static.media.example/upgrade/kidsrobot/app_help_video/program_problem_" + robot_select_index + ".mp4"));
                    add(new InstructionItem(R.string.new_scroll_com_item_other_problem, R.drawable.new_com_scroll_item_img,
                            "http://static.media.example/upgrade/kidsrobot/app_help_video/other_problem_" + robot_select_index + ".mp4"));
                }
            };
        } else if (robot_select_index == 1 || robot_select_index == 6 || robot_select_index == 7) {
            instructionItems = new ArrayList<InstructionItem>() {
                {
                    add(new InstructionItem(R.string.new_scroll_com_item_app_use, R.drawable.new_com_scroll_item_img,
                            "http://static.media.example/upgrade/kidsrobot/app_help_video/app_use_" + robot_select_index + ".mp4"));
                    add(new InstructionItem(R.string.new_scroll_com_item_cbrick_problem, R.drawable.new_com_scroll_item_img,
                            "http://static.media.example/upgrade/kidsrobot/app_help_video/cbrick_problem_" + robot_select_index + ".mp4"));
                    add(new InstructionItem(R.string.new_scroll_com_item_program_problem, R.drawable.new_com_scroll_item_img,
                            "http://static.media.example/upgrade/kidsrobot/app_help_video/program_problem_" + robot_select_index + ".mp4"));
                    if(robot_select_index != 1) {   //1号机型不显示遥控问题
                        add(new InstructionItem(R.string.new_scroll_com_remote_control_problem, R.drawable.new_com_scroll_item_img,
                                "http://static.media.example/upgrade/kidsrobot/app_help_video/remote_control_problem_" + robot_select_index + ".mp4"));
                    }
                    add(new InstructionItem(R.string.new_scroll_com_item_sensor_problem, R.drawable.new_com_scroll_item_img,
                            "http://static.media.example/upgrade/kidsrobot/app_help_video/sensor_problem_" + robot_select_index + ".mp4"));
                    add(new InstructionItem(R.string.new_scroll_com_item_tracking_car_problem, R.drawable.new_com_scroll_item_img,
                            "http://static.media.example/upgrade/kidsrobot/app_help_video/tracking_car_problem_" + robot_select_index + ".mp4"));
                    add(new InstructionItem(R.string.new_scroll_com_item_other_problem, R.drawable.new_com_scroll_item_img,
                            "http://static.media.example/upgrade/kidsrobot/app_help_video/other_problem_" + robot_select_index + ".mp4"));
                }
            };
        }

        Log.i(TAG, "onCreate, instructionItems size=" + instructionItems.size());

        discreteScrollView = (DiscreteScrollView) findViewById(R.id.discrete_scrollView);
        // With slide-on-fling enabled, a fling can travel past several cards instead of moving
        // exactly one.
        discreteScrollView.setSlideOnFling(true);
        discreteScrollView.setAdapter(new MyAdapter(instructionItems));
        discreteScrollView.addOnItemChangedListener(this);
        discreteScrollView.addScrollStateChangeListener(this);
        // This jumps to centerDataPos (1) without animation, so the first and third cards start
        // partly visible on either side.
        discreteScrollView.scrollToPosition(centerDataPos);
        // Each card-to-card transition is set to 150 milliseconds.
        discreteScrollView.setItemTransitionTimeMillis(150);
        // Cards are scaled by their distance from the center: the centered card is drawn at full
        // size and cards at the sides shrink to 70%.
        discreteScrollView.setItemTransformer(
                new ScaleTransformer.Builder()
                        .setMaxScale(1f)
                        .setMinScale(0.7f)
                        .build());

        ImageButton exit_btn = (ImageButton) findViewById(R.id.exit_btn);
        // The exit button plays the shared click sound through the application object and then
        // closes this activity.
        exit_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((RobotApplication) getApplication()).playAudio("click.mp3");
                finish();
            }
        });

    }

    /**
     * One carousel entry: title holds a string resource id, imgResId a drawable id, and playUrl
     * the video address that is passed to the player page. Every entry built in onCreate uses the
     * same image.
     */
    class InstructionItem {
        private int title;
        private int imgResId;
        private String playUrl;

        public InstructionItem(int title, int imgResId, String playUrl) {
            this.title = title;
            this.imgResId = imgResId;
            this.playUrl = playUrl;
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

        public String getPlayUrl() {
            return playUrl;
        }

        public void setPlayUrl(String playUrl) {
            this.playUrl = playUrl;
        }
    }

    /**
     * Runs when a card settles in the center: its title takes the highlight color and its position
     * is stored, so the next tap on that card opens its video. A null holder is ignored and leaves
     * centerDataPos unchanged.
     */
    @Override
    public void onCurrentItemChanged(@Nullable UserInstructionActivity.MyAdapter.ViewHolder viewHolder, int position) {
        if(viewHolder != null) {
            Logger.d(TAG, "onCurrentItemChanged, position=" + position);
            viewHolder.textView.setTextColor(getResources().getColor(R.color.use_and_help_text_select));
            centerDataPos = position;
        }
    }

    /**
     * When a scroll begins, the title of the card leaving the center turns back to white; together
     * with onCurrentItemChanged this leaves only the settled card highlighted.
     */
    @Override
    public void onScrollStart(@NonNull UserInstructionActivity.MyAdapter.ViewHolder currentItemHolder, int adapterPosition) {
        Logger.d(TAG, "onScrollStart, position=" + adapterPosition);
        currentItemHolder.textView.setTextColor(getResources().getColor(R.color.white));
    }

    /**
     * The interface requires this callback, but scroll end needs no action because the highlight
     * is applied in onCurrentItemChanged.
     */
    @Override
    public void onScrollEnd(@NonNull UserInstructionActivity.MyAdapter.ViewHolder currentItemHolder, int adapterPosition) {
    }

    /**
     * The interface requires this callback; per-frame scroll progress is not used.
     */
    @Override
    public void onScroll(float scrollPosition, int currentPosition, int newPosition, @Nullable UserInstructionActivity.MyAdapter.ViewHolder currentHolder, @Nullable UserInstructionActivity.MyAdapter.ViewHolder newCurrentHolder) {
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * onStop and onDestroy only log the lifecycle step after calling the superclass.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Log.i(TAG, "On onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.i(TAG, "onDestroy");
    }


    /**
     * Binds each InstructionItem to a card view, reading from the activity's list by position; as
     * an inner class it can reach the activity's centerDataPos and getApplication.
     */
    class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {
        private List<InstructionItem> data;
        /**
         * Set in onAttachedToRecyclerView and used by card clicks to scroll the carousel; it stays
         * null until the adapter is attached to a view.
         */
        private RecyclerView parentRecycler;

        public MyAdapter(List<InstructionItem> data) {
            this.data = data;
        }

        @Override
        public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);

            parentRecycler = recyclerView;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // The card layout is inflated with the parent so its layout params resolve, but
            // attachToRoot is false because RecyclerView adds the view itself.
            return new ViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.user_instruction_item, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            // setText with an int resolves the title as a string resource id, so the title field
            // must hold a resource id, not a raw number.
            viewHolder.textView.setText(data.get(position).getTitle());
            viewHolder.imageView.setImageResource(data.get(position).getImgResId());
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        /**
         * Holds the image and title views of one card and handles taps on the card's container
         * view.
         */
        class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
            private ImageView imageView;
            private TextView textView;

            public ViewHolder(View itemView) {
                super(itemView);
                imageView = (ImageView) itemView.findViewById(R.id.item_image);
                textView = (TextView) itemView.findViewById(R.id.item_name);

                itemView.findViewById(R.id.container).setOnClickListener(this);
            }

            /**
             * Every tap plays the click sound first. A tap on the centered card opens its video; a
             * tap on another card marks it centered at once and scrolls to it. Example: with card
             * 1 centered, tapping card 3 sets centerDataPos to 3 and starts the scroll, and
             * tapping card 3 again opens its video.
             */
            @Override
            public void onClick(View view) {
                ((RobotApplication) getApplication()).playAudio("click.mp3");

                if(centerDataPos == getAdapterPosition()) { //选中item点击，跳转视频播放页面
                    Log.i(TAG, "item click, position=getAdapterPosition()=" + getAdapterPosition() + ", open video");
                    // The video opens in a landscape web view activity that loads a player page
                    // bundled in the app assets.
                    Intent h5VideoIntent = new Intent(UserInstructionActivity.this, WebViewComLandActivity.class);
                    h5VideoIntent.putExtra("isUsingH5Video", true);
                    // The item's video address is appended as-is as the playUrl query value of the
                    // asset page URL, and the isUsingH5Video flag is sent as an extra.
                    String loadUrl = "file:///android_asset/txbot/h5_player.htm" + "?playUrl=" + data.get(centerDataPos).getPlayUrl();
                    h5VideoIntent.putExtra("loadUrl", loadUrl);
                    startActivity(h5VideoIntent);
                } else {    //其他item点击，滚动到该item，选中该item
                    Log.i(TAG, "item click, position=" + getAdapterPosition());
                    // centerDataPos is updated before the scroll finishes, so a second tap on the
                    // same card during the animation already counts as a tap on the centered card.
                    centerDataPos = getAdapterPosition();
                    parentRecycler.smoothScrollToPosition(getAdapterPosition());
                }
            }

        }
    }
}
