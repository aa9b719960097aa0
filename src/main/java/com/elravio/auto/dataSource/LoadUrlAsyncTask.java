/*
 * Resolves each station's playable stream address and cover bitmap off the main thread.
 * doInBackground asks the repository for the playlist entry behind each station's dispatcher link
 * and overwrites the original URL when one is found, then loads a cover image through Glide.
 * onPostExecute hands the resulting list to the callback. The stations are changed in place, so
 * the caller's own objects also carry the new URL and bitmap.
 */
package com.elravio.auto.dataSource;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.elravio.data.model.RadioEntity;
import com.elravio.data.model.RadioSourcePlsEntity;
import com.elravio.data.repository.RadioRepository;
import com.bumptech.glide.Glide;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class LoadUrlAsyncTask extends AsyncTask<RadioEntity, Void, ArrayList<RadioEntity>> {
    private RadioRepository repository;
    private LoadUrlApiCallback callback;
    /**
     * Held weakly so a pending task does not keep the context alive; covers are skipped once it
     * has been collected.
     */
    private WeakReference<Context> context;

    public LoadUrlAsyncTask(Context applicationContext, RadioRepository repository, LoadUrlApiCallback callback) {
        this.repository = repository;
        this.callback = callback;
        this.context = new WeakReference<>(applicationContext);
    }

    @Override
    protected ArrayList<RadioEntity> doInBackground(RadioEntity... radios) {
        ArrayList<RadioEntity> radioWithSourceUrl = new ArrayList<>();
        for (RadioEntity r : radios) {
            String link = r.getRadioStreamDispatcher();

            RadioSourcePlsEntity sourcePls = null;
            try {
                sourcePls = repository.getRadioUrl(link);
                if (sourcePls != null && sourcePls.getFileName() != null) {
                    r.setOriginalRadioUrl(sourcePls.getFileName());
                }
                // Added even when no URL was resolved, keeping its existing original URL; a
                // station is left out only when getRadioUrl throws an IOException.
                radioWithSourceUrl.add(r);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Cover loading runs even for a station left out above, and any failure here just
            // leaves its bitmap unset.
            try {
                Context context = this.context.get();
                if (context != null) {
                    // A blocking Glide get is acceptable because doInBackground runs on a worker
                    // thread; a null or empty cover falls back to a default image, sized 800 by
                    // 800.
                    Bitmap bitmap = Glide.with(context)
                            .asBitmap()
                            .load(r.getFullCoverImg() == null || r.getFullCoverImg().isEmpty() ? "https://static.radio.example/covers/_img/_no-cover/default-square.png" : r.getFullCoverImg())
                            .into(800, 800)
                            .get();
                    r.setCoverBtmp(bitmap);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return radioWithSourceUrl;
    }

    @Override
    protected void onPostExecute(ArrayList<RadioEntity> radios) {
        super.onPostExecute(radios);
        // Runs on the main thread, so the callback may update UI or media session state directly.
        callback.onSuccess(radios);
    }

}
