/*
 * Opens a titled page chosen by the integer source extra. Sources 1 to 6 load a page under
 * Config.MORE_WEB_SERVER into a WebView. Source 7, and any unknown value, use a local layout with
 * no WebView. The coupon and gift pages append PassengerApp.mobile as a query parameter.
 */
package cn.bravono.taxi.jiujiu.four;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.bravono.taxi.jiujiu.R;
import cn.bravono.taxi.jiujiu.app.PassengerApp;
import cn.bravono.taxi.jiujiu.config.Config;

/*
 * 协议、帮助等网页，按source打开对应页面
 * 注册时（未登录）也会打开，所以不继承BaseActivity
 * */
public class WebActivity extends Activity {

	private ImageButton titleBack;
	private Button titleBtn;
	private TextView titleName;
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String title = null;
		String page = null;
		// A missing extra defaults to 0, which matches no case, so the about layout is shown with
		// an empty title.
		switch (getIntent().getIntExtra("source", 0)) {
			case 1:
				title = "会员注册协议";
				page = "member_agreement.html";
				break;
			case 2:
				title = "用车服务协议";
				page = "car_service_agreement.html";
				break;
			case 3:
				title = "支付授权书";
				page = "pay_authorization.html";
				break;
			case 4:
				title = "我的优惠券";
				page = "coupons.html?mobile=" + PassengerApp.mobile;
				break;
			case 5:
				title = "领取礼品";
				page = "gifts.html?mobile=" + PassengerApp.mobile;
				break;
			case 6:
				title = "使用帮助";
				page = "help.html";
				break;
			case 7:
				// 关于我们是本地页面
				title = "关于我们";
				break;
		}

		// page decides the layout; only more_webview contains the WebView looked up below.
		if (page == null) {
			setContentView(R.layout.more_aboutus);
		} else {
			setContentView(R.layout.more_webview);
		}

		titleBack = (ImageButton) findViewById(R.id.title_back);
		titleBtn = (Button) findViewById(R.id.title_btn);
		titleName = (TextView) findViewById(R.id.title_name);
		// Both layouts must provide the shared title-bar ids, because they are looked up whichever
		// layout was set.
		titleBack.setVisibility(View.VISIBLE);
		titleBtn.setVisibility(View.GONE);
		titleName.setText(title);
		titleBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		if (page != null) {
			webView = (WebView) findViewById(R.id.more_webview);
			// The URL is the configured base plus the page name; source 6, for example, loads the
			// base followed by help.html.
			webView.loadUrl(Config.MORE_WEB_SERVER + page);
		}
	}
}
