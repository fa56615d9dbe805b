/*
 * Adds an onStart hook that does nothing unless a subclass overrides it.
 */
package cn.bravono.taxi.jiujiu.common;

public abstract class LoadCallback<T> extends Callback<T> {

	public void onStart() {
	}

}
