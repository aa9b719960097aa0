package com.elravio;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The app's start, also the README's start command: it prints what it did. */
public class AppStartTest extends AppTest {

  @Test
  public void startsAndTheBridgeReachesThePlugin() throws Exception {
    System.out.println("Application: " + app.getClass().getSuperclass().getName()
      + ", radio API stand-in at " + System.getProperty("radio.api.url"));
    Bridge bridge = startMainActivity();
    System.out.println("MainActivity started");

    String answer = bridge.exec("stopAlarm", "[]");
    System.out.println("cordova.exec('AndroidRadio', 'stopAlarm') answered: " + answer);
    assertTrue(answer, answer.contains(" S01 AndroidRadio1 "));

    answer = bridge.exec("start", "[\"" + streamUrl("1") + "\"]");
    idleUntil("station playing", () -> { System.out.println("STATE " + session.getPlaybackState() + " " + session.getMetadata()); return sessionIs(android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING);});
    System.out.println("cordova.exec('AndroidRadio', 'start', ['" + streamUrl("1") + "']): session playing "
      + session.getPlaybackState());

    answer = bridge.exec("noSuchAction", "[]");
    System.out.println("cordova.exec('AndroidRadio', 'noSuchAction') answered: " + answer);
    assertTrue(answer, answer.contains(" F07 AndroidRadio3 "));
  }
}
