/*
 * A ListView with pull-to-refresh at the top and a load-more footer at the bottom, which reports
 * both through OnRefreshListener. Touch events drive a state machine through DONE,
 * PULL_TO_REFRESH, RELEASE_TO_REFRESH and REFRESHING. The machine reveals the header by shrinking
 * its negative top padding by one third of the finger travel, and changeHeaderViewByState redraws
 * the header for each state. Callers must answer onRefresh with onRefreshComplete and onNextPage
 * with onNextPageComplete; until then, further pulls or page loads are ignored. Nothing is tracked
 * until setonRefreshListener supplies a listener.
 */
package cn.bravono.taxi.jiujiu.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.bravono.taxi.jiujiu.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 可下拉刷新、点击底部（或滑到底部）加载下一页的列表
 */
public class OrientListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnRefreshListener {
		// 下拉刷新
		void onRefresh();

		// 下一页
		void onNextPage();
	}

	// 下拉的状态
	private final static int RELEASE_TO_REFRESH = 0;
	private final static int PULL_TO_REFRESH = 1;
	private final static int REFRESHING = 2;
	/**
	 * DONE is the resting state, in which the header is hidden by a negative top padding equal to
	 * its own height.
	 */
	private final static int DONE = 3;

	// 手指移动距离与头部露出距离的比例
	private final static int RATIO = 3;

	private LinearLayout headView;
	private ImageView arrowImageView;
	private ProgressBar headProgressBar;
	private TextView tipsTextView;
	private TextView lastUpdatedTextView;
	/**
	 * Measured once in init. The header counts as fully pulled when the finger travel divided by
	 * RATIO reaches this value.
	 */
	private int headContentHeight;

	private View footContent;
	private ProgressBar footProgressBar;
	private TextView footTipsTextView;

	private RotateAnimation animation;
	private RotateAnimation reverseAnimation;

	private int state = DONE;
	/**
	 * Set once a gesture has a start point taken while the first row is visible. It is cleared on
	 * up or cancel, so each gesture records afresh.
	 */
	private boolean isRecored;
	/**
	 * Set when entering RELEASE_TO_REFRESH, so that falling back to PULL_TO_REFRESH plays the
	 * reverse arrow animation once.
	 */
	private boolean isBack;
	/**
	 * Y position where recording began; the pull distance is measured from here.
	 */
	private int startY;
	// 正在加载下一页
	private boolean nextLoading;

	private OnRefreshListener refreshListener;

	private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	public OrientListView(Context context) {
		super(context);
		init(context);
	}

	public OrientListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public OrientListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);

		headView = (LinearLayout) inflater.inflate(R.layout.pull_to_refresh_header, null);
		arrowImageView = (ImageView) headView.findViewById(R.id.head_arrowImageView);
		headProgressBar = (ProgressBar) headView.findViewById(R.id.head_progressBar);
		tipsTextView = (TextView) headView.findViewById(R.id.head_tipsTextView);
		lastUpdatedTextView = (TextView) headView.findViewById(R.id.head_lastUpdatedTextView);
		lastUpdatedTextView.setText("最近更新：" + format.format(new Date()));

		// The header has not been laid out yet, so it is measured by hand to get its height. It is
		// then pushed fully above the list by a negative top padding of that height.
		measureView(headView);
		headContentHeight = headView.getMeasuredHeight();
		headView.setPadding(0, -headContentHeight, 0, 0);
		headView.invalidate();
		// Added as not selectable, so taps on the header do not count as item clicks.
		addHeaderView(headView, null, false);

		View footView = inflater.inflate(R.layout.pull_to_refresh_footer, null);
		footContent = footView.findViewById(R.id.foot_contentLayout);
		footProgressBar = (ProgressBar) footView.findViewById(R.id.foot_progressBar);
		footTipsTextView = (TextView) footView.findViewById(R.id.foot_tipsTextView);
		// Tapping the footer loads the next page through the same guarded path used when scrolling
		// to the end.
		footContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nextPage();
			}
		});
		addFooterView(footView, null, false);

		// The list registers itself as its own scroll listener, because ListView keeps only one;
		// any later setOnScrollListener call replaces this and stops automatic paging.
		setOnScrollListener(this);

		// Turns the arrow 180 degrees about its centre over 250 ms when entering
		// release-to-refresh. fillAfter keeps the arrow in the turned position.
		animation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		animation.setInterpolator(new LinearInterpolator());
		animation.setDuration(250);
		animation.setFillAfter(true);

		// Turns the arrow back over 200 ms when the pull drops below the refresh distance.
		reverseAnimation = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		reverseAnimation.setInterpolator(new LinearInterpolator());
		reverseAnimation.setDuration(200);
		reverseAnimation.setFillAfter(true);

		state = DONE;
	}

	public void setonRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 滑到底部时加载下一页
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && state != REFRESHING
				&& getLastVisiblePosition() == getCount() - 1) {
			nextPage();
		}
	}

	private void nextPage() {
		// Returns early when there is no listener, when a page is already loading, or when
		// setFooterViewVisiable(false) has hidden the footer.
		if (refreshListener == null || nextLoading || footContent.getVisibility() != View.VISIBLE) {
			return;
		}
		// onLoading sets nextLoading before the callback runs, so any second trigger is ignored
		// until onNextPageComplete.
		onLoading();
		refreshListener.onNextPage();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Without a listener, events go straight to ListView and no pull is tracked.
		if (refreshListener != null) {
			int tempY = (int) event.getY();
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Only a touch that starts while the first row is visible can begin a pull.
				if (getFirstVisiblePosition() == 0 && !isRecored) {
					isRecored = true;
					startY = tempY;
				}
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (state != REFRESHING) {
					// Only a real lift in RELEASE_TO_REFRESH starts a refresh. A cancel, or a lift
					// in PULL_TO_REFRESH, snaps the header back to DONE.
					if (state == RELEASE_TO_REFRESH && event.getAction() == MotionEvent.ACTION_UP) {
						state = REFRESHING;
						changeHeaderViewByState();
						refreshListener.onRefresh();
					} else if (state != DONE) {
						state = DONE;
						changeHeaderViewByState();
					}
				}
				isRecored = false;
				isBack = false;
				break;

			case MotionEvent.ACTION_MOVE:
				// A drag that began lower in the list starts recording once scrolling brings the
				// top into view, and the distance is counted from that point.
				if (!isRecored && getFirstVisiblePosition() == 0) {
					isRecored = true;
					startY = tempY;
				}
				if (state != REFRESHING && isRecored) {
					// Example with RATIO 3 and a 60 px header: a 90 px drag gives padding 30 - 60
					// = -30. At 180 px the padding reaches 0 and the state turns to
					// RELEASE_TO_REFRESH.
					int distance = tempY - startY;
					if (state == RELEASE_TO_REFRESH) {
						// Keeps the list pinned at its first position while the header is being
						// pulled.
						setSelection(0);
						// Pushing back below the full reveal returns to PULL_TO_REFRESH; pushing
						// back to or above the start point ends the pull.
						if (distance > 0 && distance / RATIO < headContentHeight) {
							// 往回推，不够刷新的距离
							state = PULL_TO_REFRESH;
							changeHeaderViewByState();
						} else if (distance <= 0) {
							state = DONE;
							changeHeaderViewByState();
						}
					} else if (state == PULL_TO_REFRESH) {
						setSelection(0);
						if (distance / RATIO >= headContentHeight) {
							state = RELEASE_TO_REFRESH;
							isBack = true;
							changeHeaderViewByState();
						} else if (distance <= 0) {
							state = DONE;
							changeHeaderViewByState();
						}
					} else if (state == DONE) {
						// Any downward move from rest starts a pull.
						if (distance > 0) {
							state = PULL_TO_REFRESH;
							changeHeaderViewByState();
						}
					}
					// Padding follows the finger only in the two pulling states; DONE and
					// REFRESHING set fixed padding in changeHeaderViewByState.
					if (state == PULL_TO_REFRESH || state == RELEASE_TO_REFRESH) {
						headView.setPadding(0, distance / RATIO - headContentHeight, 0, 0);
					}
				}
				break;
			}
		}
		// The event is always passed on, so normal list scrolling still runs underneath the pull
		// logic.
		return super.onTouchEvent(event);
	}

	// 按状态改变头部的显示
	private void changeHeaderViewByState() {
		switch (state) {
		case RELEASE_TO_REFRESH:
			arrowImageView.setVisibility(View.VISIBLE);
			headProgressBar.setVisibility(View.GONE);
			tipsTextView.setText("松开刷新");
			arrowImageView.clearAnimation();
			// Turns the arrow 180 degrees to signal that lifting the finger will refresh.
			arrowImageView.startAnimation(animation);
			break;
		case PULL_TO_REFRESH:
			arrowImageView.setVisibility(View.VISIBLE);
			headProgressBar.setVisibility(View.GONE);
			tipsTextView.setText("下拉刷新");
			arrowImageView.clearAnimation();
			// 从松开刷新退回时箭头转回向下
			if (isBack) {
				isBack = false;
				arrowImageView.startAnimation(reverseAnimation);
			}
			break;
		case REFRESHING:
			// Zero padding shows the whole header while the refresh runs.
			headView.setPadding(0, 0, 0, 0);
			arrowImageView.clearAnimation();
			arrowImageView.setVisibility(View.GONE);
			headProgressBar.setVisibility(View.VISIBLE);
			tipsTextView.setText("正在刷新...");
			break;
		case DONE:
			// Hides the header above the list again.
			headView.setPadding(0, -headContentHeight, 0, 0);
			arrowImageView.clearAnimation();
			arrowImageView.setVisibility(View.VISIBLE);
			headProgressBar.setVisibility(View.GONE);
			tipsTextView.setText("下拉刷新");
			break;
		}
	}

	/**
	 * 刷新结束，收起头部
	 */
	public void onRefreshComplete() {
		// Until this is called after onRefresh, the state stays REFRESHING and new pulls are
		// ignored.
		state = DONE;
		lastUpdatedTextView.setText("最近更新：" + format.format(new Date()));
		changeHeaderViewByState();
	}

	/**
	 * 底部显示正在加载
	 */
	public void onLoading() {
		// This also makes the footer visible, undoing any earlier setFooterViewVisiable(false).
		nextLoading = true;
		footContent.setVisibility(View.VISIBLE);
		footProgressBar.setVisibility(View.VISIBLE);
		footTipsTextView.setText("正在加载...");
	}

	/**
	 * 下一页加载结束
	 */
	public void onNextPageComplete() {
		// Clearing the flag lets the next scroll to the bottom, or the next tap, load again; the
		// footer stays visible.
		nextLoading = false;
		footProgressBar.setVisibility(View.GONE);
		footTipsTextView.setText("查看更多");
	}

	/**
	 * 没有下一页时隐藏底部
	 */
	public void setFooterViewVisiable(boolean visiable) {
		footContent.setVisibility(visiable ? View.VISIBLE : View.GONE);
	}

	// 测量头部的高度
	private void measureView(View child) {
		// Gives the header list-style layout params if it has none, then measures it. The height
		// is measured unspecified, or exactly if a fixed height is set, so getMeasuredHeight
		// returns the natural height before any layout pass.
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			child.setLayoutParams(p);
		}
		// The width is measured against an empty unspecified parent spec; only the measured height
		// is used afterwards.
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int childHeightSpec;
		if (p.height > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(p.height, MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}
}
