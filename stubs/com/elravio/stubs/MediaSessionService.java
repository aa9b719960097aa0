/*
 * Stand-in for the device's media session service, which Robolectric (the Android host here) leaves
 * out: there a MediaController's transport controls reach no session and a session's metadata
 * reaches no controller. These shadows, registered in src/test/resources/robolectric.properties,
 * note each MediaSession and MediaController of the process, hand the transport controls that the
 * app uses to the callback of the session with the controller's token, and the session's metadata
 * to its controllers, as the system does on a device.
 */
package com.elravio.stubs;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class MediaSessionService {
    private static final Map<MediaSession.Token, MediaSession> SESSIONS = Collections.synchronizedMap(new IdentityHashMap<>());
    private static final Map<MediaSession.Token, MediaMetadata> METADATA = Collections.synchronizedMap(new IdentityHashMap<>());
    private static final Set<MediaController> CONTROLLERS = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    @Implements(MediaSession.class)
    public static class Sessions extends ShadowMediaSession {
        @RealObject
        private MediaSession session;

        @Implementation
        protected MediaSession.Token getSessionToken() {
            MediaSession.Token token = ReflectionHelpers.getField(session, "mSessionToken");
            SESSIONS.put(token, session);
            return token;
        }

        /**
         * Metadata is delivered to the matching controllers synchronously, within this call,
         * rather than through the system as on a device.
         */
        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            MediaSession.Token token = getSessionToken();
            METADATA.put(token, metadata);
            for (MediaController controller : CONTROLLERS.toArray(new MediaController[0])) {
                if (controller.getSessionToken() == token) {
                    ((ShadowMediaController) Shadow.extract(controller)).executeOnMetadataChanged(metadata);
                }
            }
        }
    }

    @Implements(MediaController.class)
    public static class Controllers extends ShadowMediaController {
        @RealObject
        private MediaController controller;

        @Override
        @Implementation
        protected void __constructor__(Context context, MediaSession.Token token) {
            super.__constructor__(context, token);
            setMetadata(METADATA.get(token));
            CONTROLLERS.add(controller);
        }
    }

    /**
     * Only play, pause, stop, playFromUri and playFromMediaId are routed to the session's callback
     * here, whereas on a device every transport control reaches the session. The caller's pid and
     * uid are always this process's own.
     */
    @Implements(MediaController.TransportControls.class)
    public static class Controls {
        @RealObject
        private MediaController.TransportControls controls;

        @Implementation
        protected void play() {
            callback().onPlay(caller(), Process.myPid(), Process.myUid());
        }

        @Implementation
        protected void pause() {
            callback().onPause(caller(), Process.myPid(), Process.myUid());
        }

        @Implementation
        protected void stop() {
            callback().onStop(caller(), Process.myPid(), Process.myUid());
        }

        @Implementation
        protected void playFromUri(Uri uri, Bundle extras) {
            callback().onPlayFromUri(caller(), Process.myPid(), Process.myUid(), uri, extras);
        }

        @Implementation
        protected void playFromMediaId(String mediaId, Bundle extras) {
            callback().onPlayFromMediaId(caller(), Process.myPid(), Process.myUid(), mediaId, extras);
        }

        private MediaController controller() {
            return ReflectionHelpers.getField(controls, "this$0");
        }

        private String caller() {
            return controller().getPackageName();
        }

        private MediaSession.CallbackStub callback() {
            return ReflectionHelpers.getField(SESSIONS.get(controller().getSessionToken()), "mCbStub");
        }
    }
}
