/*
 * Holds one car type as read from JSON, with Gson annotations mapping server keys onto differently
 * named fields. Most values stay as strings, so prices and limits are shown as the server sends
 * them and are not parsed. CarAdapter reads the name, description, prices, package limits and
 * image path to fill one list row. The class is Serializable, so a whole bean can be passed
 * between components.
 */
package cn.bravono.taxi.jiujiu.one.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * @Description: 车型实体类
 */

public class CarTypeBean implements Serializable {
	@SerializedName("id")
	private long id;
	@SerializedName("name")
	private String name;
	/**
	 * The server's flagFall value is stored and exposed as price; the adapter shows it in the bold
	 * price field.
	 */
	@SerializedName("flagFall")
	private String price;
	/**
	 * The server's desc value is exposed as type and shown in the row's type field.
	 */
	@SerializedName("desc")
	private String type;
	/**
	 * The per-kilometre and per-time excess prices feed the car_present text in the adapter.
	 */
	@SerializedName("excessMileagePrice")
	private String exceedKilometerPrice;
	@SerializedName("excessTimePrice")
	private String exceedTimePrice;
	@SerializedName("cityId")
	private long cityId; 
	@SerializedName("cityCode")
	private long cityCode; // 城市编码
	@SerializedName("companyId")
	private long companyId; // 运营商
	/**
	 * Gson uses the implicit no-argument constructor, so this "0" stays when the JSON lacks the
	 * key.
	 */
	@SerializedName("deadheadPrice")
	private String deadheadPrice="0";// 空驶里程费
	/**
	 * Like deadheadPrice, defaults to "0"; together with packagesTime it fills the car_contain
	 * text.
	 */
	@SerializedName("packagesKM")
	private String packagesKM="0";// 包公里数
	@SerializedName("packagesTime")
	private String packagesTime="0";// 包小时
	/**
	 * A server path, not a full URL; the adapter prefixes the configured host and port.
	 */
	@SerializedName("url")
	private String imgPath;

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

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getExceedKilometerPrice() {
		return exceedKilometerPrice;
	}

	public void setExceedKilometerPrice(String exceedKilometerPrice) {
		this.exceedKilometerPrice = exceedKilometerPrice;
	}

	public String getExceedTimePrice() {
		return exceedTimePrice;
	}

	public void setExceedTimePrice(String exceedTimePrice) {
		this.exceedTimePrice = exceedTimePrice;
	}

	public long getCityId() {
		return cityId;
	}

	public void setCityId(long cityId) {
		this.cityId = cityId;
	}

	public long getCityCode() {
		return cityCode;
	}

	public void setCityCode(long cityCode) {
		this.cityCode = cityCode;
	}

	public long getCompanyId() {
		return companyId;
	}

	public void setCompanyId(long companyId) {
		this.companyId = companyId;
	}

	public String getDeadheadPrice() {
		return deadheadPrice;
	}

	public void setDeadheadPrice(String deadheadPrice) {
		this.deadheadPrice = deadheadPrice;
	}

	public String getPackagesKM() {
		return packagesKM;
	}

	public void setPackagesKM(String packagesKM) {
		this.packagesKM = packagesKM;
	}

	public String getPackagesTime() {
		return packagesTime;
	}

	public void setPackagesTime(String packagesTime) {
		this.packagesTime = packagesTime;
	}

	public String getImgPath() {
		return imgPath;
	}

	public void setImgPath(String imgPath) {
		this.imgPath = imgPath;
	}
}
