/*
 * Holds an airport's name, which only a getter exposes; nothing here sets it.
 */
package cn.bravono.taxi.jiujiu.one.bean;

/**
 * 机场实体类 (CUSTOMER:AIRPORT)
 */
public class AirportBean {
	private String name;

	public String getName() {
		return name;
	}
}
