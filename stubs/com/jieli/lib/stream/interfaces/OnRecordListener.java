// Replacement of the Wi-Fi camera SDK's recording listener, called by AVIStreamer.
package com.jieli.lib.stream.interfaces;

public interface OnRecordListener {
    void onStart(String filePath);

    /** isContinue is true when the file was closed at the segment duration and a new one started. */
    void onCompletion(String filePath, boolean isSuccess, boolean isContinue);

    void onError(int code, String message);
}
