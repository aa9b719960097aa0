/*
 * Starts MainActivity under Robolectric, opens its Cordova bridge and sends the AndroidRadio
 * plugin a known and an unknown action, printing each step and checking that each answer carries
 * that call's callback id.
 */
package com.elravio;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** The app's start, which the README's start command runs: it prints what it did. */
public class AppStartTest extends AppTest {

  @Test
  public void startsAndCordovaBridgeReachesThePlugin() throws Exception {
    // Sends Robolectric's log output to standard out, so app logs appear alongside the printed
    // steps.
    ShadowLog.stream = System.out;
    System.out.println("Application " + app.getClass().getSuperclass().getName() + " created from the manifest;"
      + " radio API stand-in at " + System.getProperty("radio.api.url"));
    Bridge bridge = startMainActivity();
    System.out.println("MainActivity started, Cordova's bridge open");

    String answer = bridge.exec("stopAlarm", "[]");
    System.out.println("cordova.exec('AndroidRadio', 'stopAlarm') answered: " + answer);
    assertTrue(answer, answer.contains(" S01 AndroidRadio1 "));

    answer = bridge.exec("noSuchAction", "[]");
    System.out.println("cordova.exec('AndroidRadio', 'noSuchAction') answered: " + answer);
    assertTrue(answer, answer.contains(" F07 AndroidRadio2 "));
  }
}
