/*
 * Creates media notifications from either music-controls info with a cover or a live media
 * session's state and metadata, both routed through one private build method. The constructor
 * registers the low-importance channel every built notification uses. The single action sends the
 * music-controls-media-button broadcast with a key event chosen from the current state, and
 * tapping the notification opens the app's launch activity.
 */
package com.elravio.auto;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

import com.homerours.musiccontrols.MusicControlsInfos;

/**
 * Builds the media notification of AndroidAutoService, on its own channel, with one play/pause
 * action that sends the music-controls-media-button broadcast.
 */
public class NotificationBuilder {
    private static final String CHANNEL_ID = "rzp_playback";
    private final Context context;

    public NotificationBuilder(Context context) {
        this.context = context;
        // Creating a channel whose id already exists only updates it, so constructing several
        // builders adds no extra channels.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Playback", NotificationManager.IMPORTANCE_LOW);
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    public Notification buildNotification(MusicControlsInfos infos, Bitmap cover) {
        // Ongoing is the inverse of dismissable, and with no token the MediaStyle is linked to no
        // session.
        return build(infos.track, infos.artist, cover, infos.isPlaying, !infos.dismissable, null);
    }

    public Notification buildNotification(MediaSessionCompat.Token sessionToken) {
        MediaControllerCompat controller = new MediaControllerCompat(context, sessionToken);
        PlaybackStateCompat state = controller.getPlaybackState();
        // Buffering counts as playing, as in MediaSessionConnection.isPlaying, and a null state
        // counts as not playing.
        boolean isPlaying = state != null && (state.getState() == PlaybackStateCompat.STATE_PLAYING
                || state.getState() == PlaybackStateCompat.STATE_BUFFERING);
        MediaMetadataCompat metadata = controller.getMetadata();
        // Without metadata an empty description stands in, giving a null title, subtitle and icon
        // instead of throwing.
        MediaDescriptionCompat description = metadata == null ? new MediaDescriptionCompat.Builder().build() : metadata.getDescription();
        // The notification stays ongoing exactly while playing, so a paused one can be swiped
        // away.
        return build(description.getTitle(), description.getSubtitle(), description.getIconBitmap(), isPlaying, isPlaying, sessionToken);
    }

    private Notification build(CharSequence title, CharSequence text, Bitmap largeIcon, boolean isPlaying, boolean ongoing,
                               MediaSessionCompat.Token sessionToken) {
        // The key code is the opposite of the current state: while playing the button sends PAUSE,
        // otherwise PLAY. UpdatedItemReceiver acts on this action.
        Intent button = new Intent("music-controls-media-button").putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_DOWN, isPlaying ? KeyEvent.KEYCODE_MEDIA_PAUSE : KeyEvent.KEYCODE_MEDIA_PLAY));
        // From Android 12 onward a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is
        // set there and no flag below.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0;
        // The fixed request code with FLAG_UPDATE_CURRENT makes each new notification overwrite
        // the previous intent's extras, so the button's key code follows the latest state.
        PendingIntent buttonIntent = PendingIntent.getBroadcast(context, 1, button, flags | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()), flags);
        int icon = isPlaying ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play;
        // Action 0, the only one, is the one shown in the compact view.
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(text)
                .setLargeIcon(largeIcon)
                .setSmallIcon(icon)
                .addAction(icon, isPlaying ? "Pause" : "Play", buttonIntent)
                .setStyle(new MediaStyle().setMediaSession(sessionToken).setShowActionsInCompactView(0))
                .setContentIntent(contentIntent)
                .setOngoing(ongoing)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .build();
    }
}
