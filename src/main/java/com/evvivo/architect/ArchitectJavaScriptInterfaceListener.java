package com.evvivo.architect;

import com.evvivo.common.annotations.internal.PublicApi;

import org.json.JSONObject;

/**
 * Receives the JSON objects that a world sends to the app.
 */
@PublicApi
public interface ArchitectJavaScriptInterfaceListener {

	/**
	 * An ArchitectView holds each listener once, however often it is added.
	 */
	void onJSONObjectReceived(JSONObject jsonObject);
}
