// Stand-in for the map SDK's MKSuggestionInfo: one suggested address.
package com.baidu.mapapi.search;

public class MKSuggestionInfo {

	public String key;
}
