/*
 * Uses each element's toString as its text; an index outside the array gives null.
 */
package cn.bravono.taxi.jiujiu.wheel;

/**
 * 数组数据的滚动列表适配器
 */
public class ArrayWheelAdapter<T> implements WheelAdapter {

	private T items[];

	public ArrayWheelAdapter(T items[]) {
		this.items = items;
	}

	@Override
	public String getItem(int index) {
		if (index >= 0 && index < items.length) {
			return items[index].toString();
		}
		return null;
	}

	@Override
	public int getItemsCount() {
		return items.length;
	}

	@Override
	public int getMaximumLength() {
		// Counts characters of the longest toString, and gives 0 for an empty array.
		int max = 0;
		for (int i = 0; i < items.length; i++) {
			max = Math.max(max, items[i].toString().length());
		}
		return max;
	}
}
