/*
 * A mutable home-menu entry; OneAdapter shows its name as row text and passes icon straight to
 * setImageResource, so icon must be a drawable resource id.
 */
package cn.bravono.taxi.jiujiu.one.bean;

/**
 * 首页菜单实体类
 */
public class OneMenuBean {
	private long id; // 用车ID
	private String name;
	private long cityAdminCode;
	private int icon; // 图标资源

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getCityAdminCode() {
		return cityAdminCode;
	}

	public void setCityAdminCode(long cityAdminCode) {
		this.cityAdminCode = cityAdminCode;
	}

	public int getIcon() {
		return icon;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}
}
