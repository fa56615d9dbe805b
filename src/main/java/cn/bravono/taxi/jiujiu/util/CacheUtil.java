/*
 * Each cacheId maps to its own TreeMap built with Collections.reverseOrder, which gives the
 * descending id order, and an id put again replaces the older entry. The map is created lazily by
 * getCache, which only puts calls, so get, remove and gets never create one. Every public method
 * is synchronized on the instance.
 */
package cn.bravono.taxi.jiujiu.util;

import cn.bravono.taxi.jiujiu.two.bean.CacheBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 内存缓存：每个cacheId一个列表，按id从大到小排列，同一id只保留最后放入的一条
 */
public class CacheUtil {
	private Map<String, TreeMap<Long, CacheBean>> caches = new HashMap<String, TreeMap<Long, CacheBean>>();

	private TreeMap<Long, CacheBean> getCache(String cacheId) {
		TreeMap<Long, CacheBean> cache = caches.get(cacheId);
		if (cache == null) {
			cache = new TreeMap<Long, CacheBean>(Collections.reverseOrder());
			caches.put(cacheId, cache);
		}
		return cache;
	}

	public synchronized void clear(String cacheId) {
		caches.remove(cacheId);
	}

	public synchronized void puts(String cacheId, List<? extends CacheBean> list) {
		if (list == null) {
			return;
		}
		// An empty list still creates the named map; a null list creates nothing.
		TreeMap<Long, CacheBean> cache = getCache(cacheId);
		for (CacheBean bean : list) {
			// 没有id的数据无法按id查找，不放入缓存
			if (bean != null && bean.getId() != null) {
				cache.put(bean.getId(), bean);
			}
		}
	}

	public synchronized CacheBean get(String cacheId, Long id) {
		if (id == null) {
			return null;
		}
		TreeMap<Long, CacheBean> cache = caches.get(cacheId);
		return cache == null ? null : cache.get(id);
	}

	public synchronized CacheBean remove(String cacheId, Long id) {
		if (id == null) {
			return null;
		}
		TreeMap<Long, CacheBean> cache = caches.get(cacheId);
		return cache == null ? null : cache.remove(id);
	}

	/**
	 * 从start开始取最多count条，返回新的列表
	 */
	@SuppressWarnings("unchecked")
	public synchronized <T extends CacheBean> List<T> gets(String cacheId, int start, int count) {
		List<T> result = new ArrayList<T>();
		TreeMap<Long, CacheBean> cache = caches.get(cacheId);
		if (cache == null) {
			return result;
		}
		int i = 0;
		Iterator<CacheBean> itr = cache.values().iterator();
		// Walks from the highest id, skipping the first start entries: with ids 9,7,5,3,1, start 2
		// and count 2 give 5 and 3, and a count of 0 or less gives an empty list.
		while (itr.hasNext() && result.size() < count) {
			CacheBean bean = itr.next();
			if (i >= start) {
				result.add((T) bean);
			}
			i++;
		}
		return result;
	}
}
