/*
 * Passes every call through to the wrapped Context unchanged, since it overrides nothing.
 */
package cn.bravono.taxi.jiujiu.common;

import android.content.Context;
import android.content.ContextWrapper;

public class DatabaseContext extends ContextWrapper {
	public DatabaseContext(Context base) {
		super(base);
	}
}
