// Stand-in for the map SDK's MKSearch: no map service here, so an address suggestion search finds nothing.
package com.baidu.mapapi.search;

import java.util.ArrayList;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.BMapManager;

public class MKSearch {

	private MKSearchListener listener;

	public MKSearch() {
	}

	public void init(BMapManager manager, MKSearchListener listener) {
		this.listener = listener;
	}

	/**
	 * Reports, on the main thread, a result without suggestions, so whatever the user typed stays
	 * as free text.
	 */
	public void suggestionSearch(String key, String city) {
		final MKSearchListener l = listener;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				l.onGetSuggestionResult(new MKSuggestionResult(new ArrayList<MKSuggestionInfo>()), 0);
			}
		});
	}
}
