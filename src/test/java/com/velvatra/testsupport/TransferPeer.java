package com.velvatra.testsupport;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A scripted Wi-Fi transfer peer for tests. It speaks the app's protocol (WifiFileTrans, TCPClient,
 * TCPServer: UDP 34001, TCP 8003, fields split by 0x07) from a loopback address of its own, such as
 * 127.0.0.2, to the app on 127.0.0.1. It refuses any address that is not loopback.
 * Create it while the app's discovery socket is bound: it shares UDP 34001 through SO_REUSEADDR,
 * which the app sets on its socket after binding, and so receives what the app sends to its address.
 */
public class TransferPeer {
    private static final int UDP_PORT = 34001;
    private static final int TCP_PORT = 8003;
    private static final String SEP = "\u0007";

    private final InetAddress ip;
    private final InetAddress appIp;
    private final String name;
    private final DatagramSocket udp;
    private final BlockingQueue<String> inbox = new LinkedBlockingQueue<String>();
    private final CountDownLatch streamDone = new CountDownLatch(1);
    private final Map<String, byte[]> received = new LinkedHashMap<String, byte[]>();
    private ServerSocket tcp;

    public TransferPeer(String ip, String appIp, String name) throws IOException {
        this.ip = loopback(ip);
        this.appIp = loopback(appIp);
        this.name = name;
        udp = new DatagramSocket(null);
        udp.setReuseAddress(true);
        udp.bind(new InetSocketAddress(this.ip, UDP_PORT));
        daemon(new Runnable() {
            public void run() {
                byte[] buf = new byte[512];
                while (!udp.isClosed()) {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    try {
                        udp.receive(p);
                        inbox.add(new String(p.getData(), 0, p.getLength()));
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        });
    }

    private static InetAddress loopback(String ip) throws IOException {
        InetAddress a = InetAddress.getByName(ip);
        if (!a.isLoopbackAddress()) {
            throw new IllegalArgumentException("not a loopback address: " + ip);
        }
        return a;
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "TransferPeer");
        t.setDaemon(true);
        t.start();
    }

    private void send(String... fields) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < fields.length; i++) {
            sb.append(i == 0 ? "" : SEP).append(fields[i]);
        }
        byte[] b = sb.toString().getBytes();
        udp.send(new DatagramPacket(b, b.length, appIp, UDP_PORT));
    }

    /** FIND: the app lists this peer; a version other than 2 gives its version warning. */
    public void announce(int version) throws IOException {
        send("FIND", ip.getHostAddress(), name, "Android", String.valueOf(version));
    }

    /** SEND: offers files under one name, as the app's sender does; returns the offer's mask. */
    public int offer(String firstName) throws IOException {
        int mask = (int) (System.nanoTime() & 0xffff) + (9 << 16);
        send("SEND", String.valueOf(mask), ip.getHostAddress(), name, firstName, "N");
        return mask;
    }

    /** ACKRCV: accepts the app's offer, so the app connects to this peer and streams it. */
    public void accept(int mask) throws IOException {
        send("ACKRCV", ip.getHostAddress(), String.valueOf(mask));
    }

    /** CANCEL: declines an offer, or cancels a running transfer. */
    public void cancel(int mask) throws IOException {
        send("CANCEL", ip.getHostAddress(), String.valueOf(mask));
    }

    /** Waits for the app's answer to an offer: "ACKRCV" (accepted), "CANCEL" (declined), or null. */
    public String awaitAnswer(int mask, long millis) throws InterruptedException {
        String m = await(millis, "ACKRCV", "CANCEL", mask);
        return m == null ? null : m.substring(0, m.indexOf(SEP));
    }

    /** Waits for an offer (SEND) from the app; returns its mask, or -1. */
    public int awaitOffer(long millis) throws InterruptedException {
        String m = await(millis, "SEND", null, -1);
        return m == null ? -1 : Integer.parseInt(m.split(SEP)[1]);
    }

    private String await(long millis, String type, String other, int mask) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        long left;
        while ((left = end - System.currentTimeMillis()) > 0) {
            String m = inbox.poll(left, TimeUnit.MILLISECONDS);
            if (m == null) {
                break;
            }
            String t = m.split(SEP)[0];
            if ((t.equals(type) || t.equals(other)) && (mask < 0 || m.endsWith(SEP + mask))) {
                return m;
            }
        }
        return null;
    }

    /**
     * Streams files to the app's TCP server as TCPClient does: name (a relative path) to content.
     * The last withheldBytes bytes are not sent, and the connection is closed, to make a short stream.
     */
    public void sendFiles(int mask, Map<String, byte[]> files, int withheldBytes) throws IOException {
        long total = 0;
        StringBuilder info = new StringBuilder();
        int subid = 0;
        for (Map.Entry<String, byte[]> e : files.entrySet()) {
            total += e.getValue().length;
            info.append(subid++).append(SEP).append(e.getKey()).append(SEP)
                    .append(e.getValue().length).append(SEP).append(2).append(SEP);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(1000);
        out.writeInt(mask);
        out.writeLong(total);
        out.writeInt(0);
        byte[] b = info.toString().getBytes();
        out.writeInt(b.length);
        out.write(b);
        subid = 0;
        for (Map.Entry<String, byte[]> e : files.entrySet()) {
            b = e.getKey().getBytes();
            out.writeInt(subid++);
            out.writeInt(b.length);
            out.write(b);
            out.writeLong(e.getValue().length);
            out.write(e.getValue());
        }
        Socket s = new Socket();
        try {
            s.bind(new InetSocketAddress(ip, 0));
            s.connect(new InetSocketAddress(appIp, TCP_PORT), 5000);
            s.getOutputStream().write(bytes.toByteArray(), 0, bytes.size() - withheldBytes);
            s.getOutputStream().flush();
        } finally {
            s.close();
        }
    }

    /**
     * Listens on this peer's TCP 8003 for one stream from the app. Call it before the app starts its
     * own TCP server (it does so on its first incoming offer), since that one binds every address.
     */
    public void listen() throws IOException {
        tcp = new ServerSocket();
        tcp.bind(new InetSocketAddress(ip, TCP_PORT));
        daemon(new Runnable() {
            public void run() {
                try {
                    Socket s = tcp.accept();
                    try {
                        s.setSoTimeout(30000);
                        readStream(new DataInputStream(s.getInputStream()));
                    } finally {
                        s.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void readStream(DataInputStream in) throws IOException {
        if (in.readInt() != 1000) {
            return;
        }
        in.readInt();
        long left = in.readLong();
        in.readFully(new byte[in.readInt()]);
        in.readFully(new byte[in.readInt()]);
        while (left > 0) {
            in.readInt();
            byte[] n = new byte[in.readInt()];
            in.readFully(n);
            byte[] data = new byte[(int) in.readLong()];
            in.readFully(data);
            left -= data.length;
            synchronized (received) {
                received.put(new String(n), data);
            }
        }
        streamDone.countDown();
    }

    /** Waits for the stream started by listen(): relative name to content, or null on timeout. */
    public Map<String, byte[]> awaitReceived(long millis) throws InterruptedException {
        if (!streamDone.await(millis, TimeUnit.MILLISECONDS)) {
            return null;
        }
        synchronized (received) {
            return new LinkedHashMap<String, byte[]>(received);
        }
    }

    public void close() throws IOException {
        udp.close();
        if (tcp != null) {
            tcp.close();
        }
    }
}
