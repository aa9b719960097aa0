/*
 * Supplies the station list as media descriptions, loading it once and keeping it in a static
 * cache shared by every instance. A load runs the repository list fetch, then LoadUrlAsyncTask to
 * resolve streams and covers, then converts each station to a MediaDescriptionCompat and drops
 * null results. Both loaders answer at once from a non-empty cache and return true. Otherwise they
 * start that chain and return false, and the result arrives later through the callbacks.
 */
package com.elravio.auto.dataSource;

import android.content.Context;
import android.support.v4.media.MediaDescriptionCompat;

import com.elravio.data.model.RadioEntity;
import com.elravio.data.repository.RadioApiListener;
import com.elravio.data.repository.RadioRepository;
import com.elravio.data.repository.RadioRepositoryImpl;

import java.util.ArrayList;
import java.util.List;

public class RadioDataSource {
    private RadioRepository repository = new RadioRepositoryImpl();
    /**
     * Static so a load started by one instance serves all the others; each finished load replaces
     * the list wholesale rather than merging into it.
     */
    private static List<MediaDescriptionCompat> cachedRadios;
    public MediaDescriptionCompat currentPlayed;

    private Context context;

    public RadioDataSource(Context context) {
        this.context = context;
        // Starts a warm-up load with no-op callbacks so the shared cache can fill before anyone
        // asks; its result and errors are discarded.
        this.loadRadios(mediaList -> {}, error -> {});
    }

    /**
     * The stations of the last finished load, or null before one has finished.
     */
    public static List<MediaDescriptionCompat> getCachedRadios() {
        return cachedRadios;
    }

    public boolean loadRadios(SuccessCallback<List<MediaDescriptionCompat>> successCallback, FailureCallback failureCallback) {
        // An empty cached list counts as no cache, so a load that produced no stations is retried
        // on the next call.
        if (cachedRadios != null && !cachedRadios.isEmpty()) {
            successCallback.onSuccess(cachedRadios);
            return true;
        }
        // Calls made before the cache is filled each start their own fetch, and whichever finishes
        // last sets the cache.
        repository.getRadioList(new RadioApiListener() {
            @Override
            public void onSuccess(List<RadioEntity> data) {
                if (data != null) {
                    LoadUrlAsyncTask task = new LoadUrlAsyncTask(context, repository, transformedList -> {
                        ArrayList<MediaDescriptionCompat> mediaList = new ArrayList<>();
                        for (int i = 0; i < transformedList.size(); i++) {
                            MediaDescriptionCompat description = transformedList.get(i).toMediaDescriptionCompat();
                            if (description != null) {
                                mediaList.add(description);
                            }
                        }
                        cachedRadios = mediaList;
                        successCallback.onSuccess(mediaList);
                    });
                    task.execute(data.toArray(new RadioEntity[0]));
                } else {
                    // A successful response whose body is null is reported with an empty message.
                    failureCallback.onFailure("");
                }
            }

            @Override
            public void onError(String error) {
                failureCallback.onFailure(error);
            }
        });
        return false;
    }

    /**
     * Same flow as loadRadios, except that a cache hit hands out a copy, so the caller can change
     * that list without touching the cache; after a fresh load the caller receives the very list
     * that was just cached.
     */
    public boolean search(SuccessCallback<List<MediaDescriptionCompat>> successCallback, FailureCallback failureCallback) {
        if (cachedRadios != null && !cachedRadios.isEmpty()) {
            successCallback.onSuccess(new ArrayList<>(cachedRadios));
            return true;
        }
        repository.getRadioList(new RadioApiListener() {
            @Override
            public void onSuccess(List<RadioEntity> data) {
                if (data != null) {
                    LoadUrlAsyncTask task = new LoadUrlAsyncTask(context, repository, transformedList -> {
                        ArrayList<MediaDescriptionCompat> mediaList = new ArrayList<>();
                        for (int i = 0; i < transformedList.size(); i++) {
                            MediaDescriptionCompat description = transformedList.get(i).toMediaDescriptionCompat();
                            if (description != null) {
                                mediaList.add(description);
                            }
                        }
                        cachedRadios = mediaList;
                        successCallback.onSuccess(mediaList);
                    });
                    task.execute(data.toArray(new RadioEntity[0]));
                } else {
                    failureCallback.onFailure("");
                }
            }

            @Override
            public void onError(String error) {
                failureCallback.onFailure(error);
            }
        });
        return false;
    }
}
