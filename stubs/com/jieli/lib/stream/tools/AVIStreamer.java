// Replacement of the Wi-Fi camera SDK's AVIStreamer (the SDK is not served by any registry): it
// writes the live stream into an AVI file in the folder given by setFilePath, an MJPG video
// stream ('00dc' chunks) and a PCM audio stream ('01wb' chunks) with an 'idx1' index, and names
// each file itself. With a duration set, a file is closed once it holds that many seconds of
// video, and a new one starts. Error codes: 1 = the file could not be made, 2 = a write failed.
package com.jieli.lib.stream.tools;

import com.jieli.lib.stream.interfaces.OnRecordListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class AVIStreamer {
    private static final int HEADER_SIZE = 324;
    private static final int MOVI = 320;
    private static int sequence;

    private OnRecordListener listener;
    private String folder;
    private int duration;
    private int sampleRate, bits, channels;
    private int frameRate, width, height;

    private RandomAccessFile out;
    private File file;
    private ByteArrayOutputStream index;
    private int videoFrames;
    private long audioBytes;

    public void setOnRecordListener(OnRecordListener listener) {
        this.listener = listener;
    }

    public void setFilePath(String folder) {
        this.folder = folder;
    }

    /** Seconds of video in one file; 0 keeps one file until stopRecording. */
    public void setDuration(int seconds) {
        duration = seconds;
    }

    public void configureAudio(int sampleRate, int bits, int channels) {
        this.sampleRate = sampleRate;
        this.bits = bits;
        this.channels = channels;
    }

    public void configureVideo(int frameRate, int width, int height) {
        this.frameRate = frameRate;
        this.width = width;
        this.height = height;
    }

    public synchronized void startRecording() {
        file = new File(folder, "REC_" + System.currentTimeMillis() + "_" + (++sequence) + ".avi");
        index = new ByteArrayOutputStream();
        videoFrames = 0;
        audioBytes = 0;
        try {
            out = new RandomAccessFile(file, "rw");
            out.setLength(0);
            out.write(header());
        } catch (IOException e) {
            out = null;
            listener.onError(1, e.getMessage());
            return;
        }
        listener.onStart(file.getAbsolutePath());
    }

    /** type 2 = a JPEG frame, 1 = PCM audio; ignored while not recording. */
    public synchronized void addData(int type, byte[] data, int length) {
        if (out == null) {
            return;
        }
        try {
            ByteBuffer chunk = le(8 + length + (length & 1));
            chunk.put((type == 2 ? "00dc" : "01wb").getBytes(StandardCharsets.US_ASCII)).putInt(length).put(data, 0, length);
            ByteBuffer entry = le(16).put(chunk.array(), 0, 4).putInt(0x10).putInt((int) (out.length() - MOVI)).putInt(length);
            out.write(chunk.array());
            index.write(entry.array());
        } catch (IOException e) {
            close();
            listener.onError(2, e.getMessage());
            return;
        }
        if (type == 2) {
            videoFrames++;
            if (duration > 0 && videoFrames >= duration * frameRate) {
                finish(true);
                startRecording();
            }
        } else {
            audioBytes += length;
        }
    }

    public synchronized void stopRecording() {
        if (out != null) {
            finish(false);
        }
    }

    private void finish(boolean isContinue) {
        boolean ok = true;
        try {
            out.write(le(8).put("idx1".getBytes(StandardCharsets.US_ASCII)).putInt(index.size()).array());
            out.write(index.toByteArray());
            out.seek(0);
            out.write(header());
        } catch (IOException e) {
            ok = false;
        }
        close();
        listener.onCompletion(file.getAbsolutePath(), ok, isContinue);
    }

    private void close() {
        try {
            out.close();
        } catch (IOException e) {
            // nothing more to write
        }
        out = null;
    }

    /** RIFF, hdrl (avih, one strl per stream) and the movi list head, sized from what is written. */
    private byte[] header() throws IOException {
        long length = Math.max(out.length(), HEADER_SIZE);
        long moviEnd = out.length() > HEADER_SIZE ? length - 8 - index.size() : HEADER_SIZE;
        int blockAlign = channels * bits / 8;
        ByteBuffer b = le(HEADER_SIZE);
        fourcc(b, "RIFF").putInt((int) (length - 8));
        fourcc(b, "AVI ");
        fourcc(b, "LIST").putInt(292);
        fourcc(b, "hdrl");
        fourcc(b, "avih").putInt(56).putInt(1000000 / frameRate).putInt(0).putInt(0).putInt(0x10)
                .putInt(videoFrames).putInt(0).putInt(2).putInt(0).putInt(width).putInt(height)
                .putInt(0).putInt(0).putInt(0).putInt(0);
        fourcc(b, "LIST").putInt(116);
        fourcc(b, "strl");
        fourcc(b, "strh").putInt(56);
        fourcc(b, "vids");
        fourcc(b, "MJPG").putInt(0).putInt(0).putInt(0)
                .putInt(1).putInt(frameRate).putInt(0).putInt(videoFrames).putInt(0).putInt(-1).putInt(0)
                .putShort((short) 0).putShort((short) 0).putShort((short) width).putShort((short) height);
        fourcc(b, "strf").putInt(40).putInt(40).putInt(width).putInt(height).putShort((short) 1).putShort((short) 24);
        fourcc(b, "MJPG").putInt(width * height * 3).putInt(0).putInt(0).putInt(0).putInt(0);
        fourcc(b, "LIST").putInt(92);
        fourcc(b, "strl");
        fourcc(b, "strh").putInt(56);
        fourcc(b, "auds").putInt(0).putInt(0).putInt(0).putInt(0)
                .putInt(blockAlign).putInt(sampleRate * blockAlign).putInt(0).putInt((int) (audioBytes / blockAlign))
                .putInt(0).putInt(-1).putInt(blockAlign).putLong(0);
        fourcc(b, "strf").putInt(16).putShort((short) 1).putShort((short) channels).putInt(sampleRate)
                .putInt(sampleRate * blockAlign).putShort((short) blockAlign).putShort((short) bits);
        fourcc(b, "LIST").putInt((int) (moviEnd - MOVI));
        fourcc(b, "movi");
        return b.array();
    }

    private static ByteBuffer fourcc(ByteBuffer b, String code) {
        return b.put(code.getBytes(StandardCharsets.US_ASCII));
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }
}
