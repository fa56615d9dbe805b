// Stand-in for the map SDK's MKSearch: no map service here, so an address suggestion search looks
// the key up in a short list of place names per city (the cities stubs/backend/data.json serves).
package com.baidu.mapapi.search;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.BMapManager;

public class MKSearch {

	private static final Map<String, List<String>> PLACES = new HashMap<String, List<String>>();
	static {
		PLACES.put("北京", Arrays.asList("国贸", "北京站", "北京西站", "北京南站", "王府井", "中关村", "天安门广场", "三里屯"));
		PLACES.put("上海", Arrays.asList("外滩", "人民广场", "上海站", "上海虹桥站", "陆家嘴", "南京东路", "徐家汇"));
		PLACES.put("广州", Arrays.asList("广州站", "广州南站", "天河城", "北京路", "珠江新城", "白云山"));
	}

	private MKSearchListener listener;

	public MKSearch() {
	}

	public void init(BMapManager manager, MKSearchListener listener) {
		this.listener = listener;
	}

	/**
	 * Reports, on the main thread, the city's places whose names contain the key (none when no
	 * name does, so whatever the user typed stays as free text).
	 */
	public void suggestionSearch(String key, String city) {
		final ArrayList<MKSuggestionInfo> found = new ArrayList<MKSuggestionInfo>();
		// A city missing from this list gives an empty result with error 0, where the SDK asks its
		// online service.
		for (String place : PLACES.getOrDefault(city, Collections.<String>emptyList())) {
			if (place.contains(key)) {
				MKSuggestionInfo info = new MKSuggestionInfo();
				info.key = place;
				found.add(info);
			}
		}
		final MKSearchListener l = listener;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				l.onGetSuggestionResult(new MKSuggestionResult(found), 0);
			}
		});
	}
}
