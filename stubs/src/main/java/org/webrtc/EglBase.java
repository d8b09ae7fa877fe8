// Stand-in for WebRTC's EglBase: the shared EGL base of the engine's renderers. It only carries a context object
// that lives until release(); no EGL surface is created.
package org.webrtc;

public class EglBase implements EglBaseInteracts {
    private Context context = new Context() {
    };

    @Override
    public Context getEglBaseContext() {
        return context;
    }

    public void release() {
        context = null;
    }
}
