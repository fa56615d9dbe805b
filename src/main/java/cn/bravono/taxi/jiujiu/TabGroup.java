/*
 * Main four-tab screen: each tab hosts a child activity's window inside a ViewPager, and an
 * indicator bar under the tabs slides to the selected tab. Tab taps, finger moves on or below the
 * indicator, and page swipes all lead to onPageSelected, which calls setTabBackground. That method
 * sets the tab icons and, through setBtn, the title buttons and the data load for each tab: the
 * order list for tab 1 and the account for tab 2. On creation the screen finishes every activity
 * in openList and becomes its only entry.
 */
package cn.bravono.taxi.jiujiu;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.bravono.taxi.jiujiu.app.PassengerApp;
import cn.bravono.taxi.jiujiu.common.ETException;
import cn.bravono.taxi.jiujiu.common.LoadCallback;
import cn.bravono.taxi.jiujiu.common.Toast;
import cn.bravono.taxi.jiujiu.config.Config;
import cn.bravono.taxi.jiujiu.four.Four;
import cn.bravono.taxi.jiujiu.one.One;
import cn.bravono.taxi.jiujiu.three.Three;
import cn.bravono.taxi.jiujiu.two.HistoryBookListActivity;
import cn.bravono.taxi.jiujiu.two.Two;
import cn.bravono.taxi.jiujiu.two.bean.BookBean;
import cn.bravono.taxi.jiujiu.util.CallUtil;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONObject;

public class TabGroup extends ActivityGroup implements View.OnClickListener {
	private TabGroup context;
	/**
	 * These are static and reassigned in getViews by each new TabGroup, so they point at the badge
	 * views of the latest instance.
	 */
	public static TextView tab1Number;
	public static TextView tab2Number;
	public static TextView tab3Number;
	public static TextView tab4Number;
	
	/**
	 * Tab count; the screen width is divided by it to get the tab width and the indicator
	 * geometry.
	 */
	private static int viewpagerNumber = 4;
	private ViewPager mViewPager = null;
	private TabAdapter tabAdapter;
	private TextView titleName;
	private Button titleBack;
	private Button titleBtn;
	int screenW;
	int offset;
	
	/**
	 * Index of the page selected last. onPageSelected reads it to choose where the indicator
	 * animation starts.
	 */
	int currentItem = 0;
	ProgressDialog dialog1 = null;
	int x = 0;
    
	View tab1;
	View tab2;
	View tab3;
	View tab4;
	ImageView img;
	ImageView tabimg1;
	ImageView tabimg2;
	ImageView tabimg3;
	ImageView tabimg4;
	int imgW;
	
	// 长按标题进入IP配置的计数
	private int setIp;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.slide_up_in, R.anim.slide_down_out);
		setContentView(R.layout.tabgroup);
		
		context = this;
		// getViews must run first, because initSomeData and init use img and the tab views it
		// looks up.
		getViews();
		initSomeData();
		init();
		
		// The start tab comes from the launching intent and defaults to 0. Icons and buttons are
		// set before the pager moves.
		int index = getIntent().getIntExtra("index", 0);
		setTabBackground(index);
		
		mViewPager.setCurrentItem(index);

		// Finishes every tracked activity, then leaves this one as the sole openList entry.
		for (int i = 0; i < PassengerApp.openList.size(); i++) {
			PassengerApp.openList.get(i).finish();
		}
		PassengerApp.openList.clear();
		PassengerApp.openList.add(this);
	}
	
	 
	/**
	 * Only ACTION_MOVE is inspected; the event is always passed on to normal dispatch afterwards.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch(ev.getAction()){
			case MotionEvent.ACTION_MOVE:
				// 得到 y 坐标
				int[] location = new int[2] ;
				img.getLocationOnScreen(location);
				int y = location[1];
				// 手指在标签指示条及其下方滑动时，按横坐标切换标签
				if (ev.getY() >= y) {
					// Example for a 1080 px screen: width 270, offset 20, one 9, two 281, three
					// 553, four 823. An x below 281 picks tab 0, 281 to 552 picks tab 1, 553 to
					// 822 picks tab 2, and 823 or more picks tab 3.
					int width = screenW / viewpagerNumber;
					int one = offset / viewpagerNumber + 4;
					int two = one + width + 2;
					int three = two + width + 2;
					int four = three + width;
					// On every move the indicator's left padding is set to the finger's x and its
					// right padding to x plus one tab width.
					img.setPadding((int)ev.getX(), img.getPaddingTop(), (int)ev.getX()+width, img.getPaddingBottom());
					
					if (ev.getX() < two) {
						setTabBackground(0);
						// performClick goes through onClick to setCurrentItem, so the pager
						// follows. Every move event repeats this, including setBtn's order load
						// for tab 1.
						tab1.performClick();
					} else if (ev.getX() > one && ev.getX() < three) {
						setTabBackground(1);
						tab2.performClick();
					} else if (ev.getX() > two && ev.getX() < four) {
						setTabBackground(2);
						tab3.performClick();
					} else {
						setTabBackground(3);
						tab4.performClick();
					}
				
				}
				break;

		}
		return super.dispatchTouchEvent(ev);
	}
	
	private void getViews(){
		titleName = (TextView) findViewById(R.id.title_name);
		titleBack = (Button) findViewById(R.id.title_back_btn);
		titleBtn = (Button) findViewById(R.id.title_btn);
		titleName.setText(R.string.app_name);
		
		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		tab1 = findViewById(R.id.tab1);
		tab1.setOnClickListener(this);
		tab2 = findViewById(R.id.tab2);
		tab2.setOnClickListener(this);
		tab3 = findViewById(R.id.tab3);
		tab3.setOnClickListener(this);
		tab4 = findViewById(R.id.tab4);
		tab4.setOnClickListener(this);
		
		img = (ImageView)findViewById(R.id.img);
		tabimg1 = (ImageView)findViewById(R.id.tab1_img);
		tabimg2 = (ImageView)findViewById(R.id.tab2_img);
		tabimg3 = (ImageView)findViewById(R.id.tab3_img);
		tabimg4 = (ImageView)findViewById(R.id.tab4_img);
		tab1Number = (TextView)findViewById(R.id.tab1number);
		tab2Number = (TextView)findViewById(R.id.tab2number);
		tab3Number = (TextView)findViewById(R.id.tab3number);
		tab4Number = (TextView)findViewById(R.id.tab4number);
	}
	
	private void initSomeData(){
		screenW = getWindowManager().getDefaultDisplay().getWidth();
		
		// The indicator is one tab width less 20 px, so offset is always 20. Its first animation
		// shifts it offset/3+5 = 11 px and keeps it there.
		imgW = screenW/viewpagerNumber - 20;
		offset = screenW/viewpagerNumber - imgW;
		
        Animation animation = new TranslateAnimation(0,  offset/3+5, 0, 0);
        animation.setFillAfter(true);
        animation.setDuration(100);
        img.startAnimation(animation);
	}
	
	private void init(){
		// Each child activity starts under its own id, and its decor view becomes a page. The list
		// order 0 to 3 must match tab1 to tab4 and the indices used in onClick and
		// setTabBackground.
		View view1 = getLocalActivityManager().startActivity("one", new Intent(this, One.class)).getDecorView();
		View view2 = getLocalActivityManager().startActivity("two", new Intent(this, Two.class)).getDecorView();
		View view3 = getLocalActivityManager().startActivity("three", new Intent(this, Three.class)).getDecorView();
		View view4 = getLocalActivityManager().startActivity("four", new Intent(this, Four.class)).getDecorView();
		
		final ArrayList<View> listViews = new ArrayList<View>();
		listViews.add(view1);
		listViews.add(view2);
		listViews.add(view3);
		listViews.add(view4);
		
		img.setLayoutParams(new RelativeLayout.LayoutParams(imgW, RelativeLayout.LayoutParams.WRAP_CONTENT));
		
		tabAdapter = new TabAdapter(listViews);
		mViewPager.setAdapter(tabAdapter);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			// Same geometry as dispatchTouchEvent, except that three has no +2. For a 1080 px
			// screen the stops are 9, 281, 551 and 821.
			int width = screenW / viewpagerNumber;
			int one = offset / viewpagerNumber + 4;
			int two = one + width + 2;
			int three = two + width;
			int four = three + width;
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			@Override
			public void onPageSelected(int position) {
				// The animation runs from the stop of currentItem to the stop of the new position.
				// For example, going from 0 to 2 on a 1080 px screen slides from 9 to 551 over 300
				// ms and holds there.
				Animation animation = null;
				setTabBackground(position);
				
				switch(position){
				
					case 0:
						if(currentItem == 1){
							animation = new TranslateAnimation(two, one, 0, 0);
						}else if(currentItem == 2){
							animation = new TranslateAnimation(three, one, 0, 0);
						}else if(currentItem == 3){
							animation = new TranslateAnimation(four, one, 0, 0);
						}
						break;
						
					case 1:
						if(currentItem == 0){
							animation = new TranslateAnimation(one, two, 0, 0);
						}else if(currentItem == 2){
							animation = new TranslateAnimation(three, two, 0, 0);
						}else if(currentItem == 3){
							animation = new TranslateAnimation(four, two, 0, 0);
						}
						break;
						
					case 2:
						if(currentItem == 0){
							animation = new TranslateAnimation(one, three, 0, 0);
						}else if(currentItem == 1){
							animation = new TranslateAnimation(two, three, 0, 0);
						}else if(currentItem == 3){
							animation = new TranslateAnimation(four, three, 0, 0);
						}
						// Selecting page 2 also broadcasts the action com.bind.cast with type 1.
						Intent i = new Intent("com.bind.cast");
						i.putExtra("type", 1);
						context.sendBroadcast(i);
						break;
						
					case 3:
						if(currentItem == 0){
							animation = new TranslateAnimation(one, four, 0, 0);
						}else if(currentItem == 1){
							animation = new TranslateAnimation(two, four, 0, 0);
						}else if(currentItem == 2){
							animation = new TranslateAnimation(three, four, 0, 0);
						}
						break;
				}
				// Recorded so that the next selection starts its animation from this stop.
				currentItem = position;
				animation.setFillAfter(true);
		        animation.setDuration(300);
		        img.startAnimation(animation);
			}
		});
		
		// A long press on the title opens ConfigActivity only when Config.isDebug is set. With the
		// threshold at 1, the first press opens it and resets the count.
		if(Config.isDebug){
			titleName.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					setIp++;
					if(setIp == 1){
						Intent intent = new Intent();
						intent.setClass(context, ConfigActivity.class);
						startActivity(intent);
						setIp = 0;
					}else{
						Toast.hide();
						Toast.show(context, "还需要长按" + (1-setIp) + "次，进入高级设置", Toast.LENGTH_SHORT);
					}
					return false;
				}
			});
		}
	}
	
	/**
	 * Sets the title buttons for a tab index. Tab 1 shows the history and customer-service buttons
	 * and reloads the first page of orders into Two's list. Tab 2 asks Three for the user's
	 * account and hides both buttons. Any other index hides them.
	 */
	public void setBtn(final int index){
		if(index == 1){
			titleBack.setText(R.string.history_btn_name);
			titleBtn.setText(R.string.kefu_btn_name);
			titleBack.setVisibility(View.VISIBLE);
			titleBtn.setVisibility(View.VISIBLE);
			titleBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, HistoryBookListActivity.class);
					startActivity(intent);
				}
			});
			titleBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					View view = LayoutInflater.from(context).inflate(R.layout.confirm_dialog, null);
					
					TextView msg = (TextView) view.findViewById(R.id.dialog_message);
					Button sure = (Button) view.findViewById(R.id.dialog_confirm);
					Button cancel = (Button) view.findViewById(R.id.dialog_cancel);
					
					msg.setText("是否拨打客服电话？\n400-000-0000");
					view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
			  
					// The dialog is built on the application context, and its window type is set
					// to system alert before the view and the full-width attributes are applied.
					final AlertDialog dialog = new AlertDialog.Builder(getApplicationContext()).create();
					
					dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
					dialog.setView(view);
					WindowManager.LayoutParams lp = dialog.getWindow().getAttributes(); 
					lp.width = WindowManager.LayoutParams.MATCH_PARENT; 
					lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
					dialog.getWindow().setAttributes(lp);
					dialog.show();
					
					cancel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					
					sure.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							CallUtil.call(context, "400-000-0000");
						}
					});
					
				}
			});
			
			// 获取到后台数据集
			Two.listView.onLoading();
			// Requests page 1 for the current mobile; the callbacks update Two's static list view,
			// adapter and footer.
			PassengerApp.datas.getOrderList(PassengerApp.mobile, 1, new LoadCallback<String>() {
				@Override
				public void error(Throwable e) {
					// An ETException's message is shown as it is; any other error gets the generic
					// connection prompt.
					if (e instanceof ETException) {
						Toast.show(context, e.getMessage(), Toast.LENGTH_LONG);
					} else {
						Toast.show(context, getString(R.string.connect_exception_prompt), Toast.LENGTH_LONG);
					}
				}
				@Override
				public void handle(String param) {
					try {
						JSONObject obj = new JSONObject(param);
						// The order array is read from the result key as raw JSON text for Gson to
						// parse.
						String orders = obj.getString("result");
						
						// An empty array hides the load-more footer straight away.
						if ("[]".equals(orders) || orders == null) {
							Two.listView.setFooterViewVisiable(false);
						}
						
						Type type = new TypeToken<ArrayList<BookBean>>() {}.getType();
						
						PassengerApp.serviceList = Config.gson.fromJson(orders, type);
						
						Two.adapter.onRefreshData(PassengerApp.serviceList);
						Two.adapter.notifyDataSetChanged();
						
						// A null or empty list shows the no-order view. Otherwise the footer
						// appears only when this page holds 10 or more orders; 7 orders, for
						// example, hide it.
						if (PassengerApp.serviceList == null || PassengerApp.serviceList.size() == 0) {
							Two.no_order.setVisibility(View.VISIBLE);
						} else {
							Two.no_order.setVisibility(View.GONE);
							
							if (10 > PassengerApp.serviceList.size()) {
								Two.listView.setFooterViewVisiable(false);
							} else {
								Two.listView.setFooterViewVisiable(true);
							}
						}
							
						// Page 1 is now loaded, so the next load-more asks for page 2.
						Two.pageNum = 2;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				@Override
				public void complete() {
					super.complete();
					// Closes Two's loading state that onLoading started.
					Two.listView.onNextPageComplete();
				}
			});
		}else if(index == 2){
			Three.context.getUserAcct(PassengerApp.mobile);
			titleBack.setVisibility(View.GONE);
			titleBtn.setVisibility(View.GONE);
		}else{
			titleBack.setVisibility(View.GONE);
			titleBtn.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onClick(View v) {
		// Each tab selects its page, and the pager's listener then handles the icons, buttons and
		// indicator.
		if(v == tab1){
			mViewPager.setCurrentItem(0);
		}
		if(v == tab2){
			mViewPager.setCurrentItem(1);
		}
		if(v == tab3){
			mViewPager.setCurrentItem(2);
		}
		if(v == tab4){
			mViewPager.setCurrentItem(3);
		}
	}
	
	/**
	 * Resets all four icons to unselected, applies setBtn, then marks the chosen icon. An index
	 * outside 0 to 3 leaves every icon unselected and both title buttons hidden.
	 */
	private void setTabBackground(int index){
		tabimg1.setImageResource(R.drawable.tabhost_one_bg);
		tabimg2.setImageResource(R.drawable.tabhost_two_bg);
		tabimg3.setImageResource(R.drawable.tabhost_three_bg);
		tabimg4.setImageResource(R.drawable.tabhost_four_bg);
		setBtn(index);
		switch(index){
			case 0:
				tabimg1.setImageResource(R.drawable.tabhost_one_bg_sel);
				break;
				
			case 1:
				tabimg2.setImageResource(R.drawable.tabhost_two_bg_sel);
				break;
				
			case 2:
				tabimg3.setImageResource(R.drawable.tabhost_three_bg_sel);
				break;
				
			case 3:
				tabimg4.setImageResource(R.drawable.tabhost_four_bg_sel);
				break;
		}
	}
}
