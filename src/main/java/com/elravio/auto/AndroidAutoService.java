/*
 * Exposes a radio catalogue to media-browsing clients, plays the chosen station through an
 * ExoPlayer instance bound to a media session, and mirrors playback state into a foreground
 * notification. onCreate wires everything together: the session, a controller on that same
 * session, the connector that routes session commands to the player and the playback preparer, and
 * the receivers. Playback changes reach MediaControllerCallback, which decides whether the service
 * is in the foreground, holds the wake lock and listens for audio becoming noisy. Track text and
 * cover come from the MusicControlsInfos last passed to updateNotificationInfo, or else from the
 * data source's current item. onDestroy releases the session, player, wake lock and item receiver.
 */
package com.elravio.auto;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;

import com.elravio.Const;
import com.elravio.auto.dataSource.RadioDataSource;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.homerours.musiccontrols.MediaSessionCallback;
import com.homerours.musiccontrols.MusicControlsInfos;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class AndroidAutoService extends MediaBrowserServiceCompat {
    private static final String RZP_USER_AGENT = "rzp.next";
    private static final String RZP_BROWSABLE_ROOT = "media_root_id";
    public static final int NOTIFICATION_ID = 7824;
    private PendingIntent mediaButtonPendingIntent;
    private MediaSessionCallback mMediaSessionCallback;
    private RadioDataSource dataSource;
    private List<MediaDescriptionCompat> currentPlaylistItems;
    private SimpleExoPlayer player;
    private final AudioAttributes rzpAudioAttributes;
    private NotificationBuilder notificationBuilder;
    private MediaSessionCompat mediaSession;
    private MediaControllerCompat mediaController;
    private NotificationManagerCompat notificationManager;
    private MediaSessionConnector mediaSessionConnector;
    private boolean isPlaying;
    private BecomingNoisyReceiver becomingNoisyReceiver;
    /**
     * True from the first buffering or playing state until a pause, or until STATE_NONE while in
     * the foreground; every notification post in this class is skipped while it is false.
     */
    private boolean isForegroundService;
    private PowerManager.WakeLock wakeLock;

    private UpdatedItemReceiver updatedItemReceiver;
    /**
     * Set only by updateNotificationInfo; once non-null it takes precedence over
     * dataSource.currentPlayed for both the metadata and the notification.
     */
    private MusicControlsInfos info;

    public AndroidAutoService() {
        this.currentPlaylistItems = null;
        this.rzpAudioAttributes = new AudioAttributes.Builder().setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).setUsage(C.USAGE_MEDIA).build();
        this.isForegroundService = false;
        this.isPlaying = false;

        // Built here so that one instance is shared by the media session and by
        // UpdatedItemReceiver in onCreate.
        mMediaSessionCallback = new MediaSessionCallback();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        PowerManager powerMgr = (PowerManager) this.getSystemService(POWER_SERVICE);
        // Acquired when playback first enters the foreground and released on pause, on any other
        // non-playing state and in onDestroy, so the CPU keeps running only while a stream plays.
        this.wakeLock = powerMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "fm.zloteprzeboje_music_Service");

        this.notificationBuilder = new NotificationBuilder(this.getApplicationContext());
        this.dataSource = new RadioDataSource(this);
        this.player = new SimpleExoPlayer.Builder(this).build();
        player.setAudioAttributes(this.rzpAudioAttributes, true);
        this.mediaSession = new MediaSessionCompat(this, "cordova-music-controls-media-session");
        PendingIntent contentPendingIntent;
        // From API 31 a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is passed
        // there and no flags below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            contentPendingIntent = PendingIntent.getActivity(this, 0, getPackageManager().getLaunchIntentForPackage(getPackageName()),
                    PendingIntent.FLAG_IMMUTABLE);
        } else {
            contentPendingIntent = PendingIntent.getActivity(this, 0, getPackageManager().getLaunchIntentForPackage(getPackageName()), 0);
        }
        this.mediaSession.setSessionActivity(contentPendingIntent);
        this.mediaSession.setActive(true);
        this.mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS | MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS);
        // Browsing clients connect to this token, so it is published before any of them can ask
        // for the root.
        setSessionToken(this.mediaSession.getSessionToken());
        this.mediaSession.setCallback(mMediaSessionCallback);
        // A controller on the service's own session lets MediaControllerCallback see every state
        // and metadata change, whether it comes from a client, the player or updateItemMetadata.
        this.mediaController = new MediaControllerCompat(this, mediaSession);
        this.mediaController.registerCallback(new MediaControllerCallback());
        this.notificationManager = NotificationManagerCompat.from(this);
        this.becomingNoisyReceiver = new BecomingNoisyReceiver(this, mediaSession.getSessionToken());
        this.mediaSessionConnector = new MediaSessionConnector(mediaSession);
        // The preparer gets the data source, the player and an HTTP source factory whose user
        // agent is built from RZP_USER_AGENT; the connector hands session prepare and play
        // requests to it.
        RZPPlaybackPreparer playbackPreparer = new RZPPlaybackPreparer(
                this.dataSource,
                player,
                new DefaultDataSourceFactory(this, Util.getUserAgent(this, RZP_USER_AGENT), null));
        this.mediaSessionConnector.setPlayer(player);
        this.mediaSessionConnector.setPlaybackPreparer(playbackPreparer);

        // Registered here and unregistered in onDestroy; the two calls must stay paired.
        updatedItemReceiver = new UpdatedItemReceiver(this.getApplicationContext(),this,mMediaSessionCallback);
        updatedItemReceiver.register();

        registerButtonEvents();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mediaSession != null) {
            mediaSession.setActive(false);
            mediaSession.release();
        }
        player.release();

        if (wakeLock.isHeld()) {
            wakeLock.release();
        }

        updatedItemReceiver.unregister();

    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Only the player is stopped here; stopping the service itself is left to the
        // playback-state handling.
        player.stop();
    }



    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        // Content style hints returned to the browsing client in the root extras.
        Bundle extras = new Bundle();
        extras.putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", 3);
        extras.putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", 3);
        System.err.println("Is Knows Caller: " + this.isKnownCaller(clientPackageName, clientUid));
        if (!this.isKnownCaller(clientPackageName, clientUid)) {

        }

        // Every caller gets the same root id and extras, whatever isKnownCaller returns.
        return new BrowserRoot(RZP_BROWSABLE_ROOT, extras);
    }

    @Override
    public void onLoadChildren(@NonNull String parentMediaId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {

        // loadRadios returns true when it already answered synchronously from cache; the success
        // callback wraps each description as a playable item, with a null list giving an empty
        // one, and also records the list as currentPlaylistItems.
        boolean answeredFromCache = this.dataSource.loadRadios((radios) -> {
            ArrayList<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
            if (radios != null) {
                for(int i = 0; i < radios.size(); ++i) {
                    mediaItems.add(new MediaBrowserCompat.MediaItem(radios.get(i), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
                }
            }

            currentPlaylistItems = radios;
            result.sendResult(mediaItems);
        }, (e) -> {
            // On failure the parent id "/" gets an empty list and any other id, including the root
            // id from onGetRoot, gets null.
            result.sendResult("/".equals(parentMediaId) ? new ArrayList<>() : null);
        });


        if (!answeredFromCache) {
            // Detaching lets the callback send the result after this method returns; it must
            // happen before returning, or the framework treats the result as complete.
            result.detach();
        }
    }

    @Override
    public void onSearch(@NonNull String query, @Nullable Bundle extras, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        // Same cache-or-detach pattern as onLoadChildren; a search error always sends null.
        boolean answeredFromCache = this.dataSource.search((searchResult) -> {
            ArrayList<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
            if (searchResult != null) {
                for(int i = 0; i < searchResult.size(); ++i) {
                    mediaItems.add(new MediaBrowserCompat.MediaItem(searchResult.get(i), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
                }
            }

            result.sendResult(mediaItems);
        }, (e) -> {
            result.sendResult(null);
        });
        if (!answeredFromCache) result.detach();
    }

    private boolean isKnownCaller(String callingPackage, int callingUid) {
        String platformSignature = null;
        try {
            platformSignature = getPlatformSignature();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // True for the system uid, this app's own uid, one fixed package name, or a package name
        // equal to the platform signature string; when the signature lookup fails it stays null
        // and that last test is false.
        return callingUid == android.os.Process.SYSTEM_UID || callingUid == android.os.Process.myUid() || "fm.zloteprzeboje".equals(callingPackage) || callingPackage.equals(platformSignature);
    }

    /**
     * Reads the signing certificate of the "android" system package, returning null if the package
     * is not found.
     */
    private String getPlatformSignature() {
        PackageInfo platform;
        try {
            platform = this.getPackageManager().getPackageInfo("android", PackageManager.GET_SIGNATURES | PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }

        return this.getSignature(platform);
    }

    private String getSignature(PackageInfo packageInfo) {
        // Only a package with exactly one signature yields a digest; zero or several give null.
        if (packageInfo.signatures != null && packageInfo.signatures.length == 1) {
            return this.getSignatureSha256(packageInfo.signatures[0].toByteArray());
        } else
            return null;

    }

    /**
     * Hex-encodes the SHA-256 digest of the certificate with colons between bytes, so bytes 0x0a,
     * 0xff give "0a:ff" and a 32-byte digest gives 95 characters; returns null if the algorithm is
     * unavailable.
     */
    private String getSignatureSha256(byte[] certificate) {
        MessageDigest md = null;
        StringBuilder sb = new StringBuilder();
        try {
            md = MessageDigest.getInstance("SHA256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
        md.update(certificate);
        for (byte b : md.digest())
            sb.append(String.format("%02x", b)).append(":");
        // drop the trailing separator
        return sb.substring(0, sb.length() - 1);
    }

    private class MediaControllerCallback extends MediaControllerCompat.Callback {
        @Override
        public void onMetadataChanged(MediaMetadataCompat metaData) {
            super.onMetadataChanged(metaData);
            // Rebuilds the notification with the current playback state; before any state exists
            // nothing is done.
            PlaybackStateCompat playbackStateCompat = AndroidAutoService.this.mediaController.getPlaybackState();
            if (playbackStateCompat != null) updateNotification(playbackStateCompat);
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            super.onPlaybackStateChanged(state);
            updateNotification(state);

            // Setting metadata here fires onMetadataChanged, which rebuilds the notification
            // again, but it never loops back into this method.
            if(info !=null)
                updateItemMetadata(info.track,info.artist,info.cover);
            else {
                MediaDescriptionCompat metaData = AndroidAutoService.this.dataSource.currentPlayed;
                if(metaData!=null)
                    updateItemMetadata(metaData.getTitle(),metaData.getDescription(),metaData.getIconUri()!=null?metaData.getIconUri().toString():"https://covers.example/img/no-cover-square.png");
            }
        }

        /**
         * Builds the notification from info when present, otherwise from the session token, then
         * applies the foreground rules for the new state.
         */
        private void updateNotification(PlaybackStateCompat state) {
            int newState = state.getState();
            if (AndroidAutoService.this.mediaController == null) return;
            Notification notification = null;
            if (AndroidAutoService.this.info != null) {
                notification = AndroidAutoService.this.notificationBuilder.buildNotification(AndroidAutoService.this.info, null);
            } else {
                notification = AndroidAutoService.this.notificationBuilder.buildNotification(AndroidAutoService.this.mediaSession.getSessionToken());
            }

            switch (newState) {
                case PlaybackStateCompat.STATE_BUFFERING:
                // Buffering is treated like playing, so the notification and wake lock stay up
                // while a stream loads.
                case PlaybackStateCompat.STATE_PLAYING:
                    AndroidAutoService.this.isPlaying = true;
                    AndroidAutoService.this.becomingNoisyReceiver.register();
                    if (!AndroidAutoService.this.isForegroundService) {
                        AndroidAutoService.this.isForegroundService = true;

                        Intent intent = new Intent(AndroidAutoService.this.getApplicationContext(), AndroidAutoService.class);
                        if (notification != null) {
                            // On first entry the service is started as a foreground service and
                            // promoted with the notification so it keeps running after clients
                            // unbind; without a notification it is only started.
                            ContextCompat.startForegroundService(AndroidAutoService.this.getApplicationContext(), intent);
                            AndroidAutoService.this.startForeground(NOTIFICATION_ID, notification);

                        } else {
                            AndroidAutoService.this.startService(intent);
                        }

                        // The wake lock counts references by default, so releasing before
                        // acquiring keeps at most one hold.
                        if (AndroidAutoService.this.wakeLock.isHeld())
                            AndroidAutoService.this.wakeLock.release();
                        AndroidAutoService.this.wakeLock.acquire();
                    } else {
                        if (notification != null) {
                            AndroidAutoService.this.updateNotification(notification);
                        }
                    }

                    AndroidAutoService.this.sendBroadcast(new Intent(Const.MUSIC_CONTROL_PLAYER_STATE_PLAY));
                    break;

                // Pausing leaves the foreground and removes the notification but keeps the service
                // alive for a later play.
                case PlaybackStateCompat.STATE_PAUSED:
                    AndroidAutoService.this.becomingNoisyReceiver.unregister();
                    if (AndroidAutoService.this.wakeLock.isHeld()) {
                        AndroidAutoService.this.wakeLock.release();
                    }
                    AndroidAutoService.this.isPlaying = false;
                    AndroidAutoService.this.sendBroadcast(new Intent(Const.MUSIC_CONTROL_PLAYER_STATE_PAUSE));
                    if (AndroidAutoService.this.isForegroundService) {
                        AndroidAutoService.this.isForegroundService = false;
                        stopForeground(true);
                        notificationManager.cancel(NOTIFICATION_ID);
                    }
                    break;

                // STATE_STOPPED, STATE_ERROR and other states release the lock but keep foreground
                // status; only STATE_NONE while in the foreground also stops the service.
                default:
                    AndroidAutoService.this.becomingNoisyReceiver.unregister();
                    if (AndroidAutoService.this.wakeLock.isHeld()) {
                        AndroidAutoService.this.wakeLock.release();
                    }
                    AndroidAutoService.this.isPlaying = false;

                    if (AndroidAutoService.this.isForegroundService && newState == PlaybackStateCompat.STATE_NONE) {
                        AndroidAutoService.this.sendBroadcast(new Intent(Const.MUSIC_CONTROL_PLAYER_STATE_PAUSE));
                        AndroidAutoService.this.isForegroundService = false;
                        stopForeground(true);
                        stopSelf();
                    }
            }
        }
    }

    /**
     * An empty or null title falls back to the artist, so title "" with artist "Band" shows "Band"
     * as both title and display title; a null cover gets the default cover address.
     */
    private void updateItemMetadata(CharSequence title,CharSequence artist,CharSequence cover) {
        this.mediaSession.setMetadata((new MediaMetadataCompat.Builder())
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist != null ? artist + "" : "")
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title != null && title.length() != 0 ? title + "" : artist + "")
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title != null && title.length() != 0 ? title + "" : "" + artist)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, artist != null ? artist + "" : "")
                .putString(MediaMetadataCompat.METADATA_KEY_AUTHOR, artist != null ? artist + "" : "")
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, cover != null ? cover + "" : "https://covers.example/img/no-cover-square.png").build());
    }

    /**
     * Same text rules as the URI variant, but stores the cover as an album-art bitmap.
     */
    private void updateItemMetadata(CharSequence title,CharSequence artist,Bitmap cover) {
        this.mediaSession.setMetadata((new MediaMetadataCompat.Builder())
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist != null ? artist + "" : "")
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title != null && title.length() != 0 ? title + "" : artist + "")
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title != null && title.length() != 0 ? title + "" : "" + artist)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, artist != null ? artist + "" : "")
                .putString(MediaMetadataCompat.METADATA_KEY_AUTHOR, artist != null ? artist + "" : "")
                .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART,cover).build());
    }
    /**
     * Pauses the session when audio output becomes noisy, as when headphones are unplugged; the
     * registered flag makes register and unregister safe to repeat, since the platform throws when
     * unregistering a receiver that is not registered.
     */
    private static class BecomingNoisyReceiver extends BroadcastReceiver {
        private final Context context;
        private final IntentFilter noisyIntentFilter;
        private MediaControllerCompat controller;
        private boolean registered;

        public BecomingNoisyReceiver(Context context, MediaSessionCompat.Token sessionToken) {
            this.context = context;

            // If the controller cannot be built it stays null and onReceive ignores every
            // broadcast.
            try {
                this.controller = new MediaControllerCompat(context, sessionToken);
            } catch (Exception e) {
                e.printStackTrace();
            }

            this.noisyIntentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        }

        public void register() {
            if (!this.registered) {
                this.context.registerReceiver(this, this.noisyIntentFilter);
                this.registered = true;
            }

        }

        public void unregister() {
            if (this.registered) {
                this.context.unregisterReceiver(this);
                this.registered = false;
            }

        }

        public void onReceive(Context context, Intent intent) {
            if (this.controller != null && intent != null) {
                String action = intent.getAction();
                if (action != null && action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                    this.controller.getTransportControls().pause();
                }
            }

        }
    }

    /**
     * On API 26 and above the session metadata is updated at once with the cover address; the
     * notification is reposted only while in the foreground.
     */
    public void updateNotificationInfo(MusicControlsInfos newInfos) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.updateItemMetadata(newInfos.track,newInfos.artist,newInfos.cover);
        }

        // Compared before info is replaced, so a cover is fetched only when it is non-empty and
        // differs from the previous one.
        boolean haveCoverLoaded = this.info != null && newInfos.cover.equals(this.info.cover);
        if(!newInfos.cover.isEmpty() && !haveCoverLoaded) {
            this.getBitmapCover(newInfos.cover);
        }

        info = newInfos;
        this.updateNotification(this.notificationBuilder.buildNotification(newInfos, null));
    }

    /**
     * Changes the shared info object and reposts only when the flag actually changes and the
     * service is in the foreground.
     */
    public void updateIsPlaying(boolean newIsPlaying) {
        if (info != null && info.isPlaying != newIsPlaying && this.isForegroundService) {
            info.isPlaying = newIsPlaying;
            this.updateNotification(this.notificationBuilder.buildNotification(info, null));
        }

    }

    public void updateDismissible(boolean newDismissible) {
        if (info != null) {
            info.dismissable = newDismissible;
            this.updateNotification(this.notificationBuilder.buildNotification(info, null));
        }

    }

    public boolean isPlaying() {
        return this.isPlaying;
    }

    /**
     * Loads the cover asynchronously with Glide; when it arrives, the metadata gets the bitmap on
     * API 26 and above, and the notification is reposted with it only while in the foreground.
     */
    private void getBitmapCover(String coverURL){
        try {
            Glide.with(this)
                    .asBitmap()
                    .load(coverURL)
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                                updateItemMetadata(info.track,info.artist,bitmap);
                            if (isForegroundService) {
                                notificationManager.notify(NOTIFICATION_ID, notificationBuilder.buildNotification(info, bitmap));
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Outside the foreground the notification is dropped rather than posted.
     */
    private void updateNotification(Notification currentNotification) {
        if (this.isForegroundService) {
            this.notificationManager.notify(NOTIFICATION_ID, currentNotification);
        }

    }

    /**
     * Pauses through the session's transport controls, so the player and MediaControllerCallback
     * react, then tells listeners of the "music-controls-pause" action.
     */
    public void pausePlayer() {
        this.mediaController.getTransportControls().pause();
        this.sendBroadcast(new Intent("music-controls-pause"));
    }

    public void playPlayer() {
        this.mediaController.getTransportControls().play();
    }

    public void registerMediaButtonEvent() {
        // mediaButtonPendingIntent is null until registerButtonEvents has run, which onCreate does
        // last.
        this.mediaSession.setMediaButtonReceiver(mediaButtonPendingIntent);
    }

    public void unregisterMediaButtonEvent() {
        this.mediaSession.setMediaButtonReceiver(null);
    }

    public void destroyPlayerNotification() {
        stopForeground(true);
    }

    public void registerButtonEvents() {
        try {
            Intent mediaButtonIntent = new Intent("music-controls-media-button");
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one broadcast intent across calls;
            // API 31 and above also need FLAG_IMMUTABLE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                this.mediaButtonPendingIntent = PendingIntent.getBroadcast(this.getApplicationContext(), 0, mediaButtonIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            else this.mediaButtonPendingIntent = PendingIntent.getBroadcast(this.getApplicationContext(), 0, mediaButtonIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            this.registerMediaButtonEvent();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
