/*
 * Serves MediaSessionConnector's play and prepare commands by media id or by URI, loading a
 * progressive stream into the shared player. Lookups match against the station list
 * RadioDataSource has already cached, and the matched station is stored in
 * dataSource.currentPlayed before the player is prepared. Plain onPrepare and search do nothing,
 * and custom commands are declined.
 */
package com.elravio.auto;

import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.elravio.auto.dataSource.RadioDataSource;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import java.util.List;

/**
 * Prepares the player for the session's play-from-media-id and play-from-URI commands; the
 * station being prepared becomes the data source's currentPlayed.
 */
public class RZPPlaybackPreparer implements MediaSessionConnector.PlaybackPreparer {
    private final RadioDataSource dataSource;
    private final SimpleExoPlayer player;
    private final DefaultDataSourceFactory dataSourceFactory;

    public RZPPlaybackPreparer(RadioDataSource dataSource, SimpleExoPlayer player, DefaultDataSourceFactory dataSourceFactory) {
        this.dataSource = dataSource;
        this.player = player;
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    public long getSupportedPrepareActions() {
        // Search is not among the advertised actions.
        return PlaybackStateCompat.ACTION_PREPARE_FROM_MEDIA_ID | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
                | PlaybackStateCompat.ACTION_PREPARE_FROM_URI | PlaybackStateCompat.ACTION_PLAY_FROM_URI;
    }

    @Override
    public void onPrepare(boolean playWhenReady) {
    }

    @Override
    public void onPrepareFromMediaId(String mediaId, boolean playWhenReady, Bundle extras) {
        // An id missing from the cache, or no cache at all, leaves currentPlayed and the player
        // unchanged.
        MediaDescriptionCompat station = findStation(mediaId, null);
        if (station != null) {
            dataSource.currentPlayed = station;
            prepare(station.getMediaUri(), playWhenReady);
        }
    }

    @Override
    public void onPrepareFromSearch(String query, boolean playWhenReady, Bundle extras) {
    }

    @Override
    public void onPrepareFromUri(Uri uri, boolean playWhenReady, Bundle extras) {
        // Unlike the media id path, a URI plays even when no cached station matches; currentPlayed
        // then becomes null.
        dataSource.currentPlayed = findStation(null, uri);
        prepare(uri, playWhenReady);
    }

    @Override
    public boolean onCommand(Player player, String command, Bundle extras, ResultReceiver cb) {
        return false;
    }

    /**
     * Looks in the stations already loaded for the one with this media id or stream URI, without
     * starting a load.
     */
    private MediaDescriptionCompat findStation(String mediaId, Uri uri) {
        MediaDescriptionCompat found = null;
        // Reads only the cache, which is null before the first load, so nothing matches then.
        List<MediaDescriptionCompat> radios = RadioDataSource.getCachedRadios();
        if (radios != null) {
            for (MediaDescriptionCompat radio : radios) {
                // A non-null mediaId decides the match and the URI is ignored. The loop does not
                // stop early, so with duplicate ids or URIs the last match wins.
                if (mediaId != null ? mediaId.equals(radio.getMediaId()) : uri.equals(radio.getMediaUri())) {
                    found = radio;
                }
            }
        }
        return found;
    }

    private void prepare(Uri uri, boolean playWhenReady) {
        // Each call replaces the player's media source, dropping whatever was loaded before.
        player.setMediaSource(new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(uri)));
        player.prepare();
        // The stream is always prepared; playWhenReady false leaves it loaded but paused, as the
        // PREPARE actions require.
        player.setPlayWhenReady(playWhenReady);
    }
}
