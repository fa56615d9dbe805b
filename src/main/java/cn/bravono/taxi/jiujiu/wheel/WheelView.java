/*
 * A drag adds up pixels in scrollingOffset, and doScroll turns each whole row of offset into a new
 * currentItem through setCurrentItem, which notifies the listeners. Release snaps or drops the
 * leftover offset and resets it to zero. setAdapter clamps currentItem without notifying anyone.
 */
package cn.bravono.taxi.jiujiu.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚动列表: 上下拖动或点击上下的项目来选择, 当前项显示在中间, 标签显示在当前项之后
 */
public class WheelView extends View {

	/** 可见的项目数 */
	private static final int VISIBLE_ITEMS = 5;

	/** 文字大小(sp), 在绘制时读取 */
	public int TEXT_SIZE = 24;

	private WheelAdapter adapter = null;
	private int currentItem = 0;
	private String label;

	private Paint itemsPaint;
	private Paint valuePaint;
	private Paint bgPaint;

	// 拖动
	private float lastTouchedY;
	private float downY;
	private boolean isDragging;
	/**
	 * Pixels the rows are shifted from rest, positive when dragged down to show earlier items;
	 * doScroll keeps it within one row.
	 */
	private int scrollingOffset;
	/**
	 * Movement must exceed this before it counts as a drag, so finger jitter during a tap is not
	 * treated as scrolling.
	 */
	private int touchSlop;

	private List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initData(context);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initData(context);
	}

	public WheelView(Context context) {
		super(context);
		initData(context);
	}

	private void initData(Context context) {
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		itemsPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		itemsPaint.setColor(Color.GRAY);
		itemsPaint.setTextAlign(Paint.Align.CENTER);
		valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		valuePaint.setColor(Color.BLACK);
		valuePaint.setFakeBoldText(true);
		bgPaint = new Paint();
	}

	public WheelAdapter getAdapter() {
		return adapter;
	}

	/**
	 * 设置适配器, 当前项保持在新适配器的范围内
	 */
	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		int count = adapter == null ? 0 : adapter.getItemsCount();
		// A null or empty adapter sets the current item to 0; otherwise it is clamped to the last
		// item.
		if (currentItem >= count) {
			currentItem = Math.max(count - 1, 0);
		}
		scrollingOffset = 0;
		requestLayout();
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * 设置当前项, 超出范围时不变
	 */
	public void setCurrentItem(int index) {
		if (adapter == null || index < 0 || index >= adapter.getItemsCount()) {
			return;
		}
		// Listeners hear only real changes and run after the field is updated, so getCurrentItem
		// already returns the new value inside onChanged.
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			notifyChangingListeners(old, currentItem);
			invalidate();
		}
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String newLabel) {
		label = newLabel;
		requestLayout();
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	protected void notifyChangingListeners(int oldValue, int newValue) {
		for (OnWheelChangedListener listener : changingListeners) {
			listener.onChanged(this, oldValue, newValue);
		}
	}

	private float getTextSizePx() {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE, getResources().getDisplayMetrics());
	}

	private int getItemHeight() {
		// A laid-out view splits its height into five rows, at least 1 px because doScroll divides
		// by it; before layout a row is twice the text size.
		if (getHeight() > 0) {
			return Math.max(getHeight() / VISIBLE_ITEMS, 1);
		}
		return (int) (getTextSizePx() * 2);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		itemsPaint.setTextSize(getTextSizePx());
		int maxLength = adapter == null ? 0 : adapter.getMaximumLength();
		// Item text gets the width of "0" times the longest item length, at least 2; a label adds
		// its own width plus one "0", then both paddings and one text size are added.
		int width = (int) (itemsPaint.measureText("0") * Math.max(maxLength, 2));
		if (label != null && label.length() > 0) {
			width += (int) itemsPaint.measureText(label + "0");
		}
		width += getPaddingLeft() + getPaddingRight() + (int) getTextSizePx();
		// Five rows of twice the text size, matching the fallback in getItemHeight; resolveSize
		// lets the parent's spec override both sizes.
		int height = (int) (getTextSizePx() * 2) * VISIBLE_ITEMS;
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		int height = getHeight();
		int itemHeight = getItemHeight();
		float textSize = getTextSizePx();
		itemsPaint.setTextSize(textSize);
		valuePaint.setTextSize(textSize);

		// 背景: 上下渐暗
		bgPaint.setShader(new LinearGradient(0, 0, 0, height, new int[] { 0xFFBBBBBB, Color.WHITE, Color.WHITE, 0xFFBBBBBB },
				new float[] { 0f, 0.35f, 0.65f, 1f }, Shader.TileMode.CLAMP));
		canvas.drawRect(0, 0, width, height, bgPaint);
		bgPaint.setShader(null);

		// 当前项的背景
		int centerTop = (height - itemHeight) / 2;
		bgPaint.setColor(0x3300A0E9);
		canvas.drawRect(0, centerTop, width, centerTop + itemHeight, bgPaint);
		bgPaint.setColor(0xFF00A0E9);
		canvas.drawLine(0, centerTop, width, centerTop, bgPaint);
		canvas.drawLine(0, centerTop + itemHeight, width, centerTop + itemHeight, bgPaint);

		if (adapter == null) {
			return;
		}
		float centerX = width / 2f;
		Paint.FontMetrics fm = itemsPaint.getFontMetrics();
		// Ascent is negative, so this puts the text's vertical middle at the middle of a row.
		float baseline = (itemHeight - fm.ascent - fm.descent) / 2f;
		int half = VISIBLE_ITEMS / 2;
		canvas.save();
		canvas.clipRect(0, 0, width, height);
		// Rows run from -3 to 3, one past the five visible rows on each side, so a row sliding in
		// during a drag is already drawn; indexes past the ends give null and are skipped.
		for (int i = -half - 1; i <= half + 1; i++) {
			String text = adapter.getItem(currentItem + i);
			if (text == null) {
				continue;
			}
			float y = centerTop + i * itemHeight + scrollingOffset + baseline;
			if (i == 0) {
				valuePaint.setTextAlign(Paint.Align.CENTER);
				canvas.drawText(text, centerX, y, valuePaint);
				// 标签显示在当前项之后
				if (label != null && label.length() > 0) {
					valuePaint.setTextAlign(Paint.Align.LEFT);
					// The label starts half the value's width right of center plus a sixth of the
					// text size, so it trails the centered value with a small gap.
					canvas.drawText(label, centerX + valuePaint.measureText(text) / 2 + textSize / 6, y, valuePaint);
				}
			} else {
				canvas.drawText(text, centerX, y, itemsPaint);
			}
		}
		canvas.restore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The event is consumed even with no adapter or when disabled.
		if (adapter == null || !isEnabled()) {
			return true;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = event.getY();
			lastTouchedY = downY;
			isDragging = false;
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (!isDragging && Math.abs(event.getY() - downY) > touchSlop) {
				isDragging = true;
			}
			if (isDragging) {
				int delta = (int) (event.getY() - lastTouchedY);
				doScroll(delta);
				// Advancing by the whole-pixel delta rather than jumping to the event's y keeps
				// the fractional remainder for the next move.
				lastTouchedY += delta;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (isDragging) {
				// 超过半项时滚到下一项, 否则回到当前项
				int itemHeight = getItemHeight();
				// With rows of 100, an offset of 60 scrolls 40 more so doScroll steps to the
				// previous item; an offset of 40 is simply dropped below.
				if (scrollingOffset > itemHeight / 2) {
					doScroll(itemHeight - scrollingOffset);
				} else if (scrollingOffset < -itemHeight / 2) {
					doScroll(-itemHeight - scrollingOffset);
				}
			} else {
				// 点击中间上下的项目时选中它
				int rows = Math.round((event.getY() - getHeight() / 2f) / getItemHeight());
				int count = adapter.getItemsCount();
				setCurrentItem(Math.max(0, Math.min(count - 1, currentItem + rows)));
			}
			scrollingOffset = 0;
			isDragging = false;
			invalidate();
			break;
		case MotionEvent.ACTION_CANCEL:
			scrollingOffset = 0;
			isDragging = false;
			invalidate();
			break;
		}
		return true;
	}

	/**
	 * 拖动delta像素: 向下拖动显示前面的项目, 每满一项改变当前项, 到两端时停止
	 */
	private void doScroll(int delta) {
		int itemHeight = getItemHeight();
		int max = adapter.getItemsCount() - 1;
		scrollingOffset += delta;
		// Division truncates toward zero, so only whole rows move the item: rows of 100 and an
		// offset of 250 from item 5 give item 3 with 50 px left over.
		int pos = currentItem - scrollingOffset / itemHeight;
		pos = Math.max(0, Math.min(max, pos));
		int moved = currentItem - pos;
		if (moved != 0) {
			scrollingOffset -= moved * itemHeight;
			setCurrentItem(pos);
		}
		// At either end, offset that would show empty space beyond the list is dropped, so the
		// wheel stops there.
		if ((currentItem <= 0 && scrollingOffset > 0) || (currentItem >= max && scrollingOffset < 0)) {
			scrollingOffset = 0;
		}
		invalidate();
	}
}
