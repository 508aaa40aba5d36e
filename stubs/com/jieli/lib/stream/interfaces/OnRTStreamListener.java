// Replacement of the Wi-Fi camera SDK's live stream listener, called by AVPlayer's receive thread.
package com.jieli.lib.stream.interfaces;

public interface OnRTStreamListener {
    /** One JPEG frame; type is the stream type (2 = video), code is 0. */
    void onVideo(byte[] videoData, int type, int code);

    /** One chunk of 8 kHz 16-bit mono PCM. */
    void onAudio(byte[] audioData);

    void onPhoto(byte[] photoData);
}
