// Stand-in for the WebRTC fork's EglBaseInteracts: the EGL context handed to renderers.
package org.webrtc;

public interface EglBaseInteracts {

    interface Context {
    }

    Context getEglBaseContext();
}
