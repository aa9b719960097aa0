/*
 * Stand-in for the device's media session service, which Robolectric (the Android host here) leaves
 * out: there a MediaController's transport controls reach no session. These two shadows, registered
 * in src/test/resources/robolectric.properties, note each MediaSession of the process by its token
 * and hand the transport controls that the app uses to that session's callback, as the system does
 * on a device.
 */
package com.elravio.stubs;

import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

public class MediaSessionService {
    private static final Map<MediaSession.Token, MediaSession> SESSIONS = Collections.synchronizedMap(new IdentityHashMap<>());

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
    }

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
