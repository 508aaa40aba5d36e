// Replacement of the Wi-Fi camera SDK's CommandHub (the SDK is not served by any registry): the
// command link to the camera, one line of tab-separated fields each way over TCP. The camera is
// at the system properties camera.host (default 127.0.0.1) and camera.port (default 2223).
// Lines sent: "H" (heartbeat), "C cmd id params..." (sendCommand), "R id state" (requestStatus).
// Lines received: "H", or a state "cmd params..." handed on as a StateInfo.
// Error codes: 1 = the camera could not be reached, 2 = the link was lost or fell silent.
package com.jieli.lib.stream.tools;

import com.jieli.lib.stream.beans.StateInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class CommandHub {
    public interface OnDeviceListener {
        void onConnected();

        void onError(int code);

        void onReceive(StateInfo stateInfo);
    }

    private static CommandHub instance;

    private OnDeviceListener listener;
    private volatile Socket socket;
    private volatile long lastReceived;
    private int heartbeatTimeout = 12;
    private Thread heartbeat;

    public static synchronized CommandHub getInstance() {
        if (instance == null) {
            instance = new CommandHub();
        }
        return instance;
    }

    public void setOnDeviceListener(OnDeviceListener listener) {
        this.listener = listener;
    }

    /** Connects on a thread of its own; onConnected then a line reader, or onError(1). */
    public synchronized void createClient() {
        final Socket s = new Socket();
        socket = s;
        lastReceived = System.currentTimeMillis();
        new Thread(() -> {
            try {
                s.connect(new InetSocketAddress(System.getProperty("camera.host", "127.0.0.1"),
                        Integer.getInteger("camera.port", 2223)), 5000);
            } catch (IOException e) {
                lost(s, 1);
                return;
            }
            listener.onConnected();
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                for (String line; (line = in.readLine()) != null; ) {
                    lastReceived = System.currentTimeMillis();
                    String[] fields = line.split("\t", -1);
                    if (!fields[0].equals("H")) {
                        listener.onReceive(new StateInfo(fields[0], Arrays.copyOfRange(fields, 1, fields.length)));
                    }
                }
            } catch (IOException e) {
                // reported below
            }
            lost(s, 2);
        }, "CommandHub").start();
    }

    /** Sends a heartbeat every period ms; silence of heartbeatTimeout periods loses the link. */
    public synchronized void setHeartbeat(final int period) {
        final Socket s = socket;
        if (heartbeat != null) {
            heartbeat.interrupt();
        }
        heartbeat = new Thread(() -> {
            try {
                while (!s.isClosed()) {
                    Thread.sleep(period);
                    if (s.isConnected() && !send(s, "H")
                            || System.currentTimeMillis() - lastReceived > (long) period * heartbeatTimeout) {
                        lost(s, 2);
                    }
                }
            } catch (InterruptedException e) {
                // replaced by a new heartbeat
            }
        }, "CommandHub heartbeat");
        heartbeat.setDaemon(true);
        heartbeat.start();
    }

    public void setHeartbeatTimeout(int periods) {
        heartbeatTimeout = periods;
    }

    public void sendCommand(String cmdNumber, String id, String[] params) {
        send(socket, "C\t" + cmdNumber + "\t" + id + (params.length > 0 ? "\t" + String.join("\t", params) : ""));
    }

    public void requestStatus(String id, String state) {
        send(socket, "R\t" + id + "\t" + state);
    }

    /** Closes the link without reporting an error. */
    public synchronized void closeClient() {
        Socket s = socket;
        socket = null;
        if (s != null) {
            close(s);
        }
    }

    /** Writes one line; false when there is no link or the write fails. */
    private boolean send(Socket s, String line) {
        if (s == null) {
            return false;
        }
        try {
            OutputStream out = s.getOutputStream();
            synchronized (s) {
                out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Reports code once for the link s, unless closeClient already ended it. */
    private void lost(Socket s, int code) {
        boolean report;
        synchronized (this) {
            report = socket == s;
            if (report) {
                socket = null;
            }
            close(s);
        }
        if (report) {
            listener.onError(code);
        }
    }

    private static void close(Socket s) {
        try {
            s.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
