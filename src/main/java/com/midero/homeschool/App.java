package com.midero.homeschool;

import android.app.Application;
import android.content.ComponentName;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import prefs.PreferenceStore;
import com.midero.mediaplayer.MusicService;
import com.midero.mediaplayer.playback.PlayQueueManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The application: main-thread handler, image pipeline, and the app-wide media state (browser
 * connection to MusicService, session token, play queue, the mini player's last metadata, state
 * and position).
 */
public class App extends Application {
    private static final String FLOAT_FILE = "MEDIA_FLOAT";
    private static final String KEY_FLOAT_X = "float_x";
    private static final String KEY_FLOAT_Y = "float_y";

    public interface SessionTokenListener {
        void onSessionToken(MediaSessionCompat.Token token);
    }

    private Handler handler;
    private final PlayQueueManager playQueueManager = new PlayQueueManager();
    private MediaBrowserCompat mediaBrowser;
    private MediaSessionCompat.Token sessionToken;
    private final List<SessionTokenListener> tokenListeners = new ArrayList<>();
    private MediaMetadataCompat mediaMetadata;
    private PlaybackStateCompat playbackState;
    private boolean playing;
    private boolean floatClosed;
    private Float floatX;
    private Float floatY;

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        // Java memory chunks and no native code: the pipeline then also runs on a plain JVM.
        ImagePipelineConfig config = ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .experiment().setNativeCodeDisabled(true)
                .build();
        Fresco.initialize(this, config, null, false);
        // ARouter initialisation: set up by the lead (App is the call site).
    }

    public Handler getHandler() {
        return handler;
    }

    public PlayQueueManager getPlayQueueManager() {
        return playQueueManager;
    }

    /** Browser bound to MusicService; on connect it keeps the session token and hands it to the waiting listeners. */
    public MediaBrowserCompat getMediaBrowser() {
        if (mediaBrowser == null) {
            mediaBrowser = new MediaBrowserCompat(this, new ComponentName(this, MusicService.class),
                    new MediaBrowserCompat.ConnectionCallback() {
                        @Override
                        public void onConnected() {
                            sessionToken = mediaBrowser.getSessionToken();
                            List<SessionTokenListener> listeners = new ArrayList<>(tokenListeners);
                            tokenListeners.clear();
                            for (SessionTokenListener l : listeners) {
                                l.onSessionToken(sessionToken);
                            }
                        }

                        @Override
                        public void onConnectionSuspended() {
                            sessionToken = null;
                        }

                        @Override
                        public void onConnectionFailed() {
                            sessionToken = null;
                        }
                    }, null);
        }
        return mediaBrowser;
    }

    public MediaSessionCompat.Token getSessionToken() {
        return sessionToken;
    }

    /** Answers at once when connected, else after the browser connects. */
    public void requestSessionToken(SessionTokenListener listener) {
        if (sessionToken != null && getMediaBrowser().isConnected()) {
            listener.onSessionToken(sessionToken);
        } else {
            tokenListeners.add(listener);
        }
    }

    public void updateNowPlaying(MediaMetadataCompat metadata) {
        mediaMetadata = metadata;
        floatClosed = false;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
        if (playing) {
            floatClosed = false;
        }
    }

    /** Playing, or something is loaded whose mini player was not closed. */
    public boolean isPlayerInUse() {
        return playing || (mediaMetadata != null && !floatClosed);
    }

    public void saveMediaMetadata(MediaMetadataCompat metadata) {
        mediaMetadata = metadata;
    }

    public void saveMediaPlaybackState(PlaybackStateCompat state) {
        playbackState = state;
    }

    public MediaMetadataCompat savedMediaMetadata() {
        return mediaMetadata;
    }

    public PlaybackStateCompat savedPlaybackState() {
        return playbackState;
    }

    /** Saved mini player x, -1 when none was saved. */
    public float floatX() {
        if (floatX == null) {
            floatX = PreferenceStore.INSTANCE.get(this, KEY_FLOAT_X, -1f, FLOAT_FILE);
        }
        return floatX;
    }

    public float floatY() {
        if (floatY == null) {
            floatY = PreferenceStore.INSTANCE.get(this, KEY_FLOAT_Y, -1f, FLOAT_FILE);
        }
        return floatY;
    }

    public void saveFloatX(float x) {
        floatX = x;
        PreferenceStore.INSTANCE.put(this, KEY_FLOAT_X, x, FLOAT_FILE);
    }

    public void saveFloatY(float y) {
        floatY = y;
        PreferenceStore.INSTANCE.put(this, KEY_FLOAT_Y, y, FLOAT_FILE);
    }

    /** The mini player's close button: playback stops and the mini player stays hidden. */
    public void onMediaFloatClosed() {
        stopGlobalPlayer();
    }

    /** Stops the app-wide audio player (another page plays its own media). */
    public void stopGlobalPlayer() {
        if (sessionToken != null) {
            new MediaControllerCompat(this, sessionToken).getTransportControls().stop();
        }
        playing = false;
        floatClosed = true;
    }

    /** Logged out: stop playback and forget the queue and the last played item. */
    public void onLogout() {
        stopGlobalPlayer();
        playQueueManager.reset();
        mediaMetadata = null;
        playbackState = null;
    }

    /** The home screen is destroyed: the app is leaving, so playback stops and the service is released. */
    public void onAppDestroy() {
        stopGlobalPlayer();
        tokenListeners.clear();
        if (mediaBrowser != null && mediaBrowser.isConnected()) {
            mediaBrowser.disconnect();
        }
        sessionToken = null;
    }
}
