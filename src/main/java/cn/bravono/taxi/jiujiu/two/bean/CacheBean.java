/*
 * Base for CacheUtil entries, keyed by id; CacheUtil.puts skips any entry whose id is null.
 */
package cn.bravono.taxi.jiujiu.two.bean;

import java.io.Serializable;

/**
 * 可放入CacheUtil的数据，按id区分
 */
public class CacheBean implements Serializable {
	private static final long serialVersionUID = 1L;

	private Long id;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}
}
