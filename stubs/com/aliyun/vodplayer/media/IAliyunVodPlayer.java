// Stand-in for the Aliyun VOD player SDK's player interface (not served by any registry): the states and the
// commands the app drives, with listeners for the player's own events.
package com.aliyun.vodplayer.media;

import android.view.SurfaceHolder;

public interface IAliyunVodPlayer {
    enum PlayerState { Idle, Prepared, Started, Paused, Stopped, Completed, Error }

    interface OnPreparedListener { void onPrepared(); }

    interface OnCompletionListener { void onCompletion(); }

    interface OnErrorListener { void onError(int code, String message); }

    interface OnSeekCompleteListener { void onSeekComplete(); }

    void prepareAsync(AliyunLocalSource source);

    void setReferer(String referer);

    void setDisplay(SurfaceHolder holder);

    void start();

    void pause();

    void resume();

    void stop();

    void reset();

    void release();

    void seekTo(int positionMs);

    long getCurrentPosition();

    long getDuration();

    long getBufferingPosition();

    PlayerState getPlayerState();

    AliyunMediaInfo getMediaInfo();

    void setPlaySpeed(float speed);

    void setOnPreparedListener(OnPreparedListener listener);

    void setOnCompletionListener(OnCompletionListener listener);

    void setOnErrorListener(OnErrorListener listener);

    void setOnSeekCompleteListener(OnSeekCompleteListener listener);
}
