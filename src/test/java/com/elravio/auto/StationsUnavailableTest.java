package com.elravio.auto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elravio.AppTest;
import com.elravio.auto.dataSource.RadioDataSource;
import com.elravio.stubs.RadioApiStub;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

/** With a radio API that has no station of brand 9, or none at all, nothing is browsed. */
public class StationsUnavailableTest extends AppTest {
  private static RadioApiStub noStations;

  @BeforeClass
  public static void startApiWithoutStations() throws IOException {
    noStations = new RadioApiStub(Files.createTempFile("stations", ".tsv"), 0);
    System.setProperty("radio.api.url", noStations.url());
  }

  @AfterClass
  public static void stopApi() {
    noStations.stop();
    // Clearing the property keeps this class's API address out of other test classes.
    System.clearProperty("radio.api.url");
  }

  @Test
  public void browsesNothingWhenTheApiAnswers404() {
    assertTrue(children(connectedBrowser(app), "/").isEmpty());
    // The API's 404 detail message reaches the failure callback unchanged.
    assertEquals("No stations for brand 9", loadFailure());
  }

  @Test
  public void loadFailsWhenTheApiIsNotReachable() {
    // Nothing listens on loopback port 1, so the connection is refused.
    System.setProperty("radio.api.url", "http://127.0.0.1:1");
    assertTrue(loadFailure() != null);
  }

  private String loadFailure() {
    AtomicReference<String> failure = new AtomicReference<>();
    // Success also ends the wait: it writes a "loaded" string that fails the assertions and shows
    // which radios came back.
    new RadioDataSource(app).loadRadios(radios -> failure.set("loaded " + radios), failure::set);
    idleUntil("the stations loaded or failed", () -> failure.get() != null);
    return failure.get();
  }
}
