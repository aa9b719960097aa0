/*
 * Sets up the process-wide media connection when the application starts. onCreate creates a
 * MediaSessionConnection aimed at AndroidAutoService, stores it in a static field, and subscribes
 * to the root media id so the browser connection loads its children. The subscription callbacks
 * only log, and UI code reaches the connection through the static getter.
 */
package com.elravio;

import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.util.Log;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.multidex.MultiDexApplication;

import com.elravio.auto.AndroidAutoService;

import java.util.List;

public class RZPApp extends MultiDexApplication {

  /**
   * Static, so one connection is shared by the whole process. It stays null until onCreate has
   * run.
   */
  private static MediaSessionConnection mediaSessionConnection;

  /**
   * Provides the {@link MediaSessionConnection} for controlling the audio service
   * from the UI layer.
   */
  public static MediaSessionConnection getMediaSessionConnection() {
    return mediaSessionConnection;
  }

  @Override
  public void onCreate() {
    super .onCreate();
    // WebView contents can be inspected with remote debugging in debuggable builds only.
    WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    // The component name points the connection at AndroidAutoService as the media browser service
    // to connect to.
    mediaSessionConnection = MediaSessionConnection.getInstance(
      this,
      new ComponentName(this, AndroidAutoService.class)
    );
    // The subscription is on media id "/". Both overloads of onChildrenLoaded and of onError are
    // overridden because the browser may call either one, depending on whether options came with
    // the request.
    mediaSessionConnection.subscribe("/", new MediaBrowserCompat.SubscriptionCallback() {
      @Override
      public void onChildrenLoaded(@NonNull String parentId, @NonNull List<MediaBrowserCompat.MediaItem> children) {
        super.onChildrenLoaded(parentId, children);
        Log.e("RadioService", "onChildrenLoaded on: " + parentId);
      }

      @Override
      public void onChildrenLoaded(@NonNull String parentId, @NonNull List<MediaBrowserCompat.MediaItem> children, @NonNull Bundle options) {
        super.onChildrenLoaded(parentId, children, options);
        Log.e("RadioService", "onChildrenLoaded on: " + parentId);
      }

      @Override
      public void onError(@NonNull String parentId) {
        super.onError(parentId);
        Log.e("RadioService", "Error on: " + parentId);
      }

      @Override
      public void onError(@NonNull String parentId, @NonNull Bundle options) {
        super.onError(parentId, options);
        Log.e("RadioService", "Error on: " + parentId);
      }
    });
  }

}
