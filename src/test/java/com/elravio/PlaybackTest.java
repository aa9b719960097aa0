/*
 * Exercises the playback entry points: Cordova plugin actions, a media browser client as Android
 * Auto would use it, ForegroundServiceHandler intents, RadioService and its alarm player, and a
 * system broadcast. Each test idles the main looper until AndroidAutoService's session reaches the
 * expected state. Some checks read private fields by reflection, such as the service's wake lock
 * and player, to confirm effects the session does not expose.
 */
package com.elravio;

import static android.support.v4.media.session.PlaybackStateCompat.STATE_NONE;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_PAUSED;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;

import com.elravio.auto.AndroidAutoService;
import com.google.android.exoplayer2.SimpleExoPlayer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** Every way to play goes through AndroidAutoService's media session. */
public class PlaybackTest extends AppTest {

  @Test
  public void pluginStartPlaysAndStopPauses() throws Exception {
    Bridge bridge = startMainActivity();
    bridge.exec("start", "[\"" + streamUrl("1") + "\"]");
    idleUntilSession(STATE_PLAYING);
    assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(AndroidAutoService.NOTIFICATION_ID));
    // The wake lock is private to the service and read by reflection; its flags must show a
    // partial lock, which keeps the CPU awake but not the screen.
    PowerManager.WakeLock wakeLock = ReflectionHelpers.getField(app.service, "wakeLock");
    assertTrue(wakeLock.isHeld());
    assertEquals(PowerManager.PARTIAL_WAKE_LOCK, (int) ReflectionHelpers.getField(wakeLock, "mFlags"));
    // Play must also be announced by a music-controls broadcast, found among every intent the app
    // has sent.
    assertTrue(broadcast("music-controls-player-state-play"));
    MediaSessionConnection connection = RZPApp.getMediaSessionConnection();
    assertTrue(connection.isPlaying() && connection.isPrepared());

    bridge.exec("stop", "[]");
    idleUntilSession(STATE_PAUSED);
    assertTrue(broadcast("music-controls-player-state-pause"));
    assertFalse(connection.isPlaying());
    // After stop the session is paused, not stopped, so it still counts as prepared and play is
    // offered again.
    assertTrue(connection.isPrepared() && connection.isPlayEnabled());
  }

  @Test
  public void pluginStartStopPlaysAUrlAndStopsOnNull() throws Exception {
    Bridge bridge = startMainActivity();
    // A stop before anything has played queues no plugin result, so exec returns null.
    assertNull(bridge.exec("stop", "[]"));
    bridge.exec("startStop", "[\"" + streamUrl("2") + "\"]");
    idleUntilSession(STATE_PLAYING);
    // A null URL makes startStop stop, which shows here as paused.
    bridge.exec("startStop", "[null]");
    idleUntilSession(STATE_PAUSED);
  }

  @Test
  public void pluginCleanAnswersSuccessAndPlaysAgain() throws Exception {
    Bridge bridge = startMainActivity();
    assertTrue(bridge.exec("clean", "[]").contains(" S01 AndroidRadio1 "));
    bridge.exec("start", "[\"" + streamUrl("1") + "\"]");
    idleUntilSession(STATE_PLAYING);
  }

  @Test
  public void pluginStartWithAnEmptyUrlChangesNothing() throws Exception {
    startMainActivity().exec("start", "[\"\"]");
    // Waiting for the connection gives the empty URL time to reach the session; a further second
    // of idling then shows nothing started.
    idleUntil("connected", () -> RZPApp.getMediaSessionConnection().getTransportControls() != null);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertTrue(sessionIs(STATE_NONE));
  }

  @Test
  public void androidAutoPlaysABrowsedStation() {
    // One connection supplies the controller and a second loads the root children, which fills the
    // station cache that play-by-id looks up.
    MediaControllerCompat auto = new MediaControllerCompat(app, connectedBrowser(app).getSessionToken());
    children(connectedBrowser(app), "/");
    auto.getTransportControls().playFromMediaId("2", null);
    idleUntilSession(STATE_PLAYING);
    assertEquals("Radio Dwa", session.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE));
  }

  @Test
  public void foregroundServicePlaysBeforeAndAfterTheConnectionAndStops() {
    // The connection is not up yet, so the first start takes the path that waits for it.
    assertNull(RZPApp.getMediaSessionConnection().getTransportControls());
    ServiceController<ForegroundServiceHandler> handler = Robolectric.buildService(ForegroundServiceHandler.class,
      new Intent("start").putExtra("streamUrl", streamUrl("1"))).create().startCommand(0, 1);
    // The notification is checked right after startCommand, before playback starts, since a
    // foreground service must post it promptly.
    assertNotNull(shadowOf(handler.get()).getLastForegroundNotification());
    idleUntilSession(STATE_PLAYING);

    handler.withIntent(new Intent("stop")).startCommand(0, 2);
    idleUntilSession(STATE_PAUSED);
    handler.withIntent(new Intent("start").putExtra("streamUrl", streamUrl("2"))).startCommand(0, 3);
    idleUntilSession(STATE_PLAYING);
    // Restarted by the system with no intent, it keeps the notification up.
    assertEquals(Service.START_STICKY, handler.get().onStartCommand(null, Service.START_FLAG_RETRY, 4));
  }

  @Test
  public void theLastPlayAskedBeforeTheConnectionPlaysOn() {
    // Both plays are issued before the connection is up; only the later URL may end up in the
    // player.
    new RadioService(app).play(streamUrl("2"), app);
    new RadioService(app).play(streamUrl("1"), app);
    SimpleExoPlayer player = ReflectionHelpers.getField(app.service, "player");
    idleUntil("station 1 playing", () -> sessionIs(STATE_PLAYING) && player.getCurrentMediaItem() != null
      && streamUrl("1").equals(player.getCurrentMediaItem().localConfiguration.uri.toString()));
  }

  @Test
  public void destroyingTheServiceReleasesItsPlayer() {
    ServiceController<AndroidAutoService> other = Robolectric.buildService(AndroidAutoService.class).create();
    // Counted after create, so the baseline includes the new service's playback thread and destroy
    // must end exactly one.
    long players = playbackThreads();
    other.destroy();
    idleUntil("the player's thread ended", () -> playbackThreads() == players - 1);
  }

  @Test
  public void alarmPlaysUntilStopped() {
    RadioService.playAlarm(streamUrl("3"), app);
    // The alarm has its own player in a private static field, read by reflection to watch it
    // directly.
    SimpleExoPlayer alarm = ReflectionHelpers.getStaticField(RadioService.class, "alarmPlayer");
    // Playing, or, as ExoPlayer at times stays under Robolectric's audio track, buffering the fetched stream to play.
    idleUntil("alarm playing", () -> alarm.getPlayWhenReady() && alarm.getBufferedPosition() > 0);
    RadioService.stopAlarm();
    assertFalse(alarm.isPlaying());
    // stopAlarm must also clear the static field.
    assertNull(ReflectionHelpers.getStaticField(RadioService.class, "alarmPlayer"));
  }

  @Test
  public void stopAllStopsThePlayingRadio() {
    playStation("1");
    RadioService.stopAll();
    // stopAll leaves the session in STATE_NONE rather than paused.
    idleUntilSession(STATE_NONE);
  }

  @Test
  public void appSubscriptionLoadsTheRootChildren() {
    // RadioService logs this line when the app's own root subscription returns, and the test waits
    // for it.
    idleUntil("children of / loaded", () -> ShadowLog.getLogsForTag("RadioService").stream()
      .anyMatch(log -> log.msg.equals("onChildrenLoaded on: /")));
  }

  @Test
  public void becomingNoisyPauses() {
    playStation("1");
    // Unplugging headphones sends this broadcast, which must pause playback.
    app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    idleUntilSession(STATE_PAUSED);
  }

  private static long playbackThreads() {
    // ExoPlayer gives each player's internal thread this name, so the count follows the number of
    // live players.
    return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().equals("ExoPlayer:Playback")).count();
  }

  private boolean broadcast(String action) {
    // Searches every broadcast sent since the app was created, so it cannot tell when a broadcast
    // was sent.
    return shadowOf(app).getBroadcastIntents().stream().anyMatch(intent -> action.equals(intent.getAction()));
  }
}
