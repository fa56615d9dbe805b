/*
 * Fills the registration code field from incoming SMS messages by taking the first six characters
 * of each message body. It does nothing when the broadcast has no extras or Config.codeFail is
 * set; Register registers it in onStart and unregisters it in onStop.
 */
package cn.bravono.taxi.jiujiu.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;
import android.widget.EditText;

import cn.bravono.taxi.jiujiu.config.Config;

public class SMSBroadcastReceiver extends BroadcastReceiver {

	private EditText codeText;

	public SMSBroadcastReceiver(EditText codeText) {
		this.codeText = codeText;
	}

	public void onReceive(Context context, Intent intent) {

		Bundle bundle = intent.getExtras();
		if (null == bundle || Config.codeFail) {
			return;
		}

		Object[] pdusObj = (Object[]) bundle.get("pdus");

		// Messages are read in order, so when several qualify the field keeps the last one's code.
		for (Object p : pdusObj) {
			SmsMessage sms = SmsMessage.createFromPdu((byte[]) p);
			String msgTxt = sms.getMessageBody();
			Log.i("register message", "msg received");

			// 验证码取短信前6位，过短的短信不处理
			if (msgTxt == null || msgTxt.length() < 6) {
				continue;
			}
			// For example, a body "123456 is your code" yields "123456".
			String code = msgTxt.substring(0, 6);

			// 取代前次短信验证码
			codeText.setText(code);
		}
	}
}
