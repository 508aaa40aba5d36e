// Replacement of the Wi-Fi camera SDK's AVPlayerException: AVPlayer was used without a socket.
package com.jieli.lib.stream.tools;

public class AVPlayerException extends Exception {
    public AVPlayerException(String message) {
        super(message);
    }
}
