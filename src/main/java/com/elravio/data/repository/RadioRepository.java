/*
 * Fetches stations asynchronously; getRadioUrl blocks on the network, so call it from a worker
 * thread.
 */
package com.elravio.data.repository;

import com.elravio.data.model.RadioSourcePlsEntity;

import java.io.IOException;

public interface RadioRepository {
    void getRadioList(RadioApiListener callback);
    RadioSourcePlsEntity getRadioUrl(String link)  throws  IOException;
}
