// Stands in for Baidu's map SDK com.baidu.mapapi.MapActivity (not served): no map here, a plain DroidGap.
package com.baidu.mapapi;

import org.apache.cordova.DroidGap;

public class MapActivity extends DroidGap {
}
