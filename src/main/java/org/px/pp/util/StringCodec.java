package org.px.pp.util;

public class StringCodec {
	// pass-through: the app's hidden strings stay as they are
	public static String decode(String s) {
		return s;
	}

	public static String encode(String s) {
		return s;
	}
}
