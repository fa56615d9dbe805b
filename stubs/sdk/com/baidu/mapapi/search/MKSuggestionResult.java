// Stand-in for the map SDK's MKSuggestionResult: the suggestions an address search found (none, with the stand-in MKSearch).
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
