/*
 * Stand-in for the world's JavaScript API (architect.js), which ships with the engine and is not
 * rebuilt. The web view serves this file at architect://architect.js. It only hands a world's calls
 * to the objects that the SDK registers on the web view.
 */
var AR = {
	platform: {
		sendJSONObject: function (object) {
			PlatformBridge.callAsync(JSON.stringify({ sendJSONObject: object }));
		}
	},
	logger: {
		debug: function (message) {
			debugInterface.printInterface(String(message));
		}
	}
};
