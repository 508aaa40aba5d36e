// Replacement of the Wi-Fi camera SDK's AVPlayer (the SDK is not served by any registry). As in
// the SDK, whose receiver is one per process, every AVPlayer is a handle to one UDP receiver:
// createSocket replaces the socket of an earlier player. Each datagram from the camera is one
// type byte (2 = a JPEG video frame, 1 = PCM audio) followed by the payload.
package com.jieli.lib.stream.tools;

import com.jieli.lib.stream.interfaces.OnRTStreamListener;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

public class AVPlayer {
    private static DatagramSocket sSocket;
    private static Thread sReceiver;
    private static volatile OnRTStreamListener sListener;
    private static volatile boolean sClearCache;

    public void setOnRTStreamListener(OnRTStreamListener listener) {
        sListener = listener;
    }

    /** Binds the receiver to port on host (all addresses when host is empty); false if it can't. */
    public boolean createSocket(int port, int timeout, String host, int type) {
        synchronized (AVPlayer.class) {
            if (sSocket != null) {
                sSocket.close();
            }
            if (sReceiver != null) {
                // the port is free once the thread blocked in receive has left it
                try {
                    sReceiver.join();
                } catch (InterruptedException e) {
                    return false;
                }
                sReceiver = null;
            }
            try {
                sSocket = new DatagramSocket(host.isEmpty()
                        ? new InetSocketAddress(port) : new InetSocketAddress(host, port));
                return true;
            } catch (IOException e) {
                sSocket = null;
                return false;
            }
        }
    }

    public void startListening() throws AVPlayerException {
        final DatagramSocket socket = sSocket;
        if (socket == null) {
            throw new AVPlayerException("no socket");
        }
        Thread thread = new Thread(() -> {
            DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
            try {
                while (true) {
                    socket.receive(packet);
                    if (sClearCache) {
                        drain(socket, packet);
                        continue;
                    }
                    OnRTStreamListener listener = sListener;
                    if (listener == null || packet.getLength() < 1) {
                        continue;
                    }
                    byte[] data = Arrays.copyOfRange(packet.getData(), 1, packet.getLength());
                    if (packet.getData()[0] == 2) {
                        listener.onVideo(data, 2, 0);
                    } else if (packet.getData()[0] == 1) {
                        listener.onAudio(data);
                    }
                }
            } catch (IOException e) {
                // the socket was closed or replaced
            }
        }, "AVPlayer");
        thread.setDaemon(true);
        synchronized (AVPlayer.class) {
            sReceiver = thread;
        }
        thread.start();
    }

    /** Drops the datagrams that wait in the socket, so playback goes on with fresh ones. */
    public void clearCache() throws AVPlayerException {
        if (sSocket == null) {
            throw new AVPlayerException("no socket");
        }
        sClearCache = true;
    }

    private static void drain(DatagramSocket socket, DatagramPacket packet) throws IOException {
        sClearCache = false;
        socket.setSoTimeout(1);
        try {
            while (true) {
                socket.receive(packet);
            }
        } catch (SocketTimeoutException e) {
            socket.setSoTimeout(0);
        }
    }
}
