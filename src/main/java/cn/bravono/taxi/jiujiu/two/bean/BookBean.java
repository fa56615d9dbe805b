/*
 * Holds one car-booking order as plain fields with getters and setters, and is Serializable so a
 * whole order can travel as an Intent extra, as BookAdapter does under the key "order". Setters
 * store what they are given, with no checks or conversion. Six timestamps are kept as Long
 * milliseconds but read back as new Date objects, eight text fields start as empty strings rather
 * than null, and seven fee fields are primitive ints that read 0 until set, while the other
 * numeric fields are boxed and read null until set.
 */
package cn.bravono.taxi.jiujiu.two.bean;

import java.io.Serializable;
import java.util.Date;

/**
 * Silences the missing serialVersionUID warning; with no declared id, Java computes one from the
 * class structure, so adding, removing or retyping a field changes it, and bytes serialized under
 * a different layout fail to deserialize with InvalidClassException.
 */
@SuppressWarnings("serial")
public class BookBean extends CacheBean implements Serializable{
	/**
	 * 订单状态
	 * 
	 * 10 预约成功   / 已分配车辆
	 * 1 系统待派单（新下单报订单也用这个）
	 * 2 司机接单
	 * 3 乘客已上车
	 * 4 订单结束 （乘客评价之后或者后台确认这种类型的订单结束）
	 * 5 乘客取消
	 * 6 调度拒绝
	 * 7 客服取消
	 * 8 失效
	 * 11 星级预约
	 */
	private Integer state;
	/**
	 * 订单类型
	 * 
	 * 1 紧急预约
	 * 2 普通预约
	 * 3 电子运单
	 * 4 网络打车
	 * 5 机场接机
	 * 6 火车站接送
	 * 7 港口接送
	 * 8 日租
	 * 9 半日租
	 * 
	 * 10 预约
	 */
	private Integer orderType;
	/**
	 * 开始经度
	 */
	private String useJinDu;
	/**
	 * 开始纬度
	 */
	private String useWeiDu;
	/**
	 * 结束经度
	 */
	private String endJinDu;
	/**
	 * 结束纬度
	 */
	private String endWeiDu;
	/**
	 * 用车市
	 */
	private String useCity;
	/**
	 * 结束市
	 */
	private String endCity;
	/**
	 * 用车市编码
	 */
	private String useCityCode;
	/**
	 * 结束市编码
	 */
	private String endCityCode;
	/**
	 * 创建时间
	 */
	private Long createTime;
	/**
	 * 有效时间
	 */
	private Long lastUseTime;
	/**
	 * 回复超时时间
	 */
	private Long replyTime;
	/**
	 * 创建人的id
	 */
	private Long createUser;
	/**
	 * 修改时间
	 */
	private Long updateTime;
	/**
	 * 创建人Name
	 */
	private String createUserName;
	/**
	 * 酒店id
	 */
	private Long hotelId;
	/**
	 * 酒店名称
	 */
	private String hotelName;
	/**
	 * 联系人电话
	 */
	private String linkManMobile;
	/**
	 * 联系人姓名
	 */
	private String linkManName;
	/**
	 * 联系人邮箱
	 */
	private String linkManEmail;
	/**
	 * 乘客联系电话
	 */
	private String passengerPhone = "";
	/**
	 * 乘客姓名
	 */
	private String passengerName = "";
	
	/**
	 * 紧急联系人
	 */
	private String emergencyContact;
	/**
	 * 紧急联系人电话
	 */
	private String emergencyCall;
	/**
	 * 车型品牌id
	 */
	private Long taxiBrandId;
	/**
	 * 车型品牌名称
	 */
	private String taxiBrandName;
	/**
	 * 车辆类型id
	 */
	private Long taximodelsId;
	/**
	 * 车辆类型名称
	 */
	private String taximodelsName;
	/**
	 * 用车方式
	 * 
	 *1 接机服务
	 *2 送机服务
	 *3 日租服务
	 *4 半日租服务
	 */
	private Long useId;
	/**
	 * 用车方式名字
	 */
	private String useName;
	/**
	 * 行李量
	 */
	private Integer luggageNum;
	/**
	 * 是否需要儿童座椅
	 */
	private Integer isBig;
	/**
	 * 中间地址
	 */
	private String midAddr;
	/**
	 * 航班号
	 */
	private String fltNum;
	/**
	 * 出发车次
	 */
	private String trainNum;
	/**
	 * 其他配置
	 */
	private String supply;
	/**
	 * 订单配发模式
	 * 1 系统推送
	 * 2 调度指派
	 * 3 司机：
	 * 4 抢单+配单
	 */
	private Integer orderTakersType;
	/**
	 * 公司的id
	 */
	private Long taxiCompanyId;
	/**
	 * 公司的名称
	 */
	private String taxiCompanyName = "";
	/**
	 * 公司的电话
	 */
	private String taxiCompanyMobile = "";
	/**
	 * 确认说明
	 */
	private String confirmBz = "";
	/**
	 * 公司的价格
	 */
	private String taxiCompanyPrice;
	/**
	 * 机场费
	 */
	private String excessTime;
	/**
	 * 轮渡费
	 */
	private String excessMileage;
	/**
	 * 附加费
	 */
	private String surchage;
	/**
	 * 司机Id
	 */
	private Long driverId;
	/**
	 * 司机姓名
	 */
	private String driverName = "";
	/**
	 * 司机联系电话
	 */
	private String driverMobile = "";
	/**
	 * 车牌号
	 */
	private String carNumber = "";
	/**
	 * 备注
	 */
	private String bz;
	/**
	 * 用车市Id
	 */
	private Long useCityId;
	/**
	 * 结束市Id
	 */
	private Long endCityId;
	/**
	 * 来源方式，如，苹果ipad,iphone,安卓
	 */
	private String source;
	/**
	 * 订单目标，1，司机，2客户，3调度
	 */
	private Integer target;
	/**
	 * 价格
	 */
	private Integer price;
	/**
	 * 用车时间
	 */
	private Long useTime;
	/**
	 * 结束时间
	 */
	private Long endTime;
	/**
	 * 乘车人
	 */
	private String usePeople;
	/**
	 * 用车地址
	 */
	private String useAddr;
	/**
	 * 结束地址
	 */
	private String endAddr;
	/**
	 * 订单号
	 */
	private Long orderNum;
	/**
	 * 企业的id
	 */
	private Long enterpriseId;
	/**
	 * 邮寄地址
	 */
	private String mailAdd;
	/**
	 * 抬头
	 */
	private String invoiceTitle;
	/**
	 * 服务评价
	 */
	private String evaluateContent;
	/**
	 * 满意度
	 */
	private Integer satisfaction;
	/**
	 * 目前设计的公里和时间的收费价格
	 */
	private String packagesKM;
	/**
	 * Has no Javadoc of its own; the comment above is attached to packagesKM. Both are kept as
	 * text, and nothing in this class parses them.
	 */
	private String packagesTime;
	/**
	 * 支付状态
	 * 未支付 = 0;  已支付=1; 作废=(作废、代支付、已支付）线下支付=3; 
	 */
	private Integer paid;
	/**
	 * 订单是否支付
	 * 尚未支付=0; 现在支付=1;现金支付=2; 微信支付=3;
	 */
	private Integer isPay;
	/**
	 * 时间超出费用
	 */
	private String excessTimePrice;
	/**
	 * 公里超出费用
	 */
	private String excessMileagePrice;
	/**
	 * 起步费
	 */
	private String flagFall;
	/**
	 * 优惠码的id
	 */
	private Long customerCouponId;
	/**
	 * 优惠码的名称
	 */
	private String couponName;
	/**
	 * 中途站点 位置描述
	 */
	private String useAddrBz;
	/**
	 * 总账
	 */
	private int totalFee;
	/**
	 * 需要付的钱
	 */
	private int needPay;
	/**
	 * 超时的钱
	 */
	private int excessTimeFee;
	/**
	 * 超公里的钱
	 */
	private int excessMileageFee;
	/**
	 * 路桥费
	 */
	private int highCost;
	/**
	 * 停车费
	 */
	private int parkingFee;
	/**
	 * 夜间服务费
	 */
	private int nightFee;
	
	/**
	 * BookAdapter reads this only when state is 0 or 11 and switches on the unboxed value, so it
	 * must be non-null there; 0 and 1 each pick a label, and any other value picks none.
	 */
	public Integer getIsPay() {
		return isPay;
	}
	public void setIsPay(Integer isPay) {
		this.isPay = isPay;
	}
	/**
	 * A separate field from isPay; nothing in this class keeps the two in step, and BookAdapter
	 * reads only isPay.
	 */
	public Integer getPaid() {
		return paid;
	}
	public void setPaid(Integer paid) {
		this.paid = paid;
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
	public Integer getSatisfaction() {
		return satisfaction;
	}
	public void setSatisfaction(Integer satisfaction) {
		this.satisfaction = satisfaction;
	}
	public String getEvaluateContent() {
		return evaluateContent;
	}
	public void setEvaluateContent(String evaluateContent) {
		this.evaluateContent = evaluateContent;
	}
	public String getInvoiceTitle() {
		return invoiceTitle;
	}
	public void setInvoiceTitle(String invoiceTitle) {
		this.invoiceTitle = invoiceTitle;
	}
	public String getMailAdd() {
		return mailAdd;
	}
	public void setMailAdd(String mailAdd) {
		this.mailAdd = mailAdd;
	}
	/**
	 * Returned as the stored text; this and the other price strings are not parsed anywhere in
	 * this class, so their format is whatever the setter received.
	 */
	public String getFlagFall() {
		return flagFall;
	}
	public void setFlagFall(String flagFall) {
		this.flagFall = flagFall;
	}
	public String getExcessMileagePrice() {
		return excessMileagePrice;
	}
	public void setExcessMileagePrice(String excessMileagePrice) {
		this.excessMileagePrice = excessMileagePrice;
	}
	public String getExcessTimePrice() {
		return excessTimePrice;
	}
	public void setExcessTimePrice(String excessTimePrice) {
		this.excessTimePrice = excessTimePrice;
	}
	public Long getEnterpriseId() {
		return enterpriseId;
	}
	public void setEnterpriseId(Long enterpriseId) {
		this.enterpriseId = enterpriseId;
	}
	public String getUseAddr() {
		return useAddr;
	}
	public void setUseAddr(String useAddr) {
		this.useAddr = useAddr;
	}
	public String getEndAddr() {
		return endAddr;
	}
	public void setEndAddr(String endAddr) {
		this.endAddr = endAddr;
	}
	public Long getOrderNum() {
		return orderNum;
	}
	public void setOrderNum(Long orderNum) {
		this.orderNum = orderNum;
	}
	public String getSource() {
		return source;
	}
	public void setSource(String source) {
		this.source = source;
	}
	public Integer getTarget() {
		return target;
	}
	public void setTarget(Integer target) {
		this.target = target;
	}
	/**
	 * Integer, so it reads null until set, unlike the int fee fields further down, which read 0.
	 */
	public Integer getPrice() {
		return price;
	}
	public void setPrice(Integer price) {
		this.price = price;
	}
	/**
	 * Builds a new Date from the stored milliseconds on each call, so changing the returned Date
	 * leaves useTime as it was; the unboxing throws NullPointerException while useTime is unset.
	 */
	public Date getUseTime() {
		return new Date(useTime);
	}
	/**
	 * Takes milliseconds while the getter returns a Date, so copying the value between two beans
	 * needs getUseTime().getTime().
	 */
	public void setUseTime(Long useTime) {
		this.useTime = useTime;
	}
	/**
	 * Same rule as getUseTime: a new Date per call, and a NullPointerException while endTime is
	 * null.
	 */
	public Date getEndTime() {
		return new Date(endTime);
	}
	public void setEndTime(Long endTime) {
		this.endTime = endTime;
	}
	public String getUsePeople() {
		return usePeople;
	}
	public void setUsePeople(String usePeople) {
		this.usePeople = usePeople;
	}
	public Long getDriverId() {
		return driverId;
	}
	public void setDriverId(Long driverId) {
		this.driverId = driverId;
	}
	/**
	 * Starts as "" so it reads empty, not null, before any setter call; passing null to the setter
	 * does store null.
	 */
	public String getDriverName() {
		return driverName;
	}
	public void setDriverName(String driverName) {
		this.driverName = driverName;
	}
	public String getDriverMobile() {
		return driverMobile;
	}
	public void setDriverMobile(String driverMobile) {
		this.driverMobile = driverMobile;
	}
	public String getCarNumber() {
		return carNumber;
	}
	public void setCarNumber(String carNumber) {
		this.carNumber = carNumber;
	}
	public String getBz() {
		return bz;
	}
	public void setBz(String bz) {
		this.bz = bz;
	}
	/**
	 * Kept apart from useCity and useCityCode; nothing here keeps the name, code and id consistent
	 * with one another.
	 */
	public Long getUseCityId() {
		return useCityId;
	}
	public void setUseCityId(Long useCityId) {
		this.useCityId = useCityId;
	}
	public Long getEndCityId() {
		return endCityId;
	}
	public void setEndCityId(Long endCityId) {
		this.endCityId = endCityId;
	}

	/**
	 * Like the other Date getters, throws NullPointerException until setCreateTime has stored a
	 * value.
	 */
	public Date getCreateTime() {
		return new Date(createTime);
	}
	public void setCreateTime(Long createTime) {
		this.createTime = createTime;
	}
	public Date getUpdateTime() {
		return new Date(updateTime);
	}
	public void setUpdateTime(Long updateTime) {
		this.updateTime = updateTime;
	}
	/**
	 * Unboxes lastUseTime into a new Date, with the same null rule as the other timestamp getters.
	 */
	public Date getLastUseTime() {
		return new Date(lastUseTime);
	}
	public void setLastUseTime(Long lastUseTime) {
		this.lastUseTime = lastUseTime;
	}
	public Long getCreateUser() {
		return createUser;
	}
	public void setCreateUser(Long createUser) {
		this.createUser = createUser;
	}
	public String getCreateUserName() {
		return createUserName;
	}
	public void setCreateUserName(String createUserName) {
		this.createUserName = createUserName;
	}
	public Integer getOrderType() {
		return orderType;
	}
	public void setOrderType(Integer orderType) {
		this.orderType = orderType;
	}
	/**
	 * Coordinates are held as strings; nothing here converts them to numbers or checks their
	 * range.
	 */
	public String getUseJinDu() {
		return useJinDu;
	}
	public void setUseJinDu(String useJinDu) {
		this.useJinDu = useJinDu;
	}
	public String getUseWeiDu() {
		return useWeiDu;
	}
	public void setUseWeiDu(String useWeiDu) {
		this.useWeiDu = useWeiDu;
	}
	public String getEndJinDu() {
		return endJinDu;
	}
	public void setEndJinDu(String endJinDu) {
		this.endJinDu = endJinDu;
	}
	public String getEndWeiDu() {
		return endWeiDu;
	}
	public void setEndWeiDu(String endWeiDu) {
		this.endWeiDu = endWeiDu;
	}
	public String getUseCity() {
		return useCity;
	}
	public void setUseCity(String useCity) {
		this.useCity = useCity;
	}
	public String getEndCity() {
		return endCity;
	}
	public void setEndCity(String endCity) {
		this.endCity = endCity;
	}
	/**
	 * Same Date conversion and null rule as the other five timestamp getters.
	 */
	public Date getReplyTime() {
		return new Date(replyTime);
	}
	public void setReplyTime(Long replyTime) {
		this.replyTime = replyTime;
	}
	public Long getHotelId() {
		return hotelId;
	}
	public void setHotelId(Long hotelId) {
		this.hotelId = hotelId;
	}
	public String getHotelName() {
		return hotelName;
	}
	public void setHotelName(String hotelName) {
		this.hotelName = hotelName;
	}
	public String getLinkManMobile() {
		return linkManMobile;
	}
	public void setLinkManMobile(String linkManMobile) {
		this.linkManMobile = linkManMobile;
	}
	public String getLinkManName() {
		return linkManName;
	}
	public void setLinkManName(String linkManName) {
		this.linkManName = linkManName;
	}
	public String getLinkManEmail() {
		return linkManEmail;
	}
	public void setLinkManEmail(String linkManEmail) {
		this.linkManEmail = linkManEmail;
	}
	/**
	 * One of the eight fields given "" as a starting value, so before any setter call it returns
	 * an empty string.
	 */
	public String getPassengerPhone() {
		return passengerPhone;
	}
	public void setPassengerPhone(String passengerPhone) {
		this.passengerPhone = passengerPhone;
	}
	public String getPassengerName() {
		return passengerName;
	}
	public void setPassengerName(String passengerName) {
		this.passengerName = passengerName;
	}
	public String getEmergencyContact() {
		return emergencyContact;
	}
	public void setEmergencyContact(String emergencyContact) {
		this.emergencyContact = emergencyContact;
	}
	public String getEmergencyCall() {
		return emergencyCall;
	}
	public void setEmergencyCall(String emergencyCall) {
		this.emergencyCall = emergencyCall;
	}
	public Long getTaxiBrandId() {
		return taxiBrandId;
	}
	public void setTaxiBrandId(Long taxiBrandId) {
		this.taxiBrandId = taxiBrandId;
	}
	public String getTaxiBrandName() {
		return taxiBrandName;
	}
	public void setTaxiBrandName(String taxiBrandName) {
		this.taxiBrandName = taxiBrandName;
	}
	public Long getTaximodelsId() {
		return taximodelsId;
	}
	public void setTaximodelsId(Long taximodelsId) {
		this.taximodelsId = taximodelsId;
	}
	public String getTaximodelsName() {
		return taximodelsName;
	}
	public void setTaximodelsName(String taximodelsName) {
		this.taximodelsName = taximodelsName;
	}
	/**
	 * Kept as a Long, though BookAdapter narrows it with intValue, which keeps only the low 32
	 * bits: 4294967297 narrows to 1 and shows the first icon, and null throws there.
	 */
	public Long getUseId() {
		return useId;
	}
	public void setUseId(Long useId) {
		this.useId = useId;
	}
	public String getUseName() {
		return useName;
	}
	public void setUseName(String useName) {
		this.useName = useName;
	}
	public Integer getLuggageNum() {
		return luggageNum;
	}
	public void setLuggageNum(Integer luggageNum) {
		this.luggageNum = luggageNum;
	}
	/**
	 * Integer, so an unset value reads null rather than 0; the class does not restrict it to any
	 * set of values.
	 */
	public Integer getIsBig() {
		return isBig;
	}
	public void setIsBig(Integer isBig) {
		this.isBig = isBig;
	}
	public String getMidAddr() {
		return midAddr;
	}
	public void setMidAddr(String midAddr) {
		this.midAddr = midAddr;
	}
	public String getFltNum() {
		return fltNum;
	}
	public void setFltNum(String fltNum) {
		this.fltNum = fltNum;
	}
	public String getTrainNum() {
		return trainNum;
	}
	public void setTrainNum(String trainNum) {
		this.trainNum = trainNum;
	}
	public String getSupply() {
		return supply;
	}
	public void setSupply(String supply) {
		this.supply = supply;
	}
	/**
	 * Stored as given; the class does not limit it to the four modes listed on the field.
	 */
	public Integer getOrderTakersType() {
		return orderTakersType;
	}
	public void setOrderTakersType(Integer orderTakersType) {
		this.orderTakersType = orderTakersType;
	}
	public Long getTaxiCompanyId() {
		return taxiCompanyId;
	}
	public void setTaxiCompanyId(Long taxiCompanyId) {
		this.taxiCompanyId = taxiCompanyId;
	}
	/**
	 * Starts as "", like driverName, so it reads empty rather than null until set.
	 */
	public String getTaxiCompanyName() {
		return taxiCompanyName;
	}
	public void setTaxiCompanyName(String taxiCompanyName) {
		this.taxiCompanyName = taxiCompanyName;
	}
	public String getTaxiCompanyMobile() {
		return taxiCompanyMobile;
	}
	public void setTaxiCompanyMobile(String taxiCompanyMobile) {
		this.taxiCompanyMobile = taxiCompanyMobile;
	}
	/**
	 * Another field set to "" at construction, so it returns an empty string before the setter
	 * runs.
	 */
	public String getConfirmBz() {
		return confirmBz;
	}
	public void setConfirmBz(String confirmBz) {
		this.confirmBz = confirmBz;
	}
	public String getTaxiCompanyPrice() {
		return taxiCompanyPrice;
	}
	public void setTaxiCompanyPrice(String taxiCompanyPrice) {
		this.taxiCompanyPrice = taxiCompanyPrice;
	}
	public String getExcessTime() {
		return excessTime;
	}
	public void setExcessTime(String excessTime) {
		this.excessTime = excessTime;
	}
	public String getExcessMileage() {
		return excessMileage;
	}
	public void setExcessMileage(String excessMileage) {
		this.excessMileage = excessMileage;
	}
	public String getSurchage() {
		return surchage;
	}
	public void setSurchage(String surchage) {
		this.surchage = surchage;
	}
	/**
	 * BookAdapter maps this to a row label: 0 and 11 defer to isPay, 1 has its own label, 2, 3, 9
	 * and 10 share one, 4 has one, 5 to 7 share one, and 8 has one; it switches on the unboxed
	 * value, so null throws there.
	 */
	public Integer getState() {
		return state;
	}
	/**
	 * Stores any Integer, including codes BookAdapter has no label for, such as 12.
	 */
	public void setState(Integer state) {
		this.state = state;
	}
	public String getUseCityCode() {
		return useCityCode;
	}
	public void setUseCityCode(String useCityCode) {
		this.useCityCode = useCityCode;
	}
	public String getEndCityCode() {
		return endCityCode;
	}
	public void setEndCityCode(String endCityCode) {
		this.endCityCode = endCityCode;
	}
	/**
	 * Boxed Long that reads null until set; couponName is stored separately and not tied to it
	 * here.
	 */
	public Long getCustomerCouponId() {
		return customerCouponId;
	}
	public void setCustomerCouponId(Long customerCouponId) {
		this.customerCouponId = customerCouponId;
	}
	public String getCouponName() {
		return couponName;
	}
	public void setCouponName(String couponName) {
		this.couponName = couponName;
	}
	public String getUseAddrBz() {
		return useAddrBz;
	}
	public void setUseAddrBz(String useAddrBz) {
		this.useAddrBz = useAddrBz;
	}
	/**
	 * A primitive int, so an unset total reads 0 and cannot be told apart from a real zero.
	 */
	public int getTotalFee() {
		return totalFee;
	}
	public void setTotalFee(int totalFee) {
		this.totalFee = totalFee;
	}
	public int getNeedPay() {
		return needPay;
	}
	/**
	 * Stores the amount as given; nothing here derives it from totalFee or the other fee fields.
	 */
	public void setNeedPay(int needPay) {
		this.needPay = needPay;
	}
	/**
	 * An int amount, kept apart from the String fields excessTimePrice and excessTime; the class
	 * links none of them.
	 */
	public int getExcessTimeFee() {
		return excessTimeFee;
	}
	public void setExcessTimeFee(int excessTimeFee) {
		this.excessTimeFee = excessTimeFee;
	}
	public int getExcessMileageFee() {
		return excessMileageFee;
	}
	public void setExcessMileageFee(int excessMileageFee) {
		this.excessMileageFee = excessMileageFee;
	}
	/**
	 * Kept as an int next to the String fee fields above; this class converts neither group into
	 * the other.
	 */
	public int getHighCost() {
		return highCost;
	}
	public void setHighCost(int highCost) {
		this.highCost = highCost;
	}
	public int getParkingFee() {
		return parkingFee;
	}
	public void setParkingFee(int parkingFee) {
		this.parkingFee = parkingFee;
	}
	/**
	 * Last of the seven int fee fields; like the others it reads 0 until set, and nothing in this
	 * class adds it into totalFee.
	 */
	public int getNightFee() {
		return nightFee;
	}
	public void setNightFee(int nightFee) {
		this.nightFee = nightFee;
	}
	
	
}
