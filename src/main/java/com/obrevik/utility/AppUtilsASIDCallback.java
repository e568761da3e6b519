/*
 * Single-method callback through which code receives an ASID string once it has been fetched.
 */
package com.obrevik.utility;

public interface AppUtilsASIDCallback {

    void onFetchASID(String id);
}
