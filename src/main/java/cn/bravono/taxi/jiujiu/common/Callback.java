/*
 * Base class for asynchronous results: subclasses must implement handle, error only prints the
 * stack trace, and complete does nothing.
 */
package cn.bravono.taxi.jiujiu.common;

/**
 * 回调：handle处理结果，error处理异常，complete最后执行
 */
public abstract class Callback<T> {

	public abstract void handle(T param);

	public void error(Throwable e) {
		e.printStackTrace();
	}

	public void complete() {
	}

}
