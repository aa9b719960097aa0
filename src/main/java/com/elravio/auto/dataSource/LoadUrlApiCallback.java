/*
 * Delivers the stations that LoadUrlAsyncTask resolved, on the main thread.
 */
package com.elravio.auto.dataSource;

import com.elravio.data.model.RadioEntity;

import java.util.List;

public interface LoadUrlApiCallback {
    void onSuccess(List<RadioEntity> transformedList);
}
