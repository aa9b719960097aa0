package com.elravio.data.model;

import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.media.MediaDescriptionCompat;

/**
 * One station of the radio API's JSON list; the JSON keys are the field names.
 */
public class RadioEntity {
    private String id;
    private String name;
    private String radioStreamDispatcher;
    private String originalRadioUrl;
    private String fullCoverImg;
    // Loaded by LoadUrlAsyncTask, never read from or written to JSON.
    private transient Bitmap coverBtmp;

    public String getRadioStreamDispatcher() {
        return radioStreamDispatcher;
    }

    public void setOriginalRadioUrl(String originalRadioUrl) {
        this.originalRadioUrl = originalRadioUrl;
    }

    public String getFullCoverImg() {
        return fullCoverImg;
    }

    public void setCoverBtmp(Bitmap coverBtmp) {
        this.coverBtmp = coverBtmp;
    }

    /**
     * Returns null for a station without a stream URL, as it cannot be played.
     */
    public MediaDescriptionCompat toMediaDescriptionCompat() {
        if (originalRadioUrl == null || originalRadioUrl.isEmpty()) {
            return null;
        }
        return new MediaDescriptionCompat.Builder()
                .setMediaId(id)
                .setTitle(name)
                .setIconUri(fullCoverImg == null ? null : Uri.parse(fullCoverImg))
                .setIconBitmap(coverBtmp)
                .setMediaUri(Uri.parse(originalRadioUrl))
                .build();
    }
}
