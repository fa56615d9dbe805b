/*
 * A serializable sightseeing spot with an id and a name, both read-only here.
 */
package cn.bravono.taxi.jiujiu.one.bean;

import java.io.Serializable;

/**
 * 周边游景点实体类 (CUSTOMER:CIRCUM)
 */
public class AttractionsBean implements Serializable {
	private long id;
	private String name;

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
