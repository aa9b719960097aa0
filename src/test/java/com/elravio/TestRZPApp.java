package com.elravio;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import androidx.media.MediaBrowserServiceCompat;

import com.elravio.auto.AndroidAutoService;
import com.elravio.auto.dataSource.RadioDataSource;
import com.elravio.stubs.RadioApiStub;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;

/**
 * The application Robolectric creates for the tests in place of RZPApp: it starts the stand-in radio
 * API once, clears what the app keeps in static fields from the test before, and lets RZPApp bind
 * to a created AndroidAutoService, since Robolectric binds no service by itself.
 */
public class TestRZPApp extends RZPApp {
  static RadioApiStub stub;
  public AndroidAutoService service;

  @Override
  public void onCreate() {
    // As on a device, where Retrofit then hands its callbacks to the main thread.
    System.setProperty("java.vm.name", "Dalvik");
    try {
      if (stub == null) {
        stub = new RadioApiStub(Paths.get("stubs/stations.tsv"), 0);
      }
      if (System.getProperty("radio.api.url") == null) {
        System.setProperty("radio.api.url", stub.url());
      }
      ReflectionHelpers.setStaticField(MediaSessionConnection.class, "instance", null);
      ReflectionHelpers.setStaticField(RadioDataSource.class, "cachedRadios", null);
      ReflectionHelpers.setStaticField(RadioService.class, "radios", new ArrayList<RadioService>());
      ReflectionHelpers.setStaticField(RadioService.class, "alarmPlayer", null);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    service = Robolectric.buildService(AndroidAutoService.class).create().get();
    shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, AndroidAutoService.class),
      service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
    super.onCreate();
  }
}
