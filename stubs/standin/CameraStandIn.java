// Stand-in for the Wi-Fi camera (a device, not rebuilt here). It listens for the command link on
// 127.0.0.1 and answers each line as CommandHub expects: "H" with "H", a command "C cmd id
// params..." with the state line "cmd params...", a status request "R id state" with "id state".
// While a client is connected it sends it, on UDP port 2224 at the client's address, ten times a
// second a 320x240 JPEG frame it draws (with a visible frame counter) and 100 ms of an 8 kHz
// 16-bit 440 Hz tone. Run alone: java standin.CameraStandIn [port] (default 2223).
package standin;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.imageio.ImageIO;

public class CameraStandIn {
    public static final int STREAM_PORT = 2224;

    private final ServerSocket server;
    private final List<Socket> clients = new CopyOnWriteArrayList<>();

    public CameraStandIn(int port) throws IOException {
        server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void start() {
        thread(() -> {
            try {
                while (true) {
                    Socket client = server.accept();
                    clients.add(client);
                    thread(() -> answer(client));
                    thread(() -> stream(client));
                }
            } catch (IOException e) {
                // closed
            }
        });
    }

    /** Goes away: the command links and the stream end. */
    public void close() throws IOException {
        server.close();
        for (Socket client : clients) {
            client.close();
        }
    }

    private void answer(Socket client) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = client.getOutputStream();
            for (String line; (line = in.readLine()) != null; ) {
                List<String> answer = new ArrayList<>(Arrays.asList(line.split("\t", -1)));
                if (answer.get(0).equals("C")) {
                    answer.remove(2);
                }
                if (!answer.get(0).equals("H")) {
                    answer.remove(0);
                }
                out.write((String.join("\t", answer) + "\n").getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException | IndexOutOfBoundsException e) {
            // the link ended or sent a line of no known form
        }
        clients.remove(client);
        try {
            client.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private void stream(Socket client) {
        try (DatagramSocket udp = new DatagramSocket()) {
            for (int n = 1; !client.isClosed(); n++) {
                send(udp, client, 2, frame(n));
                send(udp, client, 1, TONE);
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // the client is gone
        }
    }

    private static void send(DatagramSocket udp, Socket client, int type, byte[] payload) throws IOException {
        byte[] data = new byte[payload.length + 1];
        data[0] = (byte) type;
        System.arraycopy(payload, 0, data, 1, payload.length);
        udp.send(new DatagramPacket(data, data.length, client.getInetAddress(), STREAM_PORT));
    }

    static byte[] frame(int n) throws IOException {
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x1E3A5F));
        g.fillRect(0, 0, 320, 240);
        g.setColor(Color.ORANGE);
        g.fillRect((n * 8) % 320, 200, 40, 24);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 32));
        g.drawString("frame " + n, 20, 120);
        g.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        return jpeg.toByteArray();
    }

    private static final byte[] TONE = tone();

    private static byte[] tone() {
        byte[] pcm = new byte[1600];
        for (int i = 0; i < 800; i++) {
            short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000));
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        return pcm;
    }

    private static void thread(Runnable r) {
        Thread t = new Thread(r, "CameraStandIn");
        t.setDaemon(true);
        t.start();
    }

    public static void main(String[] args) throws Exception {
        CameraStandIn camera = new CameraStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 2223);
        camera.start();
        System.out.println("camera stand-in on 127.0.0.1:" + camera.getPort());
        Thread.currentThread().join();
    }
}
