/*
 * Wraps a MediaSessionConnection, built for the AndroidAutoService component, to start, toggle,
 * pause and stop stream playback, and separately plays an alarm stream on its own player. Every
 * instance is added to a static list so stopAll can reach all of them. play sends a new URI to the
 * session and toggles play or pause when the URI matches what is already loaded and prepared.
 */
package com.elravio;

import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.util.Log;

import com.elravio.auto.AndroidAutoService;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import java.util.LinkedList;
import java.util.List;

public class RadioService  {
  /**
   * Each constructor appends its instance here, and nothing in this class removes entries.
   */
  private static List<RadioService> radios = new LinkedList<>();
  private MediaSessionConnection mediaSessionConnection;
  /**
   * Static and separate from the media session, so only one alarm player exists per process,
   * whatever the number of RadioService instances.
   */
  private static SimpleExoPlayer alarmPlayer;
  /**
   * The lock belongs to each instance, so it serialises play calls on that instance only.
   */
  private final Object playLock = new Object();

  public RadioService(Context context) {
    radios.add(this);

    mediaSessionConnection = MediaSessionConnection.getInstance(
      context,
      new ComponentName(context, AndroidAutoService.class)
    );

    Log.e("RadioService", "Radios count: " + radios.size() );
  }

  public static void stopAll(){
    for ( RadioService r : radios) {
      if (r != null) {
        r.stopForAll();
      }
    }
  }


  /**
   * Does nothing unless the session reports playback. It pauses rather than stops, while
   * stopForAll sends a full stop.
   */
  public void stop(){

    if (isPlaying()) {

      if (mediaSessionConnection != null) {

        MediaControllerCompat.TransportControls transportControl = mediaSessionConnection.getTransportControls();
        mediaSessionConnection.isConnected().stopObserveAll();

        if (transportControl != null) {
          transportControl.pause();
        }
      }
    }
  }

  public void stopForAll(){

    if (isPlaying()) {

      if (mediaSessionConnection != null) {

        MediaControllerCompat.TransportControls transportControl = mediaSessionConnection.getTransportControls();
        transportControl.stop();
      }
    }
  }

  public void play(String streamUrl, Context context){
    synchronized (playLock) {
      // Null, empty or the text "null" are ignored, matching the "null" sentinel that AndroidRadio
      // uses for stop.
      if (streamUrl == null || streamUrl.isEmpty() || "null".equals(streamUrl) ) {
        return ;
      }

      MediaMetadataCompat nowPlaying = mediaSessionConnection.getNowPlaying().getValue();
      MediaControllerCompat.TransportControls transportControl = mediaSessionConnection.getTransportControls();

      // With no transport controls available, the URI goes to playWhenReady on the connection
      // instead of being played at once.
      if (transportControl == null) {
        Uri uri = Uri.parse(streamUrl);
        mediaSessionConnection.playWhenReady(uri);
        return ;
      }
      boolean isPrepared = false;

      // Any exception from isPrepared leaves the flag false, and the call then falls through to
      // playFromUri.
      try {
        isPrepared = mediaSessionConnection.isPrepared();

      } catch (Exception ignored) { }


      Uri uri = Uri.parse(streamUrl);
      if (uri == null ) {
        return;
      }

      // When the same stream is already prepared, the call toggles: playing leads to pause,
      // otherwise play when the session allows it, otherwise nothing. For example, two calls with
      // one URL pause and then resume.
      if (isPrepared
        && nowPlaying != null
        && uri.equals( nowPlaying.getDescription().getMediaUri() ) ) {

        Log.e("AndroidAutoService", "Stream uri the same " + streamUrl);

        if (mediaSessionConnection.isPlaying()) {
          transportControl.pause();
          return;
        }
        if (mediaSessionConnection.isPlayEnabled()) {
          transportControl.play();
          return;
        }
        return;
      }

      Log.e("AndroidAutoService", "Play from stream uri " + streamUrl);
      transportControl.playFromUri( uri, null );
    }
  }

  public static void playAlarm(String streamUrl, Context context){

    // A call made while an alarm player already exists is ignored, even when the URL differs,
    // until stopAlarm clears it.
    if (streamUrl != null && alarmPlayer == null) {
      ExoTrackSelection.Factory videoTrackSelectionFactory =
        new AdaptiveTrackSelection.Factory();

      TrackSelector trackSelector = new DefaultTrackSelector(context, videoTrackSelectionFactory);

      alarmPlayer = new SimpleExoPlayer.Builder(context)
        .setTrackSelector(trackSelector).build();


      DefaultDataSourceFactory dsf = new DefaultDataSourceFactory( context, "ExoplayerDemo");
      DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();

      // A progressive source reads the URL as a single stream, with the extractors factory finding
      // the container format.
      MediaSource mediaSource = new ProgressiveMediaSource.Factory(dsf, extractorsFactory)
        .createMediaSource(MediaItem.fromUri(Uri.parse(streamUrl)));

      alarmPlayer.prepare(mediaSource);
      alarmPlayer.setPlayWhenReady(true);

    }
  }

  public static void stopAlarm(){
    if (alarmPlayer != null) {
      alarmPlayer.stop();
      // Releasing and then nulling the field lets the next playAlarm build a new player.
      alarmPlayer.release();
      alarmPlayer = null;
    }
  }


  public boolean isPlaying(){
    return this.mediaSessionConnection.isPlaying();
  }

}
