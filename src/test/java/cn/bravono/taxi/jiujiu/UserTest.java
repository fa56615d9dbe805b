/*
 * Drives the account screens against the backend. A right password opens the tabs and is
 * remembered for the next start, while empty fields and a wrong password are refused. Registration
 * takes its code from an incoming SMS and survives a first request the server hangs up on. A
 * password reset makes only the new password work.
 */
package cn.bravono.taxi.jiujiu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import cn.bravono.taxi.jiujiu.config.Config;
import cn.bravono.taxi.jiujiu.user.ForgetPwd;
import cn.bravono.taxi.jiujiu.user.ForgetPwd2;
import cn.bravono.taxi.jiujiu.user.Login;
import cn.bravono.taxi.jiujiu.user.Register;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import backend.Backend;

public class UserTest extends AppCase {

	@Test
	public void loginWithRightPasswordOpensTabsAndIsSaved() throws Exception {
		String phone = newPhone();
		register(phone, "secret1");
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		login(login, phone, "secret1");
		follow(login, TabGroup.class);
		assertEquals("登录成功", lastToast());
		// The next start skips the login screen.
		follow(Robolectric.buildActivity(Welcome.class).setup().get(), TabGroup.class);
	}

	@Test
	public void loginRefusesWrongPasswordAndEmptyFields() throws Exception {
		String phone = newPhone();
		register(phone, "secret1");
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		// Each empty field is caught on the screen with its own message; only the wrong password
		// is answered by the server, and its message comes later.
		login(login, phone, "");
		assertEquals(login.getString(R.string.null_pwd_hint), lastToast());
		login(login, "", "secret1");
		assertEquals(login.getString(R.string.null_name_hint), lastToast());
		login(login, phone, "wrong12");
		waitForToast("密码错误");
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void registerWithTheCodeFromTheSms() throws Exception {
		final String phone = newPhone();
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		type(login, R.id.login_name, phone);
		click(login, R.id.register_btn);
		Register register = follow(login, Register.class);
		// A request the server hangs up on says so and can be made again at once.
		ServerSocket server = hangingUp();
		try {
			click(register, R.id.register_get_verifycode);
			waitForToast(register.getString(R.string.connect_exception_prompt));
		} finally {
			server.close();
		}
		// After the failure the button shows its first label again and the name field is enabled,
		// so a new request can go out at once.
		assertEquals(register.getString(R.string.register_get_verifycode), text(register.getWindow().getDecorView(), R.id.register_get_verifycode));
		assertTrue(register.findViewById(R.id.register_name).isEnabled());
		// The app's port is set back to the backend's before the second request.
		Config.SERVER_TCP_PORT = Backend.TCP_PORT;
		click(register, R.id.register_get_verifycode);
		// The backend stores the code it sends, and the test goes on once one exists for this
		// phone.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Backend.code(phone, Register.CODE_TYPE) != null;
			}
		});
		// The code reaches the screen through an SMS_RECEIVED broadcast sent with the SMS
		// permission, whose pdus carry a message with the code in its text.
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		sms.putExtra("pdus", new Object[] { smsDeliverPdu("10690000", Backend.code(phone, Register.CODE_TYPE) + " 是您的注册验证码") });
		sms.putExtra("format", "3gpp");
		register.sendBroadcast(sms, "android.permission.BROADCAST_SMS");
		settle();
		assertEquals(Backend.code(phone, Register.CODE_TYPE), text(register.getWindow().getDecorView(), R.id.register_verifycode));
		type(register, R.id.register_pwd, "secret1");
		type(register, R.id.register_pwd2, "secret1");
		type(register, R.id.register_user_name, "乘客");
		type(register, R.id.register_user_email, "p@example.com");
		click(register, R.id.register_btn);
		waitForToast("注册成功");
		assertTrue(register.isFinishing());
		follow(Robolectric.buildActivity(Welcome.class).setup().get(), TabGroup.class);
	}

	@Test
	public void resetPasswordThenLogInWithTheNewOne() throws Exception {
		final String phone = newPhone();
		register(phone, "secret1");
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		type(login, R.id.login_name, phone);
		click(login, R.id.login_forget_pwd);
		ForgetPwd forget = follow(login, ForgetPwd.class);
		click(forget, R.id.forget_btn);
		ActivityController<ForgetPwd2> step2 = Robolectric.buildActivity(ForgetPwd2.class, nextStarted(forget)).setup();
		ForgetPwd2 forget2 = step2.get();
		// Left and come back to, the countdown still goes down one a second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		step2.pause().stop().restart().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		// The 100 ms before leaving plus the 10 s after coming back make ten whole seconds, so ten
		// ticks must leave 290. A countdown that restarted or ran twice on return would show
		// another number.
		assertEquals(forget2.getString(R.string.verifycode_countdown, 290), text(forget2.getWindow().getDecorView(), R.id.forget_get_code));
		type(forget2, R.id.forget_verifycode, Backend.code(phone, ForgetPwd.CODE_TYPE));
		type(forget2, R.id.forget_pwd, "newpass2");
		type(forget2, R.id.forget_pwd2, "newpass2");
		click(forget2, R.id.forget_submit);
		waitForToast("密码重置成功，请用新密码登录");
		assertTrue(forget2.isFinishing());
		// The old password must now be refused and the new one accepted on the same Login screen.
		login(login, phone, "secret1");
		waitForToast("密码错误");
		login(login, phone, "newpass2");
		follow(login, TabGroup.class);
	}

	private static void login(Login login, String phone, String pwd) {
		type(login, R.id.login_name, phone);
		type(login, R.id.login_pwd, pwd);
		click(login, R.id.login_btn);
	}

	/** A GSM SMS-DELIVER PDU (no SMSC, UCS-2 text) as the radio hands it to SMS_RECEIVED. */
	private static byte[] smsDeliverPdu(String from, String body) throws Exception {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0x00);
		pdu.write(0x04);
		// The address length counts digits, not bytes, so an 8-digit sender gives 8 here although
		// it takes 4 bytes.
		pdu.write(from.length());
		pdu.write(0x81);
		// Digits are packed two to a byte with each pair swapped, and an odd count is padded with
		// F: 10690000 becomes 01 96 00 00.
		String digits = from.length() % 2 == 0 ? from : from + "F";
		for (int i = 0; i < digits.length(); i += 2) {
			pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		}
		pdu.write(0x00);
		pdu.write(0x08);
		pdu.write(new byte[] { 0x52, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00 });
		byte[] text = body.getBytes("UTF-16BE");
		// The length byte counts the UTF-16BE bytes, two per character here, so a 12-character
		// body gives 24. write keeps only the low 8 bits, so this holds for bodies of up to 127
		// characters.
		pdu.write(text.length);
		pdu.write(text);
		return pdu.toByteArray();
	}
}
