/*
 * Screen for editing the server address and ports held in Config. It fills three fields from the
 * current values. Submit parses both ports first. Only when both parse does it write the IP and
 * ports back to Config, rebuild the URLs that depend on them and close.
 */
package cn.bravono.taxi.jiujiu;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.bravono.taxi.jiujiu.common.Toast;
import cn.bravono.taxi.jiujiu.config.Config;

public class ConfigActivity extends Activity {
		
	private ImageButton titleBack;
	private TextView titleName;
	private EditText ipTxt;
	private EditText webTxt;
	private EditText tcpTxt;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ipconfig);
		overridePendingTransition(R.anim.slide_up_in, R.anim.slide_down_out);
		titleBack = (ImageButton) findViewById(R.id.title_back);
		titleName = (TextView) findViewById(R.id.title_name);
		
		titleName.setText("修改程序配置");
		titleBack.setVisibility(View.VISIBLE);
		
		titleBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ConfigActivity.this.finish();
			}
		});
		
		ipTxt = (EditText) findViewById(R.id.server_ip);
		webTxt = (EditText) findViewById(R.id.server_web_port);
		tcpTxt = (EditText) findViewById(R.id.server_tcp_port);
		
		View submit = findViewById(R.id.submit);
		
		// The ports are ints, so they are appended to an empty string to become text.
		ipTxt.setText(Config.SERVER_IP);
		tcpTxt.setText(Config.SERVER_TCP_PORT + "");
		webTxt.setText(Config.SERVER_PORT + "");
		
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int tcpPort, webPort;
				try {
					tcpPort = Integer.valueOf(tcpTxt.getText().toString());
					webPort = Integer.valueOf(webTxt.getText().toString());
				} catch (NumberFormatException e) {
					// A port left empty or not a number changes nothing.
					Toast.show(ConfigActivity.this, "端口须为数字", Toast.LENGTH_LONG);
					return;
				}
				// These fields are written before setHttpUrl because it reads them to build the
				// URLs.
				Config.SERVER_IP = ipTxt.getText().toString();
				Config.SERVER_TCP_PORT = tcpPort;
				Config.SERVER_PORT = webPort;
				
				setHttpUrl();
				ConfigActivity.this.finish();
				
				Toast.show(ConfigActivity.this, "修改成功", Toast.LENGTH_LONG);
			}
		});
	}
	
	/**
	 * Rebuilds URL strings in Config from the new values. The more-web and credit-card check URLs
	 * use the web port. The account and credit-card bank and bind URLs keep the fixed port 9080
	 * and take only the IP. None of them uses the TCP port.
	 */
	private void setHttpUrl(){
		
		Config.MORE_WEB_SERVER = "http://" + Config.SERVER_IP + ":" + Config.SERVER_PORT + "/apps-web/";
		Config.CHECK_CREDITCARD_STATE_URL = "http://" + Config.SERVER_IP + ":" + Config.SERVER_PORT + "/rentalAccount/eposAccount/creditCard/bindCheck";
		Config.ACCOUNT_QUERY_URL = "http://" + Config.SERVER_IP + ":9080/api/v1/account/query";

		Config.ACCOUNT_RECHARGE_URL = "http://" + Config.SERVER_IP + ":9080/api/v1/account/recharge";
		Config.ACCOUNT_PAY_URL = "http://" + Config.SERVER_IP + ":9080/api/v1/account/pay";

		Config.CREDIT_CARD_BANKS_URL = "http://" + Config.SERVER_IP + ":9080/api/v1/eposAccount/creditCard/bank";
		Config.CREDIT_CARD_BIND_URL = "http://" + Config.SERVER_IP + ":9080/api/v1/eposAccount/creditCard/bind";
	}
}
