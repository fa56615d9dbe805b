/*
 * Sends the passenger app's server requests and keeps the local order caches filled. Each request
 * is a JSONObject whose "opc" key names a server action, sent through TcpClient. Most public
 * methods take a LoadCallback and run a private synchronous twin on AsyncUtil. They return a
 * placeholder at once, and the real result reaches the callback. Replies pass through send,
 * sendJson or send_saveOrder, which turn timeouts and refused connections into ETException with
 * messages read from the shared Context. getAllOrders downloads every order, splits them by state
 * into a service list and a history list, and rewrites both caches in PassengerApp.cacheUtil,
 * which the list and lookup methods then read and sort.
 */
package cn.bravono.taxi.jiujiu.datas;

import android.content.Context;

import cn.bravono.taxi.jiujiu.R;
import cn.bravono.taxi.jiujiu.app.PassengerApp;
import cn.bravono.taxi.jiujiu.common.ETException;
import cn.bravono.taxi.jiujiu.common.LoadCallback;
import cn.bravono.taxi.jiujiu.config.Config;
import cn.bravono.taxi.jiujiu.two.bean.BookBean;
import cn.bravono.taxi.jiujiu.two.bean.CacheBean;
import cn.bravono.taxi.jiujiu.util.AsyncUtil;
import cn.bravono.taxi.jiujiu.util.TcpClient;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Holds no order data itself: the order lists live in PassengerApp.cacheUtil under the two cache
 * keys below, and the only instance state is the Context used to resolve message strings.
 */
public class DataSource {
    /**
     * Cache key for orders still in progress, plus finished orders not yet rated. getAllOrders
     * fills it and the service getters read it.
     */
    public final static String CACHE_SERVICE = "books_service";
    /**
     * Cache key for rated, finished or closed orders, filled by getAllOrders and read by the
     * history getters.
     */
    public final static String CACHE_HISTORY = "books_history";
    /**
     * Sort selectors for getList. ORDER_NONE matches no branch there, so the list keeps the order
     * the cache returns.
     */
    private final static int ORDER_NONE = -1;
    private final static int ORDER_USETIME = 1;
    private final static int ORDER_EARNST = 3;
    private final static int ORDER_CREATETIME = 4;
    /**
     * Sent as "tag" with the orders request. getOrderList sends this value and getHistoryOrder
     * sends ORDER_HISTORY, so one server action serves both pages.
     */
    private static final String ORDER_LIST = "1";
    private static final String ORDER_HISTORY = "2";
    /**
     * 登录接口(LOGIN_USER_INTERFACE) 注册接口(REGISTER_USER_INTERFACE)
     * 重置密码接口(RESET_PASSWORD_USER_INTERFACE) 添加订单接口(ADD_ORDER_INTERFACE) 获取个人信息接口(GET_PERSONAL_INFO_INTERFACE) 保存发票接口(SAVE_INVOICE_INTERFACE)
     * 获取订单列表接口(GET_ORDERS_INTERFACE)
     */
    private static final String ACTION_NAME = "opc";
    /**
     * Each of these codes is written under the ACTION_NAME key by exactly one private request
     * builder below, apart from the orders code, which three builders share.
     */
    private static final String LOGIN_USER_INTERFACE = "CUSTOMER:LOGIN";
    private static final String REGISTER_USER_INTERFACE = "CUSTOMER:REGISTER";// 注册
    private static final String RESET_PASSWORD_USER_INTERFACE = "CUSTOMER:RESET";// 重置密码
    private static final String GET_PERSONAL_INFO_INTERFACE = "CUSTOMER:PERSONALINFO";// 获取个人信息
    private static final String SAVE_INVOICE_INTERFACE = "CUSTOMER:INVOICE";// 保存发票信息
    private static final String GET_RESET_CODE_INTERFACE = "CUSTOMER:RESETCODE";// 重置密码获取验证码
    private static final String GET_REGISTER_CODE_INTERFACE = "CUSTOMER:REGISTCODE";// 注册获取验证码
    private static final String GET_TODAY_FLIGHT_INFO_INTERFACE = "CUSTOMER:TODAYFLIGHT";// 本日航班
    private static final String GET_CITY_INFO_INTERFACE = "CUSTOMER:CITY";// 获取已开通城市
    private static final String GET_AIRPORT_INFO_INTERFACE = "CUSTOMER:AIRPORT";// 获取城市的机场
    private static final String GET_HOME_PAGE_IMAGE_INTERFACE = "CUSTOMER:IMAGE";// 获取启动页图片
    private static final String GET_ROOT_MENU_INTERFASE = "CUSTOMER:USE";// 获取首页菜单
    private static final String GET_PERIPHERY_MENU_INTERFASE = "CUSTOMER:CIRCUM";// 获取周边游的菜单
    private static final String GET_CAR_MODEL_PRICE_INTERFACE = "CUSTOMER:CLASSIFY";// 获取不同类型的车和价格
    private static final String ADD_ORDER_INTERFACE = "CUSTOMER:ADDORDER";// 添加订单
    private static final String GET_ORDERS_INTERFACE = "CUSTOMER:ORDERS";// 获取订单
    private static final String CHECK_MOBILE_INTERFACE = "CUSTOMER:MOBILE";
    private static final String SERVICE_EVALUATE_INTERFACE = "CUSTOMER:SERVICEEVALUATE";// 服务评价(星级+多条评价)
    private static final String GET_ORDER_INFO_INTERFACE = "CUSTOMER:ORDERINFO";// 获取订单详情
    private static final String CANCEL_ORDER_PRICEL_INTERFACE = "CUSTOMER:CANCELORDER";// 取消订单
    /**
     * Used by getTrack, which sends only the action and orderNum, with no companyId.
     */
    private static final String GET_TRACK = "ORDER:TRACE";
    /**
     * Sent by respondServer as the second step of placing an order, right after the server returns
     * the new orderId.
     */
    private static final String IS_SAVE_ORDER = "CUSTOMER:ISSAVE";// 响应客户端已经保存完订单
    private static final String DO_PAY = "BILL:PAY";// 账单支付
    private static final String CREDIT_PAY = "CUSTOMER:CREDITCARDSAVE";// 信用卡支付成功
    /**
     * Used by getAvailableYouHuiQuan with customerId and customerPhone.
     */
    private static final String GET_AVAILABLE_YHQ = "CUSTOMER:COUPONS";
    /**
     * Used by getYouHuiQuanAccount, whose raw response JSONObject goes to the callback without an
     * error check.
     */
    private static final String GET_YHQ_ACCOUNT = "COMPANY:COUPON:MONEY";
    /**
     * send, sendJson and send_saveOrder read string resources from this Context. They read it when
     * they map errors, and send also reads it when a reply has only one key.
     */
    private Context context;

    /**
     * Replaces the Context for every later call, including requests already queued on AsyncUtil
     * that have not yet resolved a message.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    public DataSource(Context context) {
        this.context = context;
    }

    /**
     * Public async pattern used throughout: the Callable runs the private overload with the same
     * name on AsyncUtil. Its return value or thrown exception is handed to the callback, and the
     * method itself returns before the request is sent.
     */
    public String login(final String mobile, final String password, final LoadCallback<String> callback) {
        AsyncUtil.goAsync(new Callable<String>() {

            @Override
            public String call() throws Exception {
                return login(mobile, password);
            }
        }, callback);

        // Placeholder only. Callers must read the login reply from the callback, never from this
        // return value.
        return "";
    }

    /**
     * 获取欢迎图片
     * 
     * @param version
     * @param dpi
     * @param callback
     * @return
     */
    public String getWelcomeImg(final String version, final String dpi, final LoadCallback<String> callback) {
        // The private getWelcomeImg builds the request with the version and dpi values as given,
        // then uses send. The callback receives the "datas" string or a success message.
        AsyncUtil.goAsync(new Callable<String>() {

            @Override
            public String call() throws Exception {
                return getWelcomeImg(version, dpi);
            }
        }, callback);
        return "";
    }

    /**
     * 获取根菜单
     * 
     * @param callback
     * @return
     */
    public String getRootMenu(final LoadCallback<String> callback) {
        // Runs the private getRootMenu, which sends only the action and companyId.
        AsyncUtil.goAsync(new Callable<String>() {

            @Override
            public String call() throws Exception {
                return getRootMenu();
            }
        }, callback);
        return "";
    }

    /**
     * 获取周边游菜单
     * 
     * @param useId 用车id
     * @param cityId 城市id
     * @param cityAdminCode 城市编码
     * @param callback 回调
     * @return 周边游菜单json字符串
     */
    public String getPeripheryMenu(final long useId, final long cityId, final long cityAdminCode,
        final LoadCallback<String> callback) {
        // All three ids are sent unchanged as numbers. Validation, if any, happens on the server.
        AsyncUtil.goAsync(new Callable<String>() {
            @Override
            public String call() throws Exception {
                return getPeripheryMenu(useId, cityId, cityAdminCode);
            }
        }, callback);
        return "";
    }

    // 注册
    public String register(final String mobile, final String code, final String name, final String email,
        final String sex, final String password, final LoadCallback<String> callback) {
        // Runs the private register, which sends the name under the key "nikeName" and the code
        // under "securityCode".
        AsyncUtil.goAsync(new Callable<String>() {

            @Override
            public String call() throws Exception {
                return register(mobile, code, name, email, sex, password);
            }
        }, callback);

        return "";
    }

    // 获取验证码
    public String getCode(final String mobile, final int type, final LoadCallback<String> callback) {
        // Type 1 first checks that the number is free and then asks for a registration code. Type
        // 2 asks for a password reset code.
        AsyncUtil.goAsync(new Callable<String>() {

            @Override
            public String call() throws Exception {
                return getCode(mobile, type);
            }
        }, callback);
        return "";
    }

    // 重置密码
    public String resetPwd(final String mobile, final String code, final String password,
        final LoadCallback<String> callback) {
        // The code must come from an earlier getCode call with type 2 for the same number. It is
        // sent as "securityCode".
        AsyncUtil.goAsync(new Callable<String>() {

            @Override
            public String call() throws Exception {
                return resetPwd(mobile, code, password);
            }
        }, callback);
        return "";
    }

    /**
     * 下单
     * 
     * @param couponId
     * @param useId 用车ID
     * @param useName 用车名称
     * @param taximodelsId 车型ID
     * @param taximodelsName 车型名称
     * @param fltNum 航班号
     * @param price 预估价
     * @param useTime 用车时间
     * @param useAddr 用车地点
     * @param endAddr 目的地
     * @param linkManName 联系人
     * @param linkManMobile 联系人手机
     * @param passengerPhone 乘客手机
     * @param passengerName 乘客姓名
     * @param useCityId 用车城市Id
     * @param useCityCode 用车城市Code
     * @param endCityId 目的地城市Id
     * @param endCityCode 目的地城市Code
     * @param useAddrBz 用车地详细地址
     * @param endAddrBz 下车地详细地址
     * @param callback 回调
     * @return 提交结果
     */
    public String submitOrder(final long couponId, final long useId, final String useName, final long taximodelsId,
        final String taximodelsName, final String fltNum, final String price, final long useTime,
        final String useAddr, final String endAddr, final int isPay, final String linkManName,
        final String linkManMobile, final String passengerPhone, final String passengerName,
        final long useCityId, final long useCityCode, final String endCityId, final String endCityCode,
        final String useAddrBz, final String endAddrBz, final LoadCallback<String> callback) {
        // The callback gets the response of the second request (respondServer), not the order
        // creation reply, because the private submitOrder goes through send_saveOrder.
        AsyncUtil.goAsync(new Callable<String>() {

            @Override
            public String call() throws Exception {
                return submitOrder(couponId, useId, useName, taximodelsId, taximodelsName, fltNum, price, useTime, useAddr, endAddr, isPay, linkManName, linkManMobile, passengerPhone, passengerName, useCityId, useCityCode, endCityId, endCityCode, useAddrBz, endAddrBz);
            }
        }, callback);

        return "";
    }

    // 获取机场信息
    public String getAirport(final long cityId, final long cityCode, final LoadCallback<String> callback) {
        // Runs the private getAirport, which sends both the city id and the city code.
        AsyncUtil.goAsync(new Callable<String>() {

            @Override
            public String call() throws Exception {
                return getAirport(cityId, cityCode);
            }
        }, callback);
        return "";
    }

    // 获取城市信息 CUSTOMER:CITY
    public String getCity(LoadCallback<String> callback) {
        // Takes no parameters besides the callback. The request carries only the action and
        // companyId.
        AsyncUtil.goAsync(new Callable<String>() {

            @Override
            public String call() throws Exception {
                return getCity();
            }
        }, callback);
        return "";
    }

    // 获取当天航班 CUSTOMER:TODAYFLIGHT
    public String getTodayFlight(final String fltNum, final long staFlyTime, final LoadCallback<String> callback) {
        // staFlyTime is sent as a raw long under the same key. The shown code does no unit
        // conversion.
        AsyncUtil.goAsync(new Callable<String>() {

            @Override
            public String call() throws Exception {
                return getTodayFlight(fltNum, staFlyTime);
            }
        }, callback);
        return "";
    }

    // 获取车型信息
    public String getCarModel(final long useId, final int pageNo, final long cityId, final LoadCallback<String> callback) {
        // The private getCarModel also adds the static PassengerApp.userId, so its value at the
        // moment the async task runs is what gets sent.
        AsyncUtil.goAsync(new Callable<String>() {

            @Override
            public String call() throws Exception {
                return getCarModel(useId, pageNo, cityId);
            }
        }, callback);
        return "";
    }

    /**
     * Besides returning all orders to the callback, the background call rewrites both order caches
     * as a side effect.
     */
    public List<BookBean> getAllOrders(final LoadCallback<List<BookBean>> callback) {
        AsyncUtil.goAsync(new Callable<List<BookBean>>() {

            @Override
            public List<BookBean> call() throws Exception {
                return getAllOrders(0);
            }
        }, callback);
        // Returns null rather than an empty list. The downloaded orders arrive only through the
        // callback.
        return null;
    }

    // 服务评价(星级+多条评价)
    public String serviceEvaluate(final String orderNum, final Integer satisfaction,
        final String evaluateContent, final LoadCallback<String> callback) {
        // satisfaction is an Integer. org.json drops the key when the value put is null, so a null
        // rating sends no satisfaction field.
        AsyncUtil.goAsync(new Callable<String>() {

            @Override
            public String call() throws Exception {
                return serviceEvaluate(orderNum, satisfaction, evaluateContent);
            }
        }, callback);
        return "";
    }

    // 获得个人信息
    public String getPersonalInfo(final String mobile, final LoadCallback<String> callback) {
        // The callback receives the "datas" string produced by send.
        AsyncUtil.goAsync(new Callable<String>() {

            @Override
            public String call() throws Exception {
                return getPersonalInfo(mobile);
            }
        }, callback);
        return "";
    }

    // 获得个人信息
    public String getPersonalInfoJSONObject(final String mobile, final LoadCallback<JSONObject> callback) {
        // The callback receives the whole response object without the error check that send
        // performs, so it must inspect "error" itself.
        AsyncUtil.goAsync(new Callable<JSONObject>() {

            @Override
            public JSONObject call() throws Exception {
                return getPersonalInfoJSONObject(mobile);
            }
        }, callback);
        // Returns "" even though the callback is typed for JSONObject.
        return "";
    }

    // 取消订单
    public String cancelOrderPricel(final String orderNum, final LoadCallback<String> callback) {
        // The private cancelOrderPricel sends only the action and orderNum.
        AsyncUtil.goAsync(new Callable<String>() {

            @Override
            public String call() throws Exception {
                return cancelOrderPricel(orderNum);
            }
        }, callback);
        return "";
    }

    public String saveInvoiceInfo(final String mobile, final Integer invoiceContent, final String invoiceTitle,
        final String mailAdd, final LoadCallback<String> callback) {
        // Runs the private saveInvoiceInfo, which sends the invoice fields and the mobile number
        // with companyId.
        AsyncUtil.goAsync(new Callable<String>() {

            @Override
            public String call() throws Exception {
                return saveInvoiceInfo(mobile, invoiceContent, invoiceTitle, mailAdd);
            }
        }, callback);
        return "";
    }

    // 响应客户端已经保存完订单
    public String respondServer(final long orderId, final LoadCallback<String> callback) {
        // The callback receives the full response text from sendJson, not only "datas".
        AsyncUtil.goAsync(new Callable<String>() {

            @Override
            public String call() throws Exception {
                return respondServer(orderId);
            }
        }, callback);
        return "";
    }

    /**
     * Current orders page. It differs from getHistoryOrder only in the "tag" value.
     */
    public String getOrderList(final String mobile, final int pageNo, final LoadCallback<String> callback) {
        AsyncUtil.goAsync(new Callable<String>() {
            @Override
            public String call() throws Exception {
                return getOrderList(mobile, pageNo);
            }
        }, callback);
        return "";
    }

    // 获取历史订单
    public String getHistoryOrder(final String mobile, final int pageNo, final LoadCallback<String> callback) {
        // Runs the private getHistoryOrder, which sends ORDER_HISTORY as the tag.
        AsyncUtil.goAsync(new Callable<String>() {
            @Override
            public String call() throws Exception {
                return getHistoryOrder(mobile, pageNo);
            }
        }, callback);
        return "";
    }

    public String getTrack(final long orderNum, final LoadCallback<String> callback) {
        // orderNum is a long here but a String in cancelOrderPricel and serviceEvaluate. The value
        // goes into the JSON with whichever type it has.
        AsyncUtil.goAsync(new Callable<String>() {
            @Override
            public String call() throws Exception {
                return getTrack(orderNum);
            }
        }, callback);
        return "";
    }

    // 获取首页启动图
    private String getWelcomeImg(String version, String dpi) throws Exception {
        try {
            JSONObject param = new JSONObject();
            param.put(ACTION_NAME, GET_HOME_PAGE_IMAGE_INTERFACE);
            // companyId is the fixed string "2" on every request that sends it, including those
            // that follow.
            param.put("companyId", "2");
            param.put("version", version);
            param.put("dpi", dpi);
            return send(param);
        } catch (Exception e) {
            // The try/catch rethrows the exception unchanged. Network errors are already mapped to
            // ETException inside send.
            throw e;
        }
    }

    private String getRootMenu() throws Exception {
        try {
            JSONObject param = new JSONObject();
            param.put(ACTION_NAME, GET_ROOT_MENU_INTERFASE);
            param.put("companyId", "2");
            return send(param);
        } catch (Exception e) {
            throw e;
        }
    }

    private String getPeripheryMenu(long useId, long cityId, long cityAdminCode) throws Exception {
        try {
            JSONObject param = new JSONObject();
            param.put(ACTION_NAME, GET_PERIPHERY_MENU_INTERFASE);
            param.put("companyId", "2");
            param.put("useId", useId);
            param.put("cityId", cityId);
            param.put("cityAdminCode", cityAdminCode);
            return send(param);
        } catch (Exception e) {
            throw e;
        }
    }

    private String login(String mobile, String password) throws Exception {
        try {
            JSONObject param = new JSONObject();
            param.put(ACTION_NAME, LOGIN_USER_INTERFACE);
            param.put("companyId", "2");
            param.put("mobile", mobile);
            param.put("password", password);
            return send(param);
        } catch (Exception e) {
            throw e;
        }
    }

    private String register(String mobile, String code, String name, String email, String sex, String password)
        throws Exception {
        try {
            JSONObject param = new JSONObject();
            param.put(ACTION_NAME, REGISTER_USER_INTERFACE);
            param.put("companyId", "2");
            param.put("mobile", mobile);
            param.put("securityCode", code);
            param.put("nikeName", name);
            param.put("email", email);
            param.put("sex", sex);
            param.put("password", password);
            return send(param);
        } catch (Exception e) {
            throw e;
        }
    }

    private String getCode(String mobile, int type) throws Exception {
        try {
            JSONObject param = new JSONObject();
            // Only the values 1 and 2 select an action code.
            switch (type) {
                case 1:
                    // 验证手机号是否可用
                    checkMobile(mobile);
                    param.put(ACTION_NAME, GET_REGISTER_CODE_INTERFACE);
                    break;
                case 2:
                    param.put(ACTION_NAME, GET_RESET_CODE_INTERFACE);
                    break;
            }
            param.put("mobile", mobile);
            param.put("companyId", "2");
            return send(param);
        } catch (Exception e) {
            // Logs the failure, then rethrows it so the callback still receives it.
            e.printStackTrace();
            throw e;
        }
    }

    // 验证手机号是否可用
    private String checkMobile(String mobile) throws Exception {
        try {
            JSONObject param = new JSONObject();
            param.put(ACTION_NAME, CHECK_MOBILE_INTERFACE);
            param.put("companyId", "2");
            param.put("mobile", mobile);
            return send(param);
        } catch (Exception e) {
            throw e;
        }
    }

    private String resetPwd(String mobile, String code, String password) throws Exception {
        try {
            JSONObject param = new JSONObject();
            param.put(ACTION_NAME, RESET_PASSWORD_USER_INTERFACE);
            param.put("companyId", "2");
            param.put("mobile", mobile);
            param.put("securityCode", code);
            param.put("password", password);
            return send(param);
        } catch (Exception e) {
            throw e;
        }
    }

    private String submitOrder(long couponId, long useId, String useName, long taximodelsId,
        String taximodelsName, String fltNum, String price, long useTime, String useAddr, String endAddr,
        int isPay, String linkManName, String linkManMobile, String passengerPhone, String passengerName,
        long useCityId, long useCityCode, String endCityId, String endCityCode, String useAddrBz,
        String endAddrBz) throws Exception {
        try {
            JSONObject param = new JSONObject();
            param.put(ACTION_NAME, ADD_ORDER_INTERFACE);
            // The order request sends the company as "enterpriseId", not the "companyId" key that
            // the other requests use.
            param.put("enterpriseId", "2");
            param.put("customerCouponId", couponId);// 优惠券ID
            param.put("useId", useId);
            param.put("useName", useName);
            param.put("taximodelsId", taximodelsId);
            param.put("taximodelsName", taximodelsName);
            param.put("fltNum", fltNum);
            param.put("price", price);
            // The use time goes out as a long under "useTimeLong".
            param.put("useTimeLong", useTime);
            param.put("useAddr", useAddr);
            param.put("endAddr", endAddr);
            param.put("isPay", isPay);
            param.put("linkManName", linkManName);
            param.put("linkManMobile", linkManMobile);
            param.put("passengerPhone", passengerPhone);
            param.put("passengerName", passengerName);
            param.put("useCityId", useCityId);
            param.put("useCityCode", useCityCode);
            param.put("endCityId", endCityId);
            param.put("endCityCode", endCityCode);
            param.put("useAddrBz", useAddrBz);
            param.put("endAddrBz", endAddrBz);
            // With org.json, putting a null value removes the key, so the request carries no "id"
            // field.
            param.put("id", null);
            // Goes through send_saveOrder rather than send, so a successful order is followed by
            // the save acknowledgement.
            return send_saveOrder(param);
        } catch (Exception e) {
            throw e;
        }
    }

    private String getAirport(long cityId, long cityCode) throws Exception {
        try {
            JSONObject param = new JSONObject();
            param.put(ACTION_NAME, GET_AIRPORT_INFO_INTERFACE);
            param.put("companyId", "2");
            param.put("cityId", cityId);
            param.put("cityCode", cityCode);
            return send(param);
        } catch (Exception e) {
            throw e;
        }
    }

    private String getCity() throws Exception {
        try {
            JSONObject param = new JSONObject();
            param.put(ACTION_NAME, GET_CITY_INFO_INTERFACE);
            param.put("companyId", "2");
            return send(param);
        } catch (Exception e) {
            throw e;
        }
    }

    private String getTodayFlight(String fltNum, long staFlyTime) throws Exception {
        try {
            JSONObject param = new JSONObject();
            param.put(ACTION_NAME, GET_TODAY_FLIGHT_INFO_INTERFACE);
            param.put("companyId", "2");
            param.put("fltNum", fltNum);
            param.put("staFlyTime", staFlyTime);
            return send(param);
        } catch (Exception e) {
            throw e;
        }
    }

    private String getCarModel(long useId, int pageNo, long cityId) throws Exception {
        try {
            JSONObject param = new JSONObject();
            param.put(ACTION_NAME, GET_CAR_MODEL_PRICE_INTERFACE);
            param.put("companyId", "2");
            // Read from a static field when the request is built, not passed in by the caller.
            param.put("userId", PassengerApp.userId);
            param.put("useId", useId);
            param.put("pageNo", pageNo);
            param.put("cityId", cityId);
            return send(param);
        } catch (Exception e) {
            throw e;
        }
    }

    private String serviceEvaluate(String orderNum, Integer satisfaction, String evaluateContent)
        throws Exception {
        try {
            JSONObject param = new JSONObject();
            param.put(ACTION_NAME, SERVICE_EVALUATE_INTERFACE);
            param.put("companyId", "2");
            param.put("orderNum", orderNum);
            param.put("satisfaction", satisfaction);
            param.put("evaluateContent", evaluateContent);
            return send(param);
        } catch (Exception e) {
            throw e;
        }
    }

    private String getPersonalInfo(String mobile) throws Exception {
        try {
            JSONObject param = new JSONObject();
            param.put(ACTION_NAME, GET_PERSONAL_INFO_INTERFACE);
            param.put("companyId", "2");
            param.put("mobile", mobile);
            return send(param);
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Unlike getPersonalInfo, this has no "error" check and no network error mapping. TcpClient
     * exceptions reach the caller unchanged.
     */
    private JSONObject getPersonalInfoJSONObject(String mobile) throws Exception {
        JSONObject param = new JSONObject();
        param.put(ACTION_NAME, GET_PERSONAL_INFO_INTERFACE);
        param.put("companyId", "2");
        param.put("mobile", mobile);
        return TcpClient.sendAction(param);
    }

    private String saveInvoiceInfo(String mobile, Integer invoiceContent, String invoiceTitle, String mailAdd)
        throws Exception {
        try {
            JSONObject param = new JSONObject();
            param.put(ACTION_NAME, SAVE_INVOICE_INTERFACE);
            param.put("companyId", "2");
            param.put("mobile", mobile);
            param.put("invoiceContent", invoiceContent);
            param.put("invoiceTitle", invoiceTitle);
            param.put("mailAdd", mailAdd);

            return send(param);
        } catch (Exception e) {
            throw e;
        }
    }

    private String getOrderList(String mobile, int pageNo) throws Exception {
        try {
            JSONObject param = new JSONObject();
            param.put(ACTION_NAME, GET_ORDERS_INTERFACE);
            param.put("companyId", "2");
            param.put("mobile", mobile);
            param.put("pageNo", pageNo);
            // Current orders page. getHistoryOrder sends the same request with ORDER_HISTORY.
            param.put("tag", ORDER_LIST);
            return send(param);
        } catch (Exception e) {
            throw e;
        }
    }

    // 获取历史订单
    private String getHistoryOrder(String mobile, int pageNo) throws Exception {
        try {
            JSONObject param = new JSONObject();
            param.put(ACTION_NAME, GET_ORDERS_INTERFACE);
            param.put("companyId", "2");
            param.put("mobile", mobile);
            param.put("pageNo", pageNo);
            param.put("tag", ORDER_HISTORY);
            return send(param);
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Sends no companyId, only the action and the order number.
     */
    private String cancelOrderPricel(String orderNum) throws Exception {
        try {
            JSONObject param = new JSONObject();
            param.put(ACTION_NAME, CANCEL_ORDER_PRICEL_INTERFACE);
            param.put("orderNum", orderNum);
            return send(param);
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Synchronous, and built differently from the other requests: it uses target, action and
     * method keys instead of "opc", and sends through the TcpClient overload that takes a long
     * first argument.
     */
    public JSONObject checkUpdate(int versionCode) {
        JSONObject obj = new JSONObject();
        try {
            JSONObject param = new JSONObject();
            param.put("target", 4);
            param.put("action", "versionAction");
            param.put("method", "check");
            param.put("version", versionCode);
            param.put("type", 1);// 乘客
            // type 1 marks the caller as the passenger app, as the inline comment notes.
            JSONObject jObj = TcpClient.sendAction(1L, param);
            // The ETException is caught just below. A nonzero error, a missing key or a network
            // failure is printed and leads to a null return, so null is the only failure signal
            // callers get.
            if (jObj.getInt("error") != 0) { throw new ETException(jObj.getString("errormsg")); }
            return jObj;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * “响应server已经保存乘车订单”接口方法
     * 
     * @param orderId 订单ID
     * @return String
     * @throws Exception
     */
    private String respondServer(long orderId) throws Exception {
        // Uses sendJson, so the caller gets the whole response text and a nonzero "error" is not
        // turned into an exception here.
        try {
            JSONObject param = new JSONObject();
            param.put(ACTION_NAME, IS_SAVE_ORDER);
            param.put("orderId", orderId);
            return sendJson(param);
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * 保存叫车异步操作专用接口
     * 
     * @param param 参数
     * @return 服务器对保存订单的响应
     * @throws Exception
     */
    private String send_saveOrder(JSONObject param) throws Exception {
        // Performs two round trips: the order request, then the save acknowledgement for the
        // orderId it returns.
        try {
            JSONObject json = TcpClient.sendAction(param);
            // A nonzero error raises ETException with the server message and code before any
            // orderId is read, so no acknowledgement is sent for a rejected order.
            if (json.getInt("error") != 0) { throw new ETException(json.getString("errormsg"),
                json.getString("error")); }
            // getLong throws JSONException when orderId is missing. That falls through to the
            // final branch of the catch and is rethrown unchanged.
            long orderId = json.getLong("orderId");
            // The value returned is the acknowledgement response text, which is what the
            // submitOrder callback finally receives.
            return respondServer(orderId);
        } catch (Exception e) {
            // A timeout or refused connection in the first request becomes ETException with a
            // localized prompt. ETException already thrown by sendJson inside respondServer
            // reaches the last branch and is rethrown unchanged.
            if (e instanceof SocketTimeoutException) {
                throw new ETException(context
                    .getString(R.string.socket_timeout_exception_prompt));
            } else if (e instanceof ConnectException) {
                throw new ETException(context.getString(R.string.connect_exception_prompt));
            } else {
                throw e;
            }
        }
    }

    private String getTrack(long orderNum) throws Exception {
        try {
            JSONObject param = new JSONObject();
            param.put(ACTION_NAME, GET_TRACK);
            param.put("orderNum", orderNum);
            return send(param);
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Shared reply handling for most requests. It sends, rejects nonzero "error" values and
     * reduces the reply to a single string.
     */
    private String send(JSONObject param) throws Exception {
        try {
            JSONObject json = TcpClient.sendAction(param);
            // getInt throws JSONException if "error" is absent. That exception reaches the final
            // branch of the catch and is rethrown as is.
            if (json.getInt("error") != 0) { throw new ETException(json.getString("errormsg"),
                json.getString("error")); }
            String string;
            // A reply holding only one key, such as {"error":0}, has nothing else to return, so a
            // localized success message is returned instead.
            if (json.length() <= 1) {
                string = context.getString(R.string.operation_successful);
            } else {
                // For {"error":0,"datas":"[...]"} the result is "[...]". For
                // {"error":0,"errormsg":"ok"}, getString("datas") throws and the result is "ok".
                // If neither key exists, the second getString throws and the exception propagates.
                try {
                    string = json.getString("datas");
                } catch (Exception e) {
                    string = json.getString("errormsg");
                }
            }
            return string;
        } catch (Exception e) {
            // Timeouts and refused connections become ETException with localized prompts. Any
            // other exception, including the ETException thrown above, is rethrown unchanged.
            if (e instanceof SocketTimeoutException) {
                throw new ETException(context
                    .getString(R.string.socket_timeout_exception_prompt));
            } else if (e instanceof ConnectException) {
                throw new ETException(context.getString(R.string.connect_exception_prompt));
            } else {
                throw e;
            }

        }
    }

    /**
     * 发送请求并返回完整的响应内容
     * 
     * @param param 发送参数
     * @return 接收到的内容
     * @throws Exception
     */
    private String sendJson(JSONObject param) throws Exception {
        try {
            // Returns the serialized reply exactly as received. The server's "error" value is not
            // checked here.
            return TcpClient.sendAction(param).toString();
        } catch (Exception e) {
            if (e instanceof SocketTimeoutException) {
                throw new ETException(context
                    .getString(R.string.socket_timeout_exception_prompt));
            } else if (e instanceof ConnectException) {
                throw new ETException(context.getString(R.string.connect_exception_prompt));
            } else {
                throw e;
            }

        }
    }

    /**
     * 从服务器获取所有的订单
     */
    public List<BookBean> getAllOrders(int bookType) throws Exception {
        // The three lists are replaced or filled below. If the request fails, the exception
        // propagates and none of them is returned.
        List<BookBean> result = new ArrayList<BookBean>();
        List<BookBean> list_all = new ArrayList<BookBean>();
        List<BookBean> list_service = new ArrayList<BookBean>();
        List<BookBean> list_history = new ArrayList<BookBean>();
        try {
            JSONObject param = new JSONObject();
            param.put(ACTION_NAME, GET_ORDERS_INTERFACE);
            param.put("companyId", "2");
            // Uses the static PassengerApp.mobile, not a parameter, so it must be set before this
            // runs.
            param.put("mobile", PassengerApp.mobile);
            JSONObject json = TcpClient.sendAction(param);
            if (json.getInt("error") != 0) { throw new ETException(json.getString("errormsg")); }
            // Gson needs a TypeToken subclass to keep the List<BookBean> generic type at runtime.
            Type type = new TypeToken<List<BookBean>>() {
            }.getType();
            // 服务器发来的所有订单在这里
            synchronized (this) {
                // getString("datas") throws when the key is missing, which leaves both caches
                // untouched because the rewrite below is never reached.
                list_all = Config.gson.fromJson(json.getString("datas"), type);
            }

            // Partition by state: 0, 1, 2, 3, 9 and 10 go to service; 4 goes to service while
            // unrated and to history once it has a satisfaction; 5, 6 and 7 go to history. Any
            // other state lands in neither list and appears only in list_all. A null state throws
            // NullPointerException here, which is printed and rethrown.
            for (BookBean bookBean : list_all) {
                if (bookBean.getState().intValue() == 0 || bookBean.getState().intValue() == 1
                    || bookBean.getState().intValue() == 2 || bookBean.getState().intValue() == 3
                    || bookBean.getState().intValue() == 9 || bookBean.getState().intValue() == 10) {
                    list_service.add(bookBean);
                }
                if (bookBean.getState().intValue() == 4) {
                    if (bookBean.getSatisfaction() == null) {
                        list_service.add(bookBean);
                    } else {
                        list_history.add(bookBean);
                    }
                }
                if (bookBean.getState().intValue() == 6 || bookBean.getState().intValue() == 5
                    || bookBean.getState().intValue() == 7) {
                    list_history.add(bookBean);
                }
                // The cache looks orders up by id, so each order's id is set from its orderNum.
                // The bean objects in the service and history lists are the same ones, so they get
                // the id as well.
                bookBean.setId(bookBean.getOrderNum());
            }

            // Each cache is cleared and then refilled, so it holds exactly the latest server
            // snapshot. If the request or parsing fails before this point, the old caches are
            // kept and the failure reaches the caller.
            if (list_service != null) {
                PassengerApp.cacheUtil.clear(CACHE_SERVICE);
                // Keeps the first bean for each id and drops later ones with the same orderNum, so
                // the cache gets one entry per order.
                removeDuplicate(list_service);
                PassengerApp.cacheUtil.puts(CACHE_SERVICE, list_service);
            }
            if (list_history != null) {
                PassengerApp.cacheUtil.clear(CACHE_HISTORY);
                removeDuplicate(list_history);
                PassengerApp.cacheUtil.puts(CACHE_HISTORY, list_history);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        // Both lists are ordered newest creation time first.
        synchronized (this) {
            // Sorts the returned lists after they were written to the caches. Readers of the cache
            // get their own order from getList.
            Collections.sort(list_service, new ComparatorCreateTime());
            Collections.sort(list_history, new ComparatorCreateTime());
        }
        // 0 returns the unsorted list_all, 1 the service list and 2 the history list. Any other
        // value returns an empty list.
        switch (bookType) {
            case 0:
                result = list_all;
                break;
            case 1:
                result = list_service;
                break;
            case 2:
                result = list_history;
                break;
        }
        return result;
    }

    /**
     * Always downloads first: getAllOrders(0) refreshes both caches, and types 1 and 2 then read
     * the fresh caches sorted by use time. Type 0 uses the downloaded list in server order, and
     * any other type gives an empty page.
     */
    public List<BookBean> reloadBookListRemote(int bookType, Long start) throws Exception {
        List<BookBean> list10 = new ArrayList<BookBean>();
        List<BookBean> list = new ArrayList<BookBean>();
        List<BookBean> listAll = getAllOrders(0);
        if (bookType == 1) {// 服务中...
            list = getServiceBookListByUseTime();
        } else if (bookType == 2) {// 很久以前...
            list = getHistoryBookListByUseTime();
        } else if (bookType == 0) {
            list = listAll;
        }

        // Returns at most 10 orders starting at index start. With 23 orders, start 10 returns
        // indexes 10 to 19 and start 20 returns 20 to 22. A null start throws on unboxing.
        for (Long i = start; i < (start + 10) && i < list.size(); i++) {
            BookBean book = list.get(i.intValue());
            list10.add(book);
        }
        return list10;
    }

    // ======= 服务列表操作
    public boolean containServiceBook(long bookId) {
        return getServiceBookById(bookId) != null;
    }

    // ======= 历史列表操作
    public boolean containHistoryBook(long bookId) {
        return getHistoryBookById(bookId) != null;
    }

    /**
     * The cast assumes the cache holds BookBean values, which is what getAllOrders stores.
     */
    private BookBean getById(String cacheId, Long id) {
        return (BookBean) PassengerApp.cacheUtil.get(cacheId, id);
    }

    public BookBean getServiceBookById(Long bookId) {
        return getById(CACHE_SERVICE, bookId);
    }

    public BookBean getHistoryBookById(Long bookId) {
        return getById(CACHE_HISTORY, bookId);
    }

    /**
     * Returns whatever cacheUtil.remove returns for the id.
     */
    private BookBean removeById(String cacheId, Long id) {
        return (BookBean) PassengerApp.cacheUtil.remove(cacheId, id);
    }

    /**
     * Removes the order from the service cache only. The history cache is untouched.
     */
    public BookBean removeServiceBookById( Long bookId) {
        return removeById(CACHE_SERVICE, bookId);
    }

    /**
     * Removes the order from the history cache only.
     */
    public BookBean removeHistoryBookById(Long bookId) {
        return removeById(CACHE_HISTORY, bookId);
    }

    /**
     * Counts by loading and sorting the whole service list, so its cost grows with the cache size.
     */
    public int getServiceBookListSize() {
        return getServiceBookListAll().size();
    }

    public int getHistoryBookListSize() {
        return getHistoryBookListAll().size();
    }

    /**
     * Clears only the service cache. The next getAllOrders call refills it from the server.
     */
    public void clearServiceBookList() {
        PassengerApp.cacheUtil.clear(CACHE_SERVICE);
    }

    /**
     * Sorted newest creation time first, through ComparatorCreateTime.
     */
    public List<BookBean> getServiceBookListAll() {
        return getList(CACHE_SERVICE, ORDER_CREATETIME);
    }

    public List<BookBean> getHistoryBookListAll() {
        return getList(CACHE_HISTORY, ORDER_CREATETIME);
    }

    public List<BookBean> getServiceBookListLimit(int size) {
        List<BookBean> result = new ArrayList<BookBean>();
        getList(CACHE_SERVICE, ORDER_NONE);
        return result;
    }

    /**
     * Sorted by use time, earliest first.
     */
    public List<BookBean> getServiceBookListByUseTime() {
        return getList(CACHE_SERVICE, ORDER_USETIME);
    }

    /**
     * Pages the cached service list without contacting the server. It uses the same 10-item window
     * as reloadBookListRemote, starting at index start.
     */
    public List<BookBean> getServiceBookListByUseTimeFenye(Long start) {
        List<BookBean> list10 = new ArrayList<BookBean>();
        List<BookBean> listAll = getServiceBookListByUseTime();
        for (Long i = start; i < (start + 10) && i < listAll.size(); i++) {
            BookBean book = listAll.get(i.intValue());
            list10.add(book);
        }
        return list10;
    }

    /**
     * Sorted by price, highest first.
     */
    public List<BookBean> getServiceBookListByEarnst() {
        return getList(CACHE_SERVICE, ORDER_EARNST);
    }

    public List<BookBean> getServiceBookListByCreateTime() {
        return getList(CACHE_SERVICE, ORDER_CREATETIME);
    }

    /**
     * Sorted by use time, earliest first.
     */
    public List<BookBean> getHistoryBookListByUseTime() {
        return getList(CACHE_HISTORY, ORDER_USETIME);
    }

    /**
     * 历史订单分页，每页最多10条
     * 
     * @param start 从那个位置开始从缓存中的列表里填充
     * @return
     */
    public List<BookBean> getHistoryBookListByUseTimeFenye(Long start) {
        List<BookBean> list10 = new ArrayList<BookBean>();
        List<BookBean> listAll = getHistoryBookListByUseTime();
        // The loop stops at whichever comes first, start + 10 or the end of the list, so a start
        // past the end returns an empty list.
        for (Long i = start; i < (start + 10) && i < listAll.size(); i++) {
            BookBean book = listAll.get(i.intValue());
            list10.add(book);
        }
        return list10;
    }

    /**
     * Sorted by price, highest first. This is the only protected reader.
     */
    protected List<BookBean> getHistoryBookListByEarnst() {
        return getList(CACHE_HISTORY, ORDER_EARNST);
    }

    public List<BookBean> getHistoryBookListByCreateTime() {
        return getList(CACHE_HISTORY, ORDER_CREATETIME);
    }

    /**
     * Passes 0 for both lng and lat. The four-argument overload does not read those values.
     */
    private List<BookBean> getList(String cacheId, int orderType) {
        return getList(cacheId, orderType, 0, 0);
    }

    /**
     * Never returns null. A null from the cache or any Throwable still yields a list, and a list
     * that is returned always comes from a full cache read.
     */
    private List<BookBean> getList(String cacheId, int orderType, int lng, int lat) {
        List<BookBean> result = null;
        try {
            // Asks for every entry from index 0, capped only by Integer.MAX_VALUE.
            result = PassengerApp.cacheUtil.gets(cacheId, 0, Integer.MAX_VALUE);
            if (result != null) {
                if (orderType == ORDER_USETIME) {
                    Collections.sort(result, new ComparatorUseTime());
                } else if (orderType == ORDER_CREATETIME) {
                    Collections.sort(result, new ComparatorCreateTime());
                } else if (orderType == ORDER_EARNST) {
                    Collections.sort(result, new ComparatorEarnst());
                }
            }
        } catch (Throwable e) {
            // A comparator failure, such as a null use time in ComparatorUseTime, lands here. The
            // already-read list is returned with no guaranteed order.
            e.printStackTrace();
        } finally {
            if (result == null) result = new ArrayList<BookBean>();
        }
        return result;
    }

    /**
     * Reads only the first cached entry and returns its id. It returns 0 when the cache is empty
     * or the read fails.
     */
    private Long getMaxId(String cacheId) {
        Long maxId = 0L;

        try {
            List<BookBean> tmp = PassengerApp.cacheUtil.gets(cacheId, 0, 1);
            if (!tmp.isEmpty()) maxId = tmp.get(0).getId();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return maxId;
    }

    /**
     * Removes, in place, every bean whose id was already seen earlier in the list, so the first
     * occurrence wins. Ids [5, 7, 5] become [5, 7], and two null ids also count as duplicates.
     */
    private void removeDuplicate(List<? extends CacheBean> list) {
        try {
            List<Long> tmp = new ArrayList<Long>();
            Iterator<? extends CacheBean> itr = list.iterator();
            while (itr.hasNext()) {
                CacheBean b = itr.next();
                // Long ids are compared with equals inside contains, so values match, not
                // references. Each check scans the seen list, so the cost is quadratic in the list
                // size.
                if (tmp.contains(b.getId())) {
                    itr.remove();
                } else {
                    tmp.add(b.getId());
                }
            }
            tmp.clear();
            tmp = null;
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Changes the state on the bean the service cache returns for this id. An id not in the
     * service cache is ignored.
     */
    public void setPendingState(Long id, Integer state) {
        BookBean bean = getServiceBookById(id);
        if (bean != null) {
            bean.setState(state);
        }
    }

    /**
     * Orders by use time, earliest first. A null use time throws NullPointerException, which
     * getList catches.
     */
    private static class ComparatorUseTime implements Comparator<BookBean> {

        @Override
        public int compare(BookBean object1, BookBean object2) {
            // 升序
            return Long.compare(object1.getUseTime().getTime(), object2.getUseTime().getTime());
        }

    }

    /**
     * Orders by price, highest first: with prices 30 and 50 it returns 50 - 30 = 20, so 50 comes
     * first. Prices are compared through intValue, and when either price is null the pair counts
     * as equal.
     */
    private static class ComparatorEarnst implements Comparator<BookBean> {

        @Override
        public int compare(BookBean object1, BookBean object2) {
            if (object1.getPrice() != null && object2.getPrice() != null) { return object2
                .getPrice().intValue() - object1.getPrice().intValue(); }
            return 0;
        }
    }

    /**
     * Orders by creation time, newest first. When either time is null the pair counts as equal, so
     * those orders keep no fixed place.
     */
    private static class ComparatorCreateTime implements Comparator<BookBean> {

        @Override
        public int compare(BookBean object1, BookBean object2) {
            if (object1.getCreateTime() != null && object2.getCreateTime() != null) { return Long.compare(object2
                .getCreateTime().getTime(), object1.getCreateTime().getTime()); }
            return 0;
        }
    }

    /**
     * 信用卡支付
     */
    public void creditPay(final long id, final long bookId, LoadCallback<String> loadCallback) {
        // Returns nothing to the caller. The callback gets the full response text from sendJson,
        // with no check of the server's "error" value.
        AsyncUtil.goAsync(new Callable<String>() {
            @Override
            public String call() throws Exception {
                JSONObject param = new JSONObject();
                param.put(ACTION_NAME, CREDIT_PAY);
                param.put("orderId", bookId);
                param.put("customerId", id);
                return sendJson(param);
            }
        }, loadCallback);
    }

    /**
     * Goes through send, so a nonzero error becomes ETException and the callback gets the "datas"
     * string.
     */
    private String getAvailableYouHuiQuan(long cusId, String cusMobile) throws Exception {
        try {
            JSONObject param = new JSONObject();
            param.put(ACTION_NAME, GET_AVAILABLE_YHQ);
            param.put("customerId", cusId);
            param.put("customerPhone", cusMobile);
            return send(param);
        } catch (Exception e) {
            throw e;
        }
    }
    
    /**
     * 可用优惠券
     */
    public void getAvailableYouHuiQuan(final long cusId, final String cusMobile,
        LoadCallback<String> loadCallback) {
        // Runs the private overload on AsyncUtil and passes its string to loadCallback.
        AsyncUtil.goAsync(new Callable<String>() {
            @Override
            public String call() throws Exception {
                return getAvailableYouHuiQuan(cusId, cusMobile);
            }
        }, loadCallback);
    }

    /**
     * Returns the raw response. Neither the server error nor network errors are mapped, unlike
     * requests that use send.
     */
    private JSONObject getYouHuiQuanAccount(long cusId) throws Exception {
        try {
            JSONObject param = new JSONObject();
            param.put(ACTION_NAME, GET_YHQ_ACCOUNT);
            param.put("customerId", cusId);
            return TcpClient.sendAction(param);
        } catch (Exception e) {
            throw e;
        }
    }
    /**
     * 优惠券账户
     */
    public void getYouHuiQuanAccount(final long cusId, LoadCallback<JSONObject> loadCallback) {
        // The callback receives the unmapped JSONObject, or any TcpClient exception unchanged.
        AsyncUtil.goAsync(new Callable<JSONObject>() {
            @Override
            public JSONObject call() throws Exception {
                return getYouHuiQuanAccount(cusId);
            }
        }, loadCallback);
    }
}
