/*
 * Callback that hands a fetched ASID string back to its caller.
 */
package com.obrevik.platformutils.apputils;

public interface AppUtilsASIDCallback {
    void onFetchASID(String aSID);
}
