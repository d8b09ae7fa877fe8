// Stand-in for the maker's video track: an id and the sinks (renderers) attached to it. No frames are delivered.
package com.calvofen.android.media.stream;

import org.webrtc.VideoSink;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack {
    private final String id;
    private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();

    public VideoTrack(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public void addSink(VideoSink sink) {
        if (!sinks.contains(sink)) sinks.add(sink);
    }

    public boolean removeSink(VideoSink sink) {
        return sinks.remove(sink);
    }

    @Override
    public String toString() {
        return "VideoTrack{" + id + "}";
    }
}
