/*
 * A serializable city with an id, a name and an administrative code, all exposed only through
 * getters.
 */
package cn.bravono.taxi.jiujiu.one.bean;

import java.io.Serializable;

/**
 * 城市实体类 (CUSTOMER:CITY)
 */
public class CityBean implements Serializable {
	private long id;
	private String name;
	private long adminCode; // 城市行政代码

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public long getAdminCode() {
		return adminCode;
	}
}
