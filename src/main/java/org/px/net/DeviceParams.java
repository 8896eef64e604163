/*
 * Carries the token and bundle name as a JSON value, keyed by the app's package name.
 */
package org.px.net;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceParams {
	public String token;
	public String bundleName;
	private Context context;

	public DeviceParams(Context c) {
		context = c;
	}

	public String getKey() {
		return context.getPackageName();
	}

	public JSONObject getValue() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("token", token);
		// A field still null is left out, since org.json's put with a null value removes the key.
		json.put("bundle", bundleName);
		return json;
	}
}
