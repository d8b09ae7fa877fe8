// Stand-in for the maker's media stream types: a participant's camera (and microphone) stream or its screen share.
package com.calvofen.android.media.stream;

public enum MediaStreamType {
    Camera,
    ScreenShare
}
