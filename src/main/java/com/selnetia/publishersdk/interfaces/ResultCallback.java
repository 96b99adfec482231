/*
 * Receives whether a request succeeded and the body it returned.
 */
package com.selnetia.publishersdk.interfaces;

public interface ResultCallback {

    void onResult(boolean success, String responseBody);
}
