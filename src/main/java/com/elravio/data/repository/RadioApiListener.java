/*
 * Receives either the station list or an error text from the asynchronous list fetch.
 */
package com.elravio.data.repository;

import com.elravio.data.model.RadioEntity;

import java.util.List;

public interface RadioApiListener {
    void onSuccess(List<RadioEntity> data);

    void onError(String error);
}
