/*
 * Keeps a single process-wide MediaBrowserCompat connection to the given browser service and
 * mirrors its session. Connection status and now-playing metadata are published through MyObserver
 * values, while the latest PlaybackStateCompat sits in a plain field that the state queries read.
 * The constructor starts connecting at once. onConnected builds the controller, registers its
 * callback and seeds state and metadata before isConnected turns true, so getTransportControls and
 * playWhenReady depend on that order.
 */
package com.elravio;

import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.elravio.auto.MyListener;
import com.elravio.auto.MyObserver;

/**
 * The one connection a process has to the media session of AndroidAutoService, through a
 * MediaBrowserCompat.
 */
public class MediaSessionConnection {

  private static MediaSessionConnection instance;

  private final MyObserver<Boolean> isConnected = new MyObserver<>();
  private final MyObserver<MediaMetadataCompat> nowPlaying = new MyObserver<>();
  private PlaybackStateCompat playbackState;
  private final MediaBrowserCompat mediaBrowser;
  private MediaControllerCompat mediaController;

  /**
   * Synchronized so two threads cannot both build a connection. Only the first call's context and
   * component are used; later calls get the same instance whatever they pass.
   */
  public static synchronized MediaSessionConnection getInstance(Context context, ComponentName serviceComponent) {
    if (instance == null) {
      instance = new MediaSessionConnection(context, serviceComponent);
    }
    return instance;
  }

  private MediaSessionConnection(Context context, ComponentName serviceComponent) {
    // Seeded with false before connecting, so isConnected never starts out holding null.
    isConnected.setValue(false);
    mediaBrowser = new MediaBrowserCompat(context, serviceComponent, new MediaBrowserCompat.ConnectionCallback() {
      @Override
      public void onConnected() {
        mediaController = new MediaControllerCompat(context, mediaBrowser.getSessionToken());
        mediaController.registerCallback(new MediaControllerCompat.Callback() {
          @Override
          public void onPlaybackStateChanged(PlaybackStateCompat state) {
            playbackState = state;
          }

          @Override
          public void onMetadataChanged(MediaMetadataCompat metadata) {
            nowPlaying.setValue(metadata);
          }
        });
        // Read once here because the callback only reports later changes; without this, a session
        // that is already playing would show STATE_NONE until its next change.
        playbackState = mediaController.getPlaybackState();
        nowPlaying.setValue(mediaController.getMetadata());
        // Set last so a listener reacting to true, such as the one in playWhenReady, finds
        // mediaController already set.
        isConnected.setValue(true);
      }

      @Override
      public void onConnectionSuspended() {
        // Cleared so getTransportControls returns null while suspended; playbackState keeps its
        // last value.
        mediaController = null;
        isConnected.setValue(false);
      }

      @Override
      public void onConnectionFailed() {
        isConnected.setValue(false);
      }
    }, null);
    // Connecting is asynchronous, and the callbacks above run later.
    mediaBrowser.connect();
  }

  public void subscribe(String parentId, MediaBrowserCompat.SubscriptionCallback callback) {
    mediaBrowser.subscribe(parentId, callback);
  }

  /**
   * Null until the browser is connected.
   */
  public MediaControllerCompat.TransportControls getTransportControls() {
    return mediaController == null ? null : mediaController.getTransportControls();
  }

  public MyObserver<Boolean> isConnected() {
    return isConnected;
  }

  public MyObserver<MediaMetadataCompat> getNowPlaying() {
    return nowPlaying;
  }

  /**
   * Plays the URI as soon as the browser is connected, at once when it already is.
   */
  public void playWhenReady(Uri uri) {
    isConnected.observe(new MyListener<Boolean>() {
      @Override
      public void onValueChange(Boolean connected) {
        if (Boolean.TRUE.equals(connected)) {
          // Removes itself before playing, so a later reconnect does not play the same URI again.
          isConnected.stopObserve(this);
          getTransportControls().playFromUri(uri, null);
        }
      }
    });
  }

  public boolean isPrepared() {
    return isPlaying() || getState() == PlaybackStateCompat.STATE_PAUSED;
  }

  public boolean isPlaying() {
    int state = getState();
    return state == PlaybackStateCompat.STATE_BUFFERING || state == PlaybackStateCompat.STATE_PLAYING;
  }

  public boolean isPlayEnabled() {
    // With no state yet, actions is 0 and play is disabled. For example, actions holding only
    // ACTION_PLAY_PAUSE gives true while paused and false while playing.
    long actions = playbackState == null ? 0 : playbackState.getActions();
    return (actions & PlaybackStateCompat.ACTION_PLAY) != 0
      || ((actions & PlaybackStateCompat.ACTION_PLAY_PAUSE) != 0 && getState() == PlaybackStateCompat.STATE_PAUSED);
  }

  private int getState() {
    // A missing state maps to STATE_NONE, so isPlaying and isPrepared report false before the
    // first state arrives.
    return playbackState == null ? PlaybackStateCompat.STATE_NONE : playbackState.getState();
  }
}
