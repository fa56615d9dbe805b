package cn.bravono.taxi.jiujiu.wheel;

/**
 * 滚动列表的数据适配器
 */
public interface WheelAdapter {

	/**
	 * 项目个数
	 */
	public int getItemsCount();

	/**
	 * 第index项的文字, 超出范围时为null
	 */
	public String getItem(int index);

	/**
	 * 最长项目的字符数, 用于计算宽度
	 */
	public int getMaximumLength();
}
