/*
 * Lists the Scratch projects saved for the robot chosen in RobotApplication, six per page, in a
 * swipeable ViewPager. onCreate stores screen sizes and a 4:3 flag in RobotApplication, loads the
 * projects from the app database, builds the pages with fillViews, attaches VerticalAdapter and
 * draws the page dots with setupViews, then restores the last viewed page from shared preferences.
 * VerticalAdapter holds the same verticalViews list that fillViews refills, so every rebuild must
 * be followed by notifyDataSetChanged. Tapping a project opens one of three web view activities,
 * or in edit mode asks to delete it; a delete removes the database row, the list entry and the
 * image file, then rebuilds the pages.
 */
package robot.kidsmind.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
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
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.smarx.notchlib.NotchScreenManager;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import robot.kidsmind.com.entity.ScratchItem;
import robot.kidsmind.com.log.Logger;
import robot.kidsmind.com.utils.GlideRoundTransform;
import robot.kidsmind.com.utils.GlobalUtil;
import robot.kidsmind.com.utils.ImageUtil;

// Scratch作品列表
public class ScratchProjectListActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "ScratchProjectListActivity";
	private TextView no_data;			// 没有数据时的显示

	//-- 左右滑动翻页支持
	/**
	 * 总翻页数
	 */
    private int sumPage = 0;
	/**
	 * 当前页索引
	 */
    private int pageIndex = 0;
    /**
     * 每页项目数
     */
    private final int onePageSize = 6;
    
    private TextView page_tips;
    private LinearLayout mPaginationContainer; //导航指示点的Layout
	private ViewPager mViewPager; // 翻页控件
	/**
	 * One inflated page per six projects; the adapter reads this same list object, so clearing or
	 * refilling it here changes what the pager serves.
	 */
	private List<View> verticalViews = new ArrayList<View>(); //竖向展示的view
	private VerticalAdapter mAdapter; // 切换竖向viewpager Item的适配器 
	//--
	
	private ArrayList<ScratchItem> scratchItemList; //默认数据列表
	private TextView scratch_history_edit;
	/**
	 * Read by fillViews to show or hide the delete overlays, and by onClick to turn a tap into a
	 * delete prompt instead of opening the project.
	 */
	private boolean isOnEditMode 	= false;  //用来标示当前是否处于编辑模式
	/**
	 * Copied from RobotApplication in onCreate; it filters fetchAllScratch and chooses which
	 * activity onClick starts.
	 */
	private int robot_select_index = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  //设置屏幕长亮
		NotchScreenManager.getInstance().setDisplayInNotch(this);
		setContentView(R.layout.activity_scratch_history_list);

		// Converts pixels to dp and stores the smaller side as small width whatever the
		// orientation, e.g. 1920x1080 px at density 3.0 gives 640x360 dp, so small width is 360
		// and big width is 640.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;  //单位像素，例如：480px
		int height = dm.heightPixels;  //单位像素，例如：854px
		float density = dm.density;  //单位为像素/dp，是一个比例因子，例如：1.5f
		int densityDpi = dm.densityDpi;  //单位为像素/英寸，例如：240
		int screenWidthDP = (int)(width/density);  //DP宽度，例如：320dp
		int screenHeightDP = (int)(height/density);  //DP宽高，例如：480dp
		Logger.d(TAG, "width="+width+", height="+height);
		Logger.d(TAG, "screenWidthDP="+screenWidthDP+", screenHeightDP="+screenHeightDP+", densityDpi="+densityDpi);
		if(screenWidthDP > screenHeightDP){
			((RobotApplication)this.getApplication()).setSmallWidth(screenHeightDP);
			((RobotApplication)this.getApplication()).setBigWidth(screenWidthDP);
		}else{
			((RobotApplication)this.getApplication()).setSmallWidth(screenWidthDP);
			((RobotApplication)this.getApplication()).setBigWidth(screenHeightDP);
		}
		
		// US symbols make the formatted ratio use a '.' so parseFloat accepts it in any device
		// locale; e.g. 1080/1920 = 0.5625 becomes "0.56", below 0.60, while 1536/2048 = 0.75 takes
		// the 4:3 background.
		DecimalFormat df = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));//格式化小数，不足的补0
		String ratioText = df.format((float)height/width);//返回的是String类型的
		float height_width = Float.parseFloat(ratioText);
		Log.d(TAG,"height/width="+height_width);
		if(height_width >= 0.60) { //判断是否4:3屏幕（高度/宽度=0.75）
			((RobotApplication)this.getApplication()).setScreenwl43(true);
			((ImageView)findViewById(R.id.index_bg)).setImageResource(R.drawable.scratch_history_bg43);
		}else{
			((RobotApplication)this.getApplication()).setScreenwl43(false);
		}
		// Widens the title to 500 px only when the smaller dp side computed above exceeds 400.
		if(((RobotApplication)this.getApplication()).getSmallWidth() > 400) {
			TextView title = (TextView)findViewById(R.id.title);
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)title.getLayoutParams();
			layoutParams.width = 500;
			title.setLayoutParams(layoutParams);
		}
		
		// Must be read before the fetch below, which loads only this robot's projects.
		robot_select_index = ((RobotApplication)this.getApplication()).getRobot_select_index();
		
		// 初始化
		this.scratchItemList = ((RobotApplication)this.getApplication()).getDatabaseHelper().getScratchDbAdapter().fetchAllScratch(robot_select_index);

		findViewById(R.id.exit_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((RobotApplication)ScratchProjectListActivity.this.getApplication()).playAudio("click.mp3");
				finish();
			}
		});
		scratch_history_edit = (TextView) findViewById(R.id.scratch_history_edit);
		// Toggles edit mode and its button image, then rebuilds every page so the delete overlays
		// follow the new mode; fillViews has to run before notifyDataSetChanged because the
		// adapter counts verticalViews.
		scratch_history_edit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((RobotApplication)ScratchProjectListActivity.this.getApplication()).playAudio("click.mp3");
				if(isOnEditMode == false){
					isOnEditMode = true;
					scratch_history_edit.setBackgroundResource(R.drawable.scratch_history_edit_finish);
				}else{
					isOnEditMode = false;
					scratch_history_edit.setBackgroundResource(R.drawable.scratch_history_edit);
				}
				fillViews();
				mAdapter.notifyDataSetChanged();
			}
		});
		
		no_data = (TextView) findViewById(R.id.no_data);
		
		//-- 页码指示点
		page_tips = (TextView)findViewById(R.id.page_tips);
		this.mPaginationContainer = (LinearLayout)this.findViewById(R.id.pageination_container);
		mViewPager = (ViewPager) this.findViewById(R.id.viewpager);
		//填充项目列表
        fillViews();
        // On each page change the index is kept, the dots and page text are redrawn, and the index
        // is saved under "scratch_project_index" for the next visit.
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                Log.i(TAG, "onPageSelected position= " + position);
                ScratchProjectListActivity.this.pageIndex = position;
                setupViews();
                //记录最后停留的位置
                GlobalUtil.setIntSharedPreferences(ScratchProjectListActivity.this, "scratch_project_index", ScratchProjectListActivity.this.pageIndex);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Created after fillViews so the shared list already holds the pages when the pager first
        // asks for them.
        mAdapter = new VerticalAdapter(verticalViews);
        mViewPager.setAdapter(mAdapter); 
        //绘制指示点
        setupViews();
		//--
		
		// 若是编辑模式
		if("true".equals(getIntent().getStringExtra("onEditMode")) ){
			// Reuses the edit button's handler; it has to come after setAdapter because that
			// handler calls mAdapter.notifyDataSetChanged.
			scratch_history_edit.callOnClick();
		}

		//恢复上次停留的页，若该页已不存在则回到第一页
		int lastIndex = GlobalUtil.getIntSharedPreferences(this, "scratch_project_index", 0);
		// A saved page past the end falls back to the first, e.g. 7 projects give sumPage 2, so a
		// saved index of 3 becomes 0; with no projects sumPage is 0 and any saved index resets.
		if(sumPage - 1 < lastIndex){
			lastIndex = 0;
		}
		mViewPager.setCurrentItem(lastIndex, false);
	}
	
	
	//填充项目列表
	private void fillViews() {
		// Each rebuild inflates new page layouts, so the old page views are dropped from the list
		// and detached from the pager first.
		verticalViews.clear();
		mViewPager.removeAllViews();
		
		// Rounds up: 13 projects give 13/6 = 2 plus 1 for the remainder, so 3 pages; 12 give
		// exactly 2.
		this.sumPage = (scratchItemList.size() / onePageSize) + (scratchItemList.size() % onePageSize == 0 ? 0 : 1); //计算数录共有几页
		// With no projects the empty notice is shown and tapping it closes the screen; returning
		// early leaves verticalViews empty, so the adapter reports zero pages.
		if(scratchItemList.size() == 0){
			no_data.setVisibility(View.VISIBLE);
			no_data.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((RobotApplication)ScratchProjectListActivity.this.getApplication()).playAudio("click.mp3");
					finish();
				}
			});
			return;
		}else{
			no_data.setVisibility(View.GONE);
		}
		View view = null;
		RelativeLayout delete_layout	= null;
		ImageView imageView 			= null;
		// Project i fills slot i % 6 of the current page; a new page is inflated at each slot 0
		// and later slots write into that same view, so only slots that receive a project are made
		// visible here.
		for(int i=0;i<scratchItemList.size();i++){
			if((i % onePageSize) == 0){
				// The page layout follows the 4:3 flag set in onCreate.
				if(((RobotApplication)this.getApplication()).isScreenwl43()){
					view = getLayoutInflater().inflate(R.layout.project_pager_item43, null);
				}else{
					view = getLayoutInflater().inflate(R.layout.project_pager_item, null);
				}
				view.findViewById(R.id.history0).setVisibility(View.VISIBLE);
				delete_layout = ((RelativeLayout)view.findViewById(R.id.delete_layout0));
				imageView = ((ImageView)view.findViewById(R.id.image0));
				((TextView)view.findViewById(R.id.name0)).setText(scratchItemList.get(i).getName());
			}else if((i % onePageSize) == 1){
				view.findViewById(R.id.history1).setVisibility(View.VISIBLE);
				delete_layout = ((RelativeLayout)view.findViewById(R.id.delete_layout1));
				imageView = ((ImageView)view.findViewById(R.id.image1));
				((TextView)view.findViewById(R.id.name1)).setText(scratchItemList.get(i).getName());
			}else if((i % onePageSize) == 2){
				view.findViewById(R.id.history2).setVisibility(View.VISIBLE);
				delete_layout = ((RelativeLayout)view.findViewById(R.id.delete_layout2));
				imageView = ((ImageView)view.findViewById(R.id.image2));
				((TextView)view.findViewById(R.id.name2)).setText(scratchItemList.get(i).getName());
			}else if((i % onePageSize) == 3){
				view.findViewById(R.id.history3).setVisibility(View.VISIBLE);
				delete_layout = ((RelativeLayout)view.findViewById(R.id.delete_layout3));
				imageView = ((ImageView)view.findViewById(R.id.image3));
				((TextView)view.findViewById(R.id.name3)).setText(scratchItemList.get(i).getName());
			}else if((i % onePageSize) == 4){
				view.findViewById(R.id.history4).setVisibility(View.VISIBLE);
				delete_layout = ((RelativeLayout)view.findViewById(R.id.delete_layout4));
				imageView = ((ImageView)view.findViewById(R.id.image4));
				((TextView)view.findViewById(R.id.name4)).setText(scratchItemList.get(i).getName());
			}else if((i % onePageSize) == 5){
				view.findViewById(R.id.history5).setVisibility(View.VISIBLE);
				delete_layout = ((RelativeLayout)view.findViewById(R.id.delete_layout5));
				imageView = ((ImageView)view.findViewById(R.id.image5));
				((TextView)view.findViewById(R.id.name5)).setText(scratchItemList.get(i).getName());
			}
			if(this.isOnEditMode == true){
				delete_layout.setVisibility(View.VISIBLE);
			}else{
				delete_layout.setVisibility(View.GONE);
			}
			// The project is stored as a tag on both the delete overlay and the image so onClick
			// and showDelAlert can read it back from whichever view was tapped.
			delete_layout.setTag(R.id.glide_index_tag, scratchItemList.get(i));
			delete_layout.setOnClickListener(this);

			imageView.setTag(R.id.glide_index_tag, scratchItemList.get(i));
			// Loads the stored image path, center-crops it, then rounds its corners with the
			// radius from the dimension resource.
			Glide.with(this)
			.load(scratchItemList.get(i).getImg_url())
			.transform(new CenterCrop(this),
					new GlideRoundTransform(this, getResources().getDimensionPixelSize(R.dimen.bc_history_image_radius)))
			.into(imageView);
			imageView.setOnClickListener(this);
			// A long press opens the delete prompt in either mode; returning true consumes the
			// event.
			imageView.setOnLongClickListener(new View.OnLongClickListener() {   //长按事件监听
			    public boolean onLongClick(View v) { 
			    	showDelAlert(v);
					return true;
			    }
			});
			// A page is added once, at its first slot; slots 1 to 5 change the view already in the
			// list.
			if((i % onePageSize) == 0){
				this.verticalViews.add(view);
			}
		}
	}
	
	//绘制指示点
    private void setupViews() {
        Resources res = getResources();
        int const_blue 		   = res.getColor(R.color.nav_regular);
        int const_grey 		   = res.getColor(R.color.page_indicator_regular);
        // Old dots are removed before redrawing so they don't pile up on each page change.
        mPaginationContainer.removeAllViews();
        if(this.pageIndex < 0) {
        	this.pageIndex = 1;
        }
        if(this.sumPage < 0) {
        	this.sumPage = 1;
        }
		Log.i(TAG, "DrawPageIndicator, pageIndex="+pageIndex+", sumPage="+this.sumPage);
		// Dots and the page text appear only when there is more than one page; the text is
		// 1-based, e.g. pageIndex 1 of sumPage 3 is formatted with 2 and 3.
		if (this.sumPage > 1) {
			ImageUtil.DrawPageIndicator(mPaginationContainer, this.pageIndex, this.sumPage, const_blue, const_grey);
			page_tips.setVisibility(View.VISIBLE);
			page_tips.setText(String.format(getResources().getString(R.string.page_tips_content), this.pageIndex+1, this.sumPage));
		}else {
			page_tips.setVisibility(View.GONE);
		}
    }
	
	/**
	 * Serves the shared page list; instantiateItem adds the page view to the pager and returns
	 * that view as its key, so isViewFromObject compares by identity.
	 */
	class VerticalAdapter extends PagerAdapter {
		private List<View> mListViews;
		
		public VerticalAdapter(List<View> mListViews) {
			this.mListViews = mListViews;
		}
		
		private int mChildCount = 0;
		
		/**
		 * Records the page count at refresh time; getItemPosition then answers POSITION_NONE that
		 * many times, making the pager discard and re-instantiate its pages, which fillViews has
		 * replaced with new views.
		 */
		@Override
		public void notifyDataSetChanged() {
			this.mChildCount = getCount();
			super.notifyDataSetChanged();
		}

		@Override
		public int getItemPosition(Object object) { // 重写父类的该方法
			if (mChildCount > 0) {
				mChildCount--;
				return PagerAdapter.POSITION_NONE;
			}
			return super.getItemPosition(object);
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			// After a delete shrinks the list, the pager can still destroy a position that no
			// longer exists; any such position above 0 is skipped.
			if (position > 0 && position >= mListViews.size()) { // 索引已超出当前页数时不移除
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
	 * Handles taps on both project images and delete overlays, reading the project from the tag
	 * that fillViews set.
	 */
	@Override
	public void onClick(View v) {
		((RobotApplication)this.getApplication()).playAudio("click.mp3");//按键音效
		final ScratchItem scratchItem = (ScratchItem)v.getTag(R.id.glide_index_tag);
		if(isOnEditMode == true){
			showDelAlert(v);
			return;
		}
		// Robot index 3, 4, 5, 8 or 9 opens WebViewMpfActivity, 6 or 7 opens
		// WebViewCbrickNewActivity, any other opens WebViewControlActivity; each gets page_type
		// 100, the id as a string, name, content and image path, and this screen then closes.
		if(robot_select_index == 3 || robot_select_index == 4 || robot_select_index == 5 || robot_select_index == 8 || robot_select_index == 9){
			Intent intent = new Intent(ScratchProjectListActivity.this,WebViewMpfActivity.class);
			intent.putExtra("page_type", 100);
			intent.putExtra("projectId", "" + scratchItem.getId());
			intent.putExtra("projectName", scratchItem.getName());
			intent.putExtra("projectContent", scratchItem.getContent());
			Logger.longPrint(TAG, "content="+scratchItem.getContent());
			intent.putExtra("projectImg", scratchItem.getImg_url());
			startActivity(intent);
			finish();
		}else if(robot_select_index == 6 || robot_select_index == 7){
			Intent intent = new Intent(ScratchProjectListActivity.this,WebViewCbrickNewActivity.class);
			intent.putExtra("page_type", 100);
			intent.putExtra("projectId", "" + scratchItem.getId());
			intent.putExtra("projectName", scratchItem.getName());
			intent.putExtra("projectContent", scratchItem.getContent());
			Logger.longPrint(TAG, "content="+scratchItem.getContent());
			intent.putExtra("projectImg", scratchItem.getImg_url());
			startActivity(intent);
			finish();
		}else{
			Intent intent = new Intent(ScratchProjectListActivity.this,WebViewControlActivity.class);
			intent.putExtra("page_type", 100);
			intent.putExtra("projectId", "" + scratchItem.getId());
			intent.putExtra("projectName", scratchItem.getName());
			intent.putExtra("projectContent", scratchItem.getContent());
			Logger.longPrint(TAG, "content="+scratchItem.getContent());
			intent.putExtra("projectImg", scratchItem.getImg_url());
			startActivity(intent);
			finish();
		}
	}
	private void showDelAlert(View v){
		final ScratchItem scratchItem = (ScratchItem)v.getTag(R.id.glide_index_tag);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(scratchItem.getName()).setMessage(getString(R.string.scratch_history_delete));
		builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	        	// The database row is deleted first; only on success is the project removed from
	        	// the list, the pages rebuilt and the adapter refreshed, so a failed delete leaves
	        	// the screen unchanged.
	        	boolean result = ((RobotApplication)ScratchProjectListActivity.this.getApplication()).getDatabaseHelper().getScratchDbAdapter().deleteScratch(scratchItem.getId());
	        	if(result == true){
	        		scratchItemList.remove(scratchItem);
	        		fillViews();
					mAdapter.notifyDataSetChanged();
					// Deleting one of 7 projects leaves 6, so sumPage drops from 2 to 1 and the
					// dots and page text are hidden.
					setupViews(); //刷新指示点（删除信息后，可能页数减少）
					// The image file is removed only if the stored path names an existing regular
					// file.
					File file = new File(scratchItem.getImg_url());
					if(file.exists() && file.isFile()){
						file.delete();
					}
	        		Toast.makeText(ScratchProjectListActivity.this,getResources().getString(R.string.scratch_history_delete_success), Toast.LENGTH_LONG).show();
	        	}else{
	        		Toast.makeText(ScratchProjectListActivity.this,getResources().getString(R.string.scratch_history_delete_fail), Toast.LENGTH_LONG).show();
	        	}
	        	dialog.dismiss();
	        }
	    });
	    builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	            dialog.dismiss();
	        }
	    });
	    // With cancel disabled, the back key and outside taps don't close the dialog; only the two
	    // buttons do.
	    builder.setCancelable(false); //设置不屏幕外面点击无效
	    builder.show();
	}	
	/**
	 * Only logs; the list and views need no explicit release here.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.i(TAG, "onDestroy");
	}
}
