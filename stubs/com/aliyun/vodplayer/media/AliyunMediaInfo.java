// Stand-in for the Aliyun VOD player SDK's media info (not served by any registry): what the player knows about the
// loaded source. For a local source the video id is the source address itself.
package com.aliyun.vodplayer.media;

public class AliyunMediaInfo {
    private final String videoId;
    private final String title;

    AliyunMediaInfo(String videoId, String title) {
        this.videoId = videoId;
        this.title = title;
    }

    public String getVideoId() {
        return videoId;
    }

    public String getTitle() {
        return title;
    }
}
