/*
 * Entry activity whose behaviour comes entirely from YXCallbackActivity.
 */
package com.ralviria.bfyy.yxapi;

import com.zendetro.plugins.share.YXCallbackActivity;

public class YXEntryActivity extends YXCallbackActivity {

}
