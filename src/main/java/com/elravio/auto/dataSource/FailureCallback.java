/*
 * Reports a failed station load to the caller as a message, which may be empty.
 */
package com.elravio.auto.dataSource;

public interface FailureCallback {
    void onFailure(String message);
}
