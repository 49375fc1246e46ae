/*
 * Stands in for cordova.js of Cordova 2 (Android): the page half of the bridge to DroidGap.
 * cordova.exec calls window.cordovaBridge.exec; DroidGap answers through callbackSuccess / callbackError;
 * fireDocumentEvent dispatches document events such as backbutton and menubutton.
 */
var cordova = {
	callbackId: 0,
	callbacks: {},
	exec: function(success, fail, service, action, args) {
		var id = service + (cordova.callbackId++);
		cordova.callbacks[id] = {success: success, fail: fail};
		window.cordovaBridge.exec(service, action, id, JSON.stringify(args || []));
	},
	callbackSuccess: function(id, result) {
		var c = cordova.callbacks[id];
		delete cordova.callbacks[id];
		if (c && typeof c.success === 'function') c.success(result.message);
	},
	callbackError: function(id, result) {
		var c = cordova.callbacks[id];
		delete cordova.callbacks[id];
		if (c && typeof c.fail === 'function') c.fail(result.message);
	},
	fireDocumentEvent: function(type, data) {
		var e = document.createEvent('Events');
		e.initEvent(type, false, false);
		for (var k in (data || {})) e[k] = data[k];
		document.dispatchEvent(e);
	}
};
window.PhoneGap = window.cordova = cordova;
document.addEventListener('DOMContentLoaded', function() { cordova.fireDocumentEvent('deviceready'); }, false);
