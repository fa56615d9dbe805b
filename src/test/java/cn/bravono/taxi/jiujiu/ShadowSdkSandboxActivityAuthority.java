package cn.bravono.taxi.jiujiu;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host fix for Robolectric on SDK 35: TabGroup's LocalActivityManager launches its tabs through
 * ActivityThread, which asks this class about SDK-sandbox intents with a package manager call
 * Robolectric does not serve. No tab of this app is a sandbox activity.
 */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {
	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		// Every intent gets false, so the tabs start as ordinary activities and never reach the
		// package manager call Robolectric cannot serve.
		return false;
	}
}
