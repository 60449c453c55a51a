/*
 * Declares an empty interface with no methods, so implementing it adds no obligations.
 */
package com.draviria.utils;

public interface MainThreadCallback {
}
