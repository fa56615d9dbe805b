package cn.bravono.taxi.jiujiu.wheel;

/**
 * 滚动列表当前项改变的监听器
 */
public interface OnWheelChangedListener {

	/**
	 * 当前项改变时调用
	 * 
	 * @param wheel
	 *            滚动列表
	 * @param oldValue
	 *            原来的当前项
	 * @param newValue
	 *            新的当前项
	 */
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
