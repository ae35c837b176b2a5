// Stand-in for the Aliyun VOD player SDK's player (not served by any registry). It plays the source through the
// platform MediaPlayer: it takes a source, reports Idle (loading) -> Prepared -> Started/Paused -> Completed or
// Stopped as the engine and the app drive it, and reads positions from the engine. It never invents content.
package com.aliyun.vodplayer.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.view.SurfaceHolder;

import java.util.HashMap;
import java.util.Map;

public class AliyunVodPlayer implements IAliyunVodPlayer {
    private final Context context;
    private MediaPlayer mediaPlayer;
    private PlayerState state = PlayerState.Idle;
    private AliyunMediaInfo mediaInfo;
    private String referer;
    private SurfaceHolder display;
    private float speed = 1f;
    private int bufferedPercent;
    private OnPreparedListener onPreparedListener;
    private OnCompletionListener onCompletionListener;
    private OnErrorListener onErrorListener;
    private OnSeekCompleteListener onSeekCompleteListener;

    public AliyunVodPlayer(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    @Override
    public void prepareAsync(AliyunLocalSource source) {
        reset();
        mediaInfo = new AliyunMediaInfo(source.getSource(), source.getTitle());
        MediaPlayer mp = new MediaPlayer();
        mediaPlayer = mp;
        mp.setOnPreparedListener(p -> {
            if (p != mediaPlayer) return;
            state = PlayerState.Prepared;
            if (onPreparedListener != null) onPreparedListener.onPrepared();
        });
        mp.setOnCompletionListener(p -> {
            if (p != mediaPlayer) return;
            state = PlayerState.Completed;
            if (onCompletionListener != null) onCompletionListener.onCompletion();
        });
        mp.setOnErrorListener((p, what, extra) -> {
            if (p != mediaPlayer) return true;
            fail(what, "MediaPlayer error " + what + "/" + extra);
            return true;
        });
        mp.setOnSeekCompleteListener(p -> {
            if (p == mediaPlayer && onSeekCompleteListener != null) onSeekCompleteListener.onSeekComplete();
        });
        mp.setOnBufferingUpdateListener((p, percent) -> bufferedPercent = percent);
        try {
            Map<String, String> headers = new HashMap<>();
            if (referer != null && !referer.isEmpty()) headers.put("Referer", referer);
            mp.setDataSource(context, Uri.parse(source.getSource() == null ? "" : source.getSource()), headers);
            if (display != null) mp.setDisplay(display);
            mp.prepareAsync();
        } catch (Exception e) {
            fail(-1, String.valueOf(e.getMessage()));
        }
    }

    private void fail(int code, String message) {
        state = PlayerState.Error;
        if (onErrorListener != null) onErrorListener.onError(code, message);
    }

    private boolean loaded() {
        return mediaPlayer != null && (state == PlayerState.Prepared || state == PlayerState.Started
                || state == PlayerState.Paused || state == PlayerState.Completed);
    }

    @Override
    public void setReferer(String referer) {
        this.referer = referer;
    }

    @Override
    public void setDisplay(SurfaceHolder holder) {
        display = holder;
        if (mediaPlayer != null && state != PlayerState.Error) mediaPlayer.setDisplay(holder);
    }

    @Override
    public void start() {
        if (!loaded() || state == PlayerState.Started) return;
        mediaPlayer.start();
        state = PlayerState.Started;
        applySpeed();
    }

    @Override
    public void pause() {
        if (state != PlayerState.Started) return;
        mediaPlayer.pause();
        state = PlayerState.Paused;
    }

    @Override
    public void resume() {
        if (state == PlayerState.Paused) start();
    }

    @Override
    public void stop() {
        if (!loaded()) return;
        mediaPlayer.stop();
        state = PlayerState.Stopped;
    }

    @Override
    public void reset() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        state = PlayerState.Idle;
        mediaInfo = null;
        bufferedPercent = 0;
    }

    @Override
    public void release() {
        reset();
    }

    @Override
    public void seekTo(int positionMs) {
        if (loaded()) mediaPlayer.seekTo(positionMs);
    }

    @Override
    public long getCurrentPosition() {
        return loaded() ? mediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public long getDuration() {
        return loaded() ? Math.max(0, mediaPlayer.getDuration()) : 0;
    }

    @Override
    public long getBufferingPosition() {
        return getDuration() * bufferedPercent / 100;
    }

    @Override
    public PlayerState getPlayerState() {
        return state;
    }

    @Override
    public AliyunMediaInfo getMediaInfo() {
        return mediaInfo;
    }

    /** The speed is applied while playing; setting it on a paused MediaPlayer would start it. */
    @Override
    public void setPlaySpeed(float speed) {
        this.speed = speed;
        if (state == PlayerState.Started) applySpeed();
    }

    private void applySpeed() {
        if (Build.VERSION.SDK_INT >= 23 && mediaPlayer != null) {
            try {
                mediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(speed));
            } catch (RuntimeException ignored) {
                // the engine refuses this speed: playback goes on at the previous one
            }
        }
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        onSeekCompleteListener = listener;
    }
}
