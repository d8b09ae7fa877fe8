// Stand-in for WebRTC's VideoSink (the renderer side of a video track). No frames flow in the stand-in engine,
// so a sink is only the object a video track is attached to.
package org.webrtc;

public interface VideoSink {
}
