// Stand-in for the map SDK's MKSuggestionResult: the suggestions an address search found (from the stand-in MKSearch's place list).
package com.baidu.mapapi.search;

import java.util.ArrayList;

public class MKSuggestionResult {

	private ArrayList<MKSuggestionInfo> suggestions;

	public MKSuggestionResult(ArrayList<MKSuggestionInfo> suggestions) {
		this.suggestions = suggestions;
	}

	public ArrayList<MKSuggestionInfo> getAllSuggestions() {
		return suggestions;
	}
}
