/*
 * For 1 and 12 there are 12 items, item 0 is "1" and item 11 is "12"; an index outside that range
 * gives null.
 */
package cn.bravono.taxi.jiujiu.wheel;

/**
 * 数字范围的滚动列表适配器, 包含最小值和最大值
 */
public class NumericWheelAdapter implements WheelAdapter {

	private int minValue;
	private int maxValue;

	public NumericWheelAdapter(int minValue, int maxValue) {
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	@Override
	public String getItem(int index) {
		if (index >= 0 && index < getItemsCount()) {
			return Integer.toString(minValue + index);
		}
		return null;
	}

	@Override
	public int getItemsCount() {
		return maxValue - minValue + 1;
	}

	@Override
	public int getMaximumLength() {
		// Both ends are measured because a negative minimum such as -100 can be longer than the
		// maximum.
		return Math.max(Integer.toString(maxValue).length(), Integer.toString(minValue).length());
	}
}
