/*
 * The config answer: the name of the bundle that MainActivity fetches next.
 */
package org.px.net;

public class ConfigResponse {
	public String bundle;
}
