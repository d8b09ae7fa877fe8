// Stand-in for the maker's DvcClientDump: a dump of the Dolby Voice client state, held in a buffer until released.
package com.calvofen.android.media.client;

import java.nio.ByteBuffer;

public class DvcClientDump {
    private ByteBuffer buffer;

    public DvcClientDump(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    public synchronized ByteBuffer buffer() {
        return buffer;
    }

    public synchronized void release() {
        buffer = null;
    }
}
