/*
 * Generic one-shot result callback used for the converted station list.
 */
package com.elravio.auto.dataSource;

public interface SuccessCallback<T> {
    void onSuccess(T result);
}
