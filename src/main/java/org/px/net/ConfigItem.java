/*
 * Same public fields as DownloadItem, as its own type for the bundle's items.
 */
package org.px.net;

public class ConfigItem extends DownloadItem {
}
