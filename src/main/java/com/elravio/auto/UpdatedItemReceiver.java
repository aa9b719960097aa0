/*
 * Turns app-wide broadcasts into calls on AndroidAutoService: notification content updates,
 * teardown, play and pause from the notification's media button, and headset plug changes.
 * register and unregister check a flag, so repeated calls neither register twice nor unregister a
 * receiver that is not registered. onReceive dispatches on the action string. Media-button intents
 * go to the music-controls MediaSessionCallback first and are then also applied to the service
 * directly.
 */
package com.elravio.auto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.view.KeyEvent;

import com.homerours.musiccontrols.MediaSessionCallback;
import com.homerours.musiccontrols.MusicControlsInfos;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Drives AndroidAutoService from the music-controls broadcasts: now-playing updates, media buttons
 * and the headset plug.
 */
public class UpdatedItemReceiver extends BroadcastReceiver {
    private final Context context;
    private final AndroidAutoService service;
    private final MediaSessionCallback mediaSessionCallback;
    private final IntentFilter intentFilter = new IntentFilter();
    /**
     * Needed because Context.unregisterReceiver throws IllegalArgumentException for a receiver
     * that is not registered.
     */
    private boolean registered;

    public UpdatedItemReceiver(Context context, AndroidAutoService service, MediaSessionCallback mediaSessionCallback) {
        this.context = context;
        this.service = service;
        this.mediaSessionCallback = mediaSessionCallback;
        intentFilter.addAction("music-controls-update-item");
        intentFilter.addAction("music-controls-update-is-playing");
        intentFilter.addAction("music-controls-update-dismissable");
        intentFilter.addAction("music-controls-destroy");
        intentFilter.addAction("music-controls-media-button");
        // Headset plug is a sticky broadcast, so registering may deliver the current plug state
        // straight away.
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
    }

    public void register() {
        if (!registered) {
            context.registerReceiver(this, intentFilter);
            registered = true;
        }
    }

    public void unregister() {
        if (registered) {
            context.unregisterReceiver(this);
            registered = false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("music-controls-update-item".equals(action)) {
            try {
                // infos holds a JSON array as a string. A malformed one is logged, and the
                // notification is left as it was.
                service.updateNotificationInfo(new MusicControlsInfos(new JSONArray(intent.getStringExtra("infos"))));
            } catch (JSONException e) {
                Log.e("UpdatedItemReceiver", "Unreadable infos: " + intent.getStringExtra("infos"), e);
            }
        } else if ("music-controls-update-is-playing".equals(action)) {
            // Missing extras here and below default to false.
            service.updateIsPlaying(intent.getBooleanExtra("isPlaying", false));
        } else if ("music-controls-update-dismissable".equals(action)) {
            service.updateDismissible(intent.getBooleanExtra("dismissable", false));
        } else if ("music-controls-destroy".equals(action)) {
            service.destroyPlayerNotification();
        } else if ("music-controls-media-button".equals(action)) {
            // The callback receives every media-button intent, and the key handling below still
            // runs afterwards.
            mediaSessionCallback.onMediaButtonEvent(intent);
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // Only key-down events act, so a press delivered as a down and an up event is handled
            // once.
            if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        service.playPlayer();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        service.pausePlayer();
                        break;
                    // The toggle key follows the service's current state: playing pauses, and
                    // anything else plays. Other key codes are ignored.
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        if (service.isPlaying()) {
                            service.pausePlayer();
                        } else {
                            service.playPlayer();
                        }
                        break;
                }
            }
        } else if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
            // The platform reports 0 for unplugged and 1 for plugged. A missing extra gives -1 and
            // changes nothing.
            int state = intent.getIntExtra("state", -1);
            if (state == 0) {
                service.unregisterMediaButtonEvent();
            } else if (state == 1) {
                service.registerMediaButtonEvent();
            }
        }
    }
}
