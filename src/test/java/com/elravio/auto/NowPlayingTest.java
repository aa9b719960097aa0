/*
 * Checks that the app's music-controls broadcasts drive the Android Auto session and its
 * notification. The first test sends a track update, then a malformed update, a pause, a
 * dismissable flag and a destroy, and reads the session metadata and the posted notification after
 * each. The second test sends media-button key events and waits for the session's playback state
 * to follow them. Each step waits with idleUntil, because the service handles broadcasts and cover
 * loading asynchronously.
 */
package com.elravio.auto;

import static android.support.v4.media.session.PlaybackStateCompat.STATE_BUFFERING;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_PAUSED;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.KeyEvent;

import com.elravio.AppTest;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The music-controls broadcasts drive AndroidAutoService's now-playing data and player. */
public class NowPlayingTest extends AppTest {

  @Test
  public void updateItemShowsTrackArtistAndCover() {
    playStation("1");
    // A copy-on-write list lets the wait condition iterate over the updates while the callback may
    // still be appending to them.
    List<MediaMetadataCompat> updates = new CopyOnWriteArrayList<>();
    session.registerCallback(new MediaControllerCompat.Callback() {
      @Override
      public void onMetadataChanged(MediaMetadataCompat metadata) {
        updates.add(metadata);
      }
    });
    app.sendBroadcast(new Intent("music-controls-update-item").putExtra("infos", "[{\"track\": \"Song\", \"artist\": \"Band\","
      + " \"album\": \"\", \"ticker\": \"\", \"cover\": \"" + coverUrl("2") + "\", \"isPlaying\": true,"
      + " \"hasPrev\": false, \"hasNext\": false, \"hasClose\": false, \"dismissable\": false, \"playIcon\": \"\","
      + " \"pauseIcon\": \"\", \"prevIcon\": \"\", \"nextIcon\": \"\", \"closeIcon\": \"\", \"notificationIcon\": \"\"}]"));
    // The cover arrives after the title, so the test waits for an update that carries both rather
    // than stopping at the first one.
    idleUntil("the cover in the metadata", () -> updates.stream().anyMatch(metadata -> "Song".equals(metadata.getString(
      MediaMetadataCompat.METADATA_KEY_TITLE)) && metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART) != null));
    assertEquals("Song", metadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE));
    assertEquals("Band", metadata().getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
    // The notification is checked along with the session, because both are built from the same
    // update.
    assertEquals("Song", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("Band", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

    // The JSON is cut off after its first key; the title check below shows that a malformed update
    // leaves the previous metadata in place.
    app.sendBroadcast(new Intent("music-controls-update-item").putExtra("infos", "[{\"track\": "));
    app.sendBroadcast(new Intent("music-controls-update-is-playing").putExtra("isPlaying", false));
    // Once playback is off, the first notification action becomes Play.
    idleUntil("a play action", () -> "Play".contentEquals(notification().actions[0].title));
    assertEquals("Song", metadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE));
    // A paused notification stays ongoing until the dismissable broadcast clears
    // FLAG_ONGOING_EVENT.
    assertTrue((notification().flags & Notification.FLAG_ONGOING_EVENT) != 0);
    app.sendBroadcast(new Intent("music-controls-update-dismissable").putExtra("dismissable", true));
    idleUntil("a dismissable notification", () -> (notification().flags & Notification.FLAG_ONGOING_EVENT) == 0);

    app.sendBroadcast(new Intent("music-controls-destroy"));
    // Destroy is considered done when the service leaves the foreground.
    idleUntil("the notification taken down", () -> shadowOf(app.service).isForegroundStopped());
  }

  @Test
  public void mediaButtonsPauseAndResume() {
    playStation("1");
    // Media buttons come in as broadcasts that carry the KeyEvent.
    app.sendBroadcast(mediaButton(KeyEvent.KEYCODE_MEDIA_PAUSE));
    idleUntilSession(STATE_PAUSED);
    // Resumed: playing, or, as ExoPlayer stays after its buffer ran out under Robolectric's audio
    // track, buffering to play; the session and the app count both as playing.
    app.sendBroadcast(mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY));
    idleUntilSession(STATE_PLAYING, STATE_BUFFERING);
    // PLAY_PAUSE toggles the state: it pauses the playing station here, and the next one resumes
    // it.
    app.sendBroadcast(mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
    idleUntilSession(STATE_PAUSED);
    app.sendBroadcast(mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
    idleUntilSession(STATE_PLAYING, STATE_BUFFERING);
  }

  private MediaMetadataCompat metadata() {
    return session.getMetadata();
  }

  private Notification notification() {
    return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(AndroidAutoService.NOTIFICATION_ID);
  }

  /**
   * Only an ACTION_DOWN event is sent, with no matching ACTION_UP, so the service must act on the
   * down event alone.
   */
  private static Intent mediaButton(int keyCode) {
    return new Intent("music-controls-media-button").putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
  }
}
