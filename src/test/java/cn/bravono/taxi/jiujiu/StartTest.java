package cn.bravono.taxi.jiujiu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cn.bravono.taxi.jiujiu.app.PassengerApp;
import cn.bravono.taxi.jiujiu.user.Login;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppCase {

	@Test
	public void launcherShowsWelcomeThenLoginWithCities() throws Exception {
		assertTrue(RuntimeEnvironment.getApplication() instanceof PassengerApp);
		Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
		assertNotNull(welcome.findViewById(R.id.welcome));
		Login login = follow(welcome, Login.class);
		assertFalse(PassengerApp.citys.isEmpty());
		assertEquals("北京", PassengerApp.citys.get(0).getName());
		assertNotNull(login.findViewById(R.id.login_btn));
	}

	@Test
	public void savedLoginGoesToMainTabs() throws Exception {
		TabGroup tabs = signedIn(newPhone());
		assertNotNull(tabs.findViewById(R.id.viewpager));
	}
}
