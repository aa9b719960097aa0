/*
 * Declares the Retrofit calls: a fixed station-list query, and a GET of any full URL given at call
 * time.
 */
package com.elravio.data.repository;

import com.elravio.data.model.RadioEntity;
import com.elravio.data.model.RadioSourcePlsEntity;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Url;

public interface RadioApi {
    @GET("/api3/getBrandStations?brand=9&limit=100")
    Call<List<RadioEntity>> getRadioList();
    @GET
    Call<List<RadioSourcePlsEntity>> getRadioSourceUrl(@Url String url);
}
