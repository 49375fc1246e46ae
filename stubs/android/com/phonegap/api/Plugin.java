// Stands in for PhoneGap's com.phonegap.api.Plugin (the old name of Cordova 2's plugin base, not served):
// the same base as org.apache.cordova.api.Plugin.
package com.phonegap.api;

public abstract class Plugin extends org.apache.cordova.api.Plugin {
}
