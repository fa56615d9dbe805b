/*
 * Runs the recharge screen, where the user enters an amount and pays it in through a mobile
 * payment plugin. A pay button click posts the amount, the user's mobile number and the pay mode
 * to the server. If the server returns error code 0, its requestStr goes to MobileSecurePayer for
 * type 1 or to Star_Upomp_Pay for type 2. The type 1 result returns through mHandler, and the type
 * 2 result returns as XML through onActivityResult and parse. A successful payment finishes the
 * activity. The only mProgress slot holds first the request dialog and then the paying dialog, and
 * closeProgress dismisses whichever is showing.
 */
package cn.bravono.taxi.jiujiu.payment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.com.bridera.alipay.util.BaseHelper;
import cn.com.bridera.alipay.util.MobileSecurePayHelper;
import cn.com.bridera.alipay.util.MobileSecurePayer;
import cn.com.bridera.alipay.util.ResultChecker;
import cn.com.bridera.upomppay.pay.Star_Upomp_Pay;
import cn.bravono.taxi.jiujiu.BaseActivity;
import cn.bravono.taxi.jiujiu.R;
import cn.bravono.taxi.jiujiu.app.PassengerApp;
import cn.bravono.taxi.jiujiu.common.Toast;
import cn.bravono.taxi.jiujiu.config.Config;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayInputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 充值
 *
 */
@SuppressLint("HandlerLeak")
public class Recharge extends BaseActivity {

    /**
     * This activity itself, used as the context for dialogs, toasts and the payment plugins.
     */
    private Activity context;
    private ImageButton titleBack;
    private TextView titleName;
    private EditText rechargeMoneyTxt;
    private View alipay;
    private View unionpay;

    /**
     * Holds the last Star_Upomp_Pay started by doUnionpay.
     */
    private Star_Upomp_Pay star;
    /**
     * The amount exactly as typed. It is sent to the server as a string with no numeric parsing
     * here.
     */
    private String rechargeMoney;

    // 支付宝
    private MobileSecurePayHelper mspHelper;
    /**
     * Set on each type 1 click and set again in doAlipay before paying.
     */
    private boolean isMobileSpExist;
    /**
     * Single slot for whichever progress dialog is showing. A new dialog must go in only after
     * closeProgress, or the old one can no longer be dismissed.
     */
    private ProgressDialog mProgress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recharge);
        context = this;
        // Registers this activity in the app-wide PassengerApp.openList.
        PassengerApp.openList.add(context);

        // 标题栏的初始化
        titleBack = (ImageButton) findViewById(R.id.title_back);
        titleName = (TextView) findViewById(R.id.title_name);
        alipay = findViewById(R.id.ali_pay_btn);
        unionpay = findViewById(R.id.union_pay_btn);
        // INVISIBLE hides the button but keeps its space in the layout.
        unionpay.setVisibility(View.INVISIBLE);
        titleBack.setVisibility(View.VISIBLE);

        titleBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Recharge.this.finish();
            }
        });
        titleName.setText(R.string.my_info_account_pay_name);

        rechargeMoneyTxt = (EditText) findViewById(R.id.recharge_money);

        alipay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // mspHelper is created only here, so doAlipay depends on this click having run
                // first. When detectMobile_sp returns false, this click sends no request.
                mspHelper = new MobileSecurePayHelper(context);
                isMobileSpExist = mspHelper.detectMobile_sp();
                if (isMobileSpExist) {
                    doRecharge(1);
                }
            }
        });
        unionpay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doRecharge(2);
            }
        });
    }

    /**
     * Reads the typed amount. Empty text shows the hint toast, and any other text is passed on
     * unchanged.
     */
    private void doRecharge(int type) {
        rechargeMoney = rechargeMoneyTxt.getText().toString();
        if ("".equals(rechargeMoney) || rechargeMoney == null) {
            Toast.show(context, context.getString(R.string.recharge_money_error_hint), Toast.LENGTH_LONG);
        } else {
            // The logged-in mobile number is sent as the userId.
            doRecharge(PassengerApp.mobile, rechargeMoney, type);
        }
    }

    /**
     * Posts the recharge form with uType fixed at 2, payModeId set to the button's type, and
     * cardNum and password left empty. The reply picks the payment path.
     */
    private void doRecharge(String uId, String price, final int type){
        AsyncHttpClient client = new AsyncHttpClient();
        try{
            RequestParams params = new RequestParams();
            params.put("money", price);
            params.put("userId", uId);
            params.put("uType", 2);
            params.put("payModeId", type);
            params.put("cardNum", "");
            params.put("password", "");

            // The post returns at once, and the outcome arrives later in onSuccess or onFailure.
            client.post(Config.ACCOUNT_RECHARGE_URL, params, new AsyncHttpResponseHandler(){
                @Override
                public void onStart() {
                    // The dialog is kept in mProgress so that onSuccess or onFailure can dismiss
                    // it, whatever the result.
                    mProgress = BaseHelper.showProgress(context, null, getString(R.string.get_recharge_info_wait), false, true);
                }
                @Override
                public void onSuccess(String content) {
                    super.onSuccess(content);
                    // Closed here, not in onFinish, which runs after onSuccess and would close the
                    // "recharging" dialog doAlipay puts into mProgress.
                    closeProgress();
                    try{
                        JSONObject result = new JSONObject(content);
                        // Any non-zero error code, a missing key or malformed JSON shows the
                        // generic error.
                        if (result.getInt("error") == 0) {
                            switch (type) {
                                case 1:// alipay
                                    // The datas value is itself a JSON string and is parsed a
                                    // second time. A missing rechargeId or requestStr throws into
                                    // the catch below.
                                    JSONObject aliResult = new JSONObject(result.getString("datas"));
                                    String aliRechargeId = aliResult.getString("rechargeId");
                                    String aliRequestStr = aliResult.getString("requestStr");
                                    doAlipay(aliRechargeId, aliRequestStr);
                                    break;
                                case 2:// unionpay
                                    JSONObject unionResult = new JSONObject(result.getString("datas"));
                                    String unionRechargeId = unionResult.getString("rechargeId");
                                    String unionRequestStr = unionResult.getString("requestStr");
                                    doUnionpay(unionRechargeId, unionRequestStr);
                                    break;
                                // Any type other than 1 or 2 is ignored once the dialog has
                                // closed.
                                default:
                                    break;
                            }
                        } else {
                            Toast.show(context, context.getString(R.string.get_recharge_info_error), Toast.LENGTH_LONG);
                        }
                    }catch(Exception e1){
                        Toast.show(context, context.getString(R.string.get_recharge_info_error), Toast.LENGTH_LONG);
                    }
                }
                @Override
                public void onFailure(Throwable error, String content) {
                    super.onFailure(error, content);
                    closeProgress();
                    Toast.show(context, context.getString(R.string.get_recharge_info_error), Toast.LENGTH_LONG);
                }
            });
        }catch(Exception e){
            if(e instanceof SocketTimeoutException){
                Toast.show(context, context.getString(R.string.socket_timeout_exception_prompt),Toast.LENGTH_LONG);
            }else if(e instanceof ConnectException){
                Toast.show(context, context.getString(R.string.connect_exception_prompt),Toast.LENGTH_LONG);
            }else{
                e.printStackTrace();
            }
        }
    }

    /**
     * 关闭进度
     */
    private void closeProgress() {
        // Dismissing and then nulling makes a second call do nothing. An exception from dismiss is
        // logged and the reference is left as it was.
        try {
            if ( mProgress != null ) {
                mProgress.dismiss();
                mProgress = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Checks for the helper again before paying. The 1 passed to msp.pay is the msg.what that
     * mHandler handles in case 1. When pay returns false, no dialog is shown and nothing more
     * happens here. A thrown exception shows remote_call_failed.
     */
    private void doAlipay(String rechargeId, String requestStr){
        isMobileSpExist = mspHelper.detectMobile_sp();
        if (isMobileSpExist) {
            try {
                MobileSecurePayer msp = new MobileSecurePayer();
                boolean bRet = msp.pay(requestStr, mHandler, 1, context);
                if (bRet) {
                    // 显示“正在支付”进度条
                    closeProgress();
                    mProgress = BaseHelper.showProgress(context, null, context.getString(R.string.rechargeing), false, true);
                }
            } catch (Exception e) {
                Toast.show(context, context.getString(R.string.remote_call_failed), Toast.LENGTH_LONG);
            }
        }
    }

    private void doUnionpay(String rechargeId, String requestStr){
        // The dialog is dismissed right after start_upomp_pay returns or fails. The payment result
        // comes back later through onActivityResult.
        ProgressDialog pDialog = ProgressDialog.show(context, "", context.getString(R.string.get_recharge_info_wait));
        try {
            star = new Star_Upomp_Pay();
            star.start_upomp_pay(context, requestStr);
        } catch (Exception e) {
            Toast.show(context, context.getString(R.string.get_recharge_info_error), Toast.LENGTH_LONG);
        }
        pDialog.dismiss();
    }

    // 获取支付结果
    public boolean parse(byte[] xml) throws Exception {
        String resultCode = "";
        String resultState = "";

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            // Makes the parser reject any document that contains a DOCTYPE declaration.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // 解析器不支持该特性
        }
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document doc = builder.parse(new ByteArrayInputStream(xml));
        Element root = doc.getDocumentElement();

        NodeList items = root.getElementsByTagName("upomp");

        for (int i = 0; i < items.getLength(); i++) {
            Node item = items.item(i);
            NodeList properties = item.getChildNodes();
            for (int j = 0; j < properties.getLength(); j++) {
                Node property = properties.item(j);
                String nodeName = property.getNodeName();
                if (nodeName.equals("respCode")) {
                    resultCode = property.getFirstChild().getNodeValue();
                } else if (nodeName.equals("respDesc")) {
                    resultState = property.getFirstChild().getNodeValue();
                }
            }
        }
        // Both values must match exactly. For example, respCode "0000" with any other respDesc
        // returns false.
        return "0000".equals(resultCode) && "操作成功".equals(resultState);
    }

    /**
     * requestCode and resultCode are ignored. With null data nothing happens. A false result or a
     * parse exception leaves the screen open and shows no message.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null) {
            byte[] xml = data.getExtras().getByteArray("xml");
            try {
                boolean isSuccess = parse(xml);
                if (isSuccess) {
                    finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /* 支付结果 Handler */
    private Handler mHandler = new Handler() {
        // Handles the result string that MobileSecurePayer posts with what = 1. Other message
        // codes only reach super.handleMessage.
        public void handleMessage(Message msg) {
            try {
                String strRet = (String) msg.obj;
                switch (msg.what) {
                    case 1:
                        BaseHelper.log("充值", strRet);
                        closeProgress();
                        try {
                            // 处理交易结果
                            // 获取交易状态码
                            String tradeStatus = "resultStatus={";
                            // Takes the text between "resultStatus={" and "};memo=". For
                            // "resultStatus={9000};memo=...", the start is 0 + 14 = 14 and the end
                            // is 18, which gives "9000". If either marker is missing, substring
                            // throws, and the exception is only logged after the dialog has
                            // closed.
                            int imemoStart = strRet.indexOf("resultStatus=");
                            imemoStart += tradeStatus.length();
                            int imemoEnd = strRet.indexOf("};memo=");
                            tradeStatus = strRet.substring(imemoStart, imemoEnd);
                            // 先验签通知
                            ResultChecker resultChecker = new ResultChecker(strRet);
                            // Only a return of 1 counts as a failed signature check. Any other
                            // value goes on to the status check.
                            int retVal = resultChecker.checkSign();
                            // 验签失败
                            if (retVal == 1) {
                                BaseHelper.showDialog(context, "", context.getResources().getString(R.string.check_sign_failed), android.R.drawable.ic_dialog_alert);
                            } else {// 验签成功。验签成功后再判断交易状态码
                                // 判断resultStatus 为9000则代表支付成功
                                if (tradeStatus.equals("9000")) {
                                    finish();
                                } else {
                                    // The status code is shown to the user through the
                                    // recharge_error format string.
                                    BaseHelper.showDialog(context, "", getString(R.string.recharge_error, tradeStatus), R.drawable.infoicon);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
                super.handleMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * 确认订单的弹出框的取消事件
     */
    public static class AlixOnCancelListener implements DialogInterface.OnCancelListener {
        /**
         * The activity that receives the simulated back key.
         */
        Activity mcontext;

        public AlixOnCancelListener(Activity context) {
            mcontext = context;
        }

        /**
         * Turns a dialog cancel into a back key press on the held activity, passing a null
         * KeyEvent.
         */
        public void onCancel(DialogInterface dialog) {
            mcontext.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        }
    }

}
