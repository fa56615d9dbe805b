// Stand-in for the map SDK's MKBusLineResult: a bus line result; only a listener parameter here, never produced by the stand-in MKSearch.
package com.baidu.mapapi.search;

public class MKBusLineResult {
}
