/*
 * CaptureActivity reused unchanged as the scan screen BrowserManager starts.
 */
package org.apache.cordova;

import com.zxing.activity.CaptureActivity;

public class ZebraCaptureActivity extends CaptureActivity {
}
