// Stand-in for the map SDK's MKAddrInfo: an address lookup result; only a listener parameter here, never produced by the stand-in MKSearch.
package com.baidu.mapapi.search;

public class MKAddrInfo {
}
