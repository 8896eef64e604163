/*
 * Builds objects from JSON text by reflection, setting each public field from the key of the same
 * name. parseArray takes the first top-level array in the order json.keys() gives; both public
 * methods turn any failure into null.
 */
package org.px.net;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {
	public static Object parseObject(Class c, String data) {
		try {
			return fill(c, new JSONObject(data));
		} catch (Exception e) {
			return null;
		}
	}

	// the first array at the top level of the object, as an array of c
	public static Object parseArray(Class c, String data) {
		try {
			JSONObject json = new JSONObject(data);
			Iterator keys = json.keys();
			while (keys.hasNext()) {
				// optJSONArray gives null for a value that is not an array, so in
				// {"bundle":"box","items":[...]} the string is passed over and items gives the
				// array.
				JSONArray array = json.optJSONArray((String) keys.next());
				if (array == null) {
					continue;
				}
				Object res = Array.newInstance(c, array.length());
				for (int i = 0; i < array.length(); i++) {
					Array.set(res, i, fill(c, array.getJSONObject(i)));
				}
				return res;
			}
		} catch (Exception e) {
		}
		return null;
	}

	private static Object fill(Class c, JSONObject json) throws JSONException,
			ReflectiveOperationException {
		// Needs a public no-argument constructor; getFields includes inherited public fields, so a
		// ConfigItem gets all of DownloadItem's.
		Object res = c.newInstance();
		Field[] fields = c.getFields();
		for (int i = 0; i < fields.length; i++) {
			Field f = fields[i];
			String name = f.getName();
			if (!json.has(name)) {
				continue;
			}
			// Only int, double, boolean and String fields are set; a missing key keeps the
			// default, and a value getInt, getDouble or getBoolean can't read throws
			// JSONException, so the public method returns null.
			Class type = f.getType();
			if (type == int.class) {
				f.setInt(res, json.getInt(name));
			} else if (type == double.class) {
				f.setDouble(res, json.getDouble(name));
			} else if (type == boolean.class) {
				f.setBoolean(res, json.getBoolean(name));
			} else if (type == String.class) {
				f.set(res, json.getString(name));
			}
		}
		return res;
	}
}
