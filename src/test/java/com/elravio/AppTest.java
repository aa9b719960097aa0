package com.elravio;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.elravio.auto.AndroidAutoService;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: the app as Robolectric created it, waiting on the main looper, the
 * JavaScript side of Cordova's bridge and a media browser client of AndroidAutoService.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
  protected TestRZPApp app;
  protected MediaControllerCompat session;
  private final List<Integer> sessionStates = new CopyOnWriteArrayList<>();

  @Before
  public void createApp() {
    app = (TestRZPApp) RuntimeEnvironment.getApplication();
    session = new MediaControllerCompat(app, app.service.getSessionToken());
    session.registerCallback(new MediaControllerCompat.Callback() {
      @Override
      public void onPlaybackStateChanged(PlaybackStateCompat state) {
        sessionStates.add(state.getState());
      }
    });
  }

  /** Stops this test's player, which would otherwise play on beside the next test's. */
  @After
  public void stopPlayer() {
    session.getTransportControls().stop();
    shadowOf(Looper.getMainLooper()).idle();
  }

  protected static String streamUrl(String station) {
    return TestRZPApp.stub.url() + "/stream/" + station + ".wav";
  }

  protected static String coverUrl(String station) {
    return TestRZPApp.stub.url() + "/covers/" + station + ".png";
  }

  /** Runs the main looper, the only one whose clock moves when told, until the condition holds. */
  protected static void idleUntil(String what, BooleanSupplier condition) {
    for (int i = 0; i < 600; i++) {
      if (condition.getAsBoolean()) {
        return;
      }
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new IllegalStateException(e);
      }
    }
    fail("Never came: " + what);
  }

  /**
   * Idles until the session has been in one of the states since the last such wait. Under
   * Robolectric's audio track, which takes sound at once, a stream may play through its buffer
   * between two looks at the current state.
   */
  protected void idleUntilSession(int... states) {
    idleUntil("session state " + Arrays.toString(states), () -> Arrays.stream(states)
      .anyMatch(state -> sessionStates.contains(state) || sessionIs(state)));
    sessionStates.clear();
  }

  protected boolean sessionIs(int state) {
    return session.getPlaybackState() != null && session.getPlaybackState().getState() == state;
  }

  /** Plays a station the way every caller of the app does, through a RadioService. */
  protected void playStation(String station) {
    new RadioService(app).play(streamUrl(station), app);
    idleUntilSession(PlaybackStateCompat.STATE_PLAYING);
  }

  /** Starts MainActivity and opens its bridge the way cordova.js does, in the no-op bridge mode. */
  protected static Bridge startMainActivity() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    Field appView = CordovaActivity.class.getDeclaredField("appView");
    appView.setAccessible(true);
    SystemWebViewEngine engine = (SystemWebViewEngine) ((CordovaWebView) appView.get(activity)).getEngine();
    Field bridgeField = SystemWebViewEngine.class.getDeclaredField("bridge");
    bridgeField.setAccessible(true);
    CordovaBridge bridge = (CordovaBridge) bridgeField.get(engine);
    Field launchUrl = CordovaActivity.class.getDeclaredField("launchUrl");
    launchUrl.setAccessible(true);
    return new Bridge(bridge, Integer.parseInt(bridge.promptOnJsPrompt((String) launchUrl.get(activity), "", "gap_init:0")));
  }

  protected static class Bridge {
    private final CordovaBridge bridge;
    private final int secret;
    private int calls;

    Bridge(CordovaBridge bridge, int secret) {
      this.bridge = bridge;
      this.secret = secret;
    }

    /** cordova.exec: returns the plugin results the call queued, as cordova.js reads them. */
    protected String exec(String action, String jsonArgs) throws Exception {
      return bridge.jsExec(secret, "AndroidRadio", action, "AndroidRadio" + ++calls, jsonArgs);
    }
  }

  protected static MediaBrowserCompat connectedBrowser(TestRZPApp app) {
    AtomicReference<Boolean> connected = new AtomicReference<>(false);
    MediaBrowserCompat browser = new MediaBrowserCompat(app, new ComponentName(app, AndroidAutoService.class),
      new MediaBrowserCompat.ConnectionCallback() {
        @Override
        public void onConnected() {
          connected.set(true);
        }
      }, null);
    browser.connect();
    idleUntil("media browser connected", connected::get);
    return browser;
  }

  protected static List<MediaBrowserCompat.MediaItem> children(MediaBrowserCompat browser, String parentId) {
    AtomicReference<List<MediaBrowserCompat.MediaItem>> children = new AtomicReference<>();
    browser.subscribe(parentId, new MediaBrowserCompat.SubscriptionCallback() {
      @Override
      public void onChildrenLoaded(String id, List<MediaBrowserCompat.MediaItem> items) {
        children.set(items);
      }
    });
    idleUntil("children of " + parentId, () -> children.get() != null);
    return children.get();
  }
}
