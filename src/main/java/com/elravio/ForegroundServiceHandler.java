/*
 * Runs playback as a started foreground service that cannot be bound. onCreate builds its own
 * RadioService, and each start command first posts the foreground notification and then routes the
 * intent action "start" (with a "streamUrl" extra) to play or "stop" to pause. onDestroy stops
 * that RadioService, so playback ends with the service.
 */
package com.elravio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

public class ForegroundServiceHandler extends Service {
  private RadioService radioService;

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // The application context is only available once the service is attached
    this.radioService = new RadioService(getApplicationContext());
  }

  @Override
  public void onDestroy() {
    this.radioService.stop();
    super.onDestroy();
  }

  /**
   * The notification is posted before the action check, so the service enters the foreground even
   * for a null intent, which the system delivers when it restarts a START_STICKY service.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    startNotification(intent);

    if (intent != null && "start".equals(intent.getAction())) {
      this.play( (String) intent.getExtras().get("streamUrl") );
    } else if (intent != null && "stop".equals(intent.getAction())) {
      this.stop();
    }


    // START_STICKY asks the system to recreate the service after it is killed, without
    // redelivering the last intent.
    return Service.START_STICKY;
  }

  /**
   * Creating a channel whose id already exists does not duplicate it, so this can run on every
   * start command. Reusing notification id 1 in startForeground updates the same notification
   * instead of adding another.
   */
  private void startNotification(Intent intent) {
    String NOTIFICATION_CHANNEL_ID = "radio";
    String channelName = "Background Services";
    PendingIntent pendingIntent = null;
    // From API 31 a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is set there;
    // older versions take no flags.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      pendingIntent =  PendingIntent.getActivity(this, 0, getPackageManager().getLaunchIntentForPackage(getPackageName()),
        PendingIntent.FLAG_IMMUTABLE);
    } else {
      pendingIntent =  PendingIntent.getActivity(this, 0, getPackageManager().getLaunchIntentForPackage(getPackageName()), 0);
    }

    // Low importance together with the disabled sound, lights and vibration keeps the ongoing
    // notification silent.
    NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
    chan.setDescription("Enables background processing.");
    chan.setSound(null, null);
    chan.enableLights(false);
    chan.enableVibration(false);

    NotificationManager manager = getSystemService(NotificationManager.class);
    manager.createNotificationChannel(chan);

    Notification.Builder notificationBuilder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID );
    Notification notification = notificationBuilder.setDefaults(Notification.DEFAULT_ALL)
      .setSound(null)
      .setContentTitle("Title")
      .setContentText("Text")
      .setContentIntent(pendingIntent)
      .build();
    startForeground(1, notification);
  }



  private void play(String streamUrl){
    Log.e("AndroidAutoService", "Foreground Service " + streamUrl);
    this.radioService.play(streamUrl, this);
  }

  private void stop(){
    this.radioService.stop();
  }

}
