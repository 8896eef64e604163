/*
 * Public class with no fields, methods or state.
 */
package org.px.net;

public class EmptyHolder {

}
