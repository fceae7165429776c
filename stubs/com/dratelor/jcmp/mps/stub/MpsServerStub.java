/*
 * Stand-in for the message push server, which can't be had here. Not the real server: a small
 * working replacement, written from what MpsClient sends and expects, for the tests and for
 * trying the client by hand. It reads and writes the frames itself, without the project's codec.
 *
 * - HTTP: POST /v1/api/device/message/getServer with {appId, imei} answers this stand-in's TLS
 *   address for its own appId, and code 1033 for any other.
 * - TLS (client certificate required): AUTH_UP -> AUTH_DOWN with a new token when appKey and
 *   appSecret match, an empty token otherwise; HEAT_UP -> HEAT_DOWN; MSG_UP is printed.
 * - Each line typed on standard input is pushed as a MSG_DOWN to every authenticated connection.
 *
 * Arguments: bindAddress httpPort tlsPort appId appKey appSecret storePath storePassword keyPassword
 * (port 0 takes a free port).
 */
package com.dratelor.jcmp.mps.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dratelor.jcmp.mps.remoting.constants.MsgType;
import com.dratelor.jcmp.mps.remoting.constants.ProtocolVersion;
import com.dratelor.jcmp.mps.remoting.util.SslContextFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

public class MpsServerStub {

    /** One frame as it came over the wire. */
    public static class Frame {
        public final int sid;
        public final byte type;
        public final String body;

        Frame(int sid, byte type, String body) {
            this.sid = sid;
            this.type = type;
            this.body = body;
        }
    }

    private final String bindAddress;
    private final String appId;
    private final String appKey;
    private final String appSecret;
    private final HttpServer http;
    private final SSLServerSocket tls;
    private final List<Connection> connections = new CopyOnWriteArrayList<>();
    private final BlockingQueue<Frame> received = new LinkedBlockingQueue<>();
    private final AtomicInteger pushSid = new AtomicInteger(1000);
    private volatile String lastToken;

    public MpsServerStub(String bindAddress, int httpPort, int tlsPort, String appId, String appKey,
            String appSecret, String storePath, String storePassword, String keyPassword) throws Exception {
        this.bindAddress = bindAddress;
        this.appId = appId;
        this.appKey = appKey;
        this.appSecret = appSecret;
        // One store holds the key pair: it is the server's key and the client certificate it trusts.
        tls = (SSLServerSocket) SslContextFactory.getClientContext(storePath, storePath, storePassword, keyPassword)
                .getServerSocketFactory().createServerSocket(tlsPort, 50, InetAddress.getByName(bindAddress));
        tls.setNeedClientAuth(true);
        http = HttpServer.create(new InetSocketAddress(bindAddress, httpPort), 0);
        http.createContext("/v1/api/device/message/getServer", this::lookUp);
        http.start();
        Thread acceptor = new Thread(this::acceptLoop, "stub-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 9) {
            System.err.println("arguments: bindAddress httpPort tlsPort appId appKey appSecret storePath storePassword keyPassword");
            System.exit(2);
        }
        MpsServerStub stub = new MpsServerStub(args[0], Integer.parseInt(args[1]), Integer.parseInt(args[2]),
                args[3], args[4], args[5], args[6], args[7], args[8]);
        System.out.println("stand-in: lookup at http://" + args[0] + ":" + stub.httpPort() + ", TLS on port "
                + stub.tlsPort() + "; type a line to push it");
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = stdin.readLine()) != null; ) {
            if (!line.isEmpty()) {
                stub.push(line);
            }
        }
        Thread.currentThread().join();
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int tlsPort() {
        return tls.getLocalPort();
    }

    /** The token issued last, or null before any. */
    public String lastToken() {
        return lastToken;
    }

    /** Sends body as a MSG_DOWN with a new sid to every authenticated connection; returns the sid. */
    public int push(String body) throws IOException {
        int sid = pushSid.incrementAndGet();
        int count = 0;
        for (Connection connection : connections) {
            if (connection.authenticated) {
                connection.send(sid, MsgType.MSG_DOWN.getVal(), body);
                count++;
            }
        }
        System.out.println("MSG_DOWN sid " + sid + " pushed to " + count + " connection(s)");
        return sid;
    }

    /** Waits for the next received frame of this type, passing over frames of other types; null on timeout. */
    public Frame await(byte type, long timeoutSeconds) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(timeoutSeconds);
        for (Frame frame; (frame = received.poll(end - System.nanoTime(), TimeUnit.NANOSECONDS)) != null; ) {
            if (frame.type == type) {
                return frame;
            }
        }
        return null;
    }

    /** Closes the open connections; the stand-in keeps listening. */
    public void closeConnections() {
        for (Connection connection : connections) {
            connection.close();
        }
    }

    public void stop() throws IOException {
        http.stop(0);
        tls.close();
        closeConnections();
    }

    private void lookUp(HttpExchange exchange) throws IOException {
        JSONObject request = JSON.parseObject(exchange.getRequestBody(), JSONObject.class);
        JSONObject reply = new JSONObject();
        if (request != null && appId.equals(request.getString("appId"))) {
            JSONObject data = new JSONObject();
            data.put("ip", bindAddress);
            data.put("port", tlsPort());
            reply.put("code", 0);
            reply.put("msg", "success");
            reply.put("data", data);
        } else {
            reply.put("code", 1033);
            reply.put("msg", "unknown appId " + (request == null ? null : request.getString("appId")));
        }
        byte[] bytes = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void acceptLoop() {
        while (!tls.isClosed()) {
            try {
                Connection connection = new Connection((SSLSocket) tls.accept());
                Thread reader = new Thread(() -> serve(connection), "stub-connection");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                if (!tls.isClosed()) {
                    System.out.println("accept failed: " + e);
                }
            }
        }
    }

    private void serve(Connection connection) {
        connections.add(connection);
        try {
            // A plain TCP connect that closes (the client's reachability check) ends here.
            connection.socket.startHandshake();
            DataInputStream in = new DataInputStream(new BufferedInputStream(connection.socket.getInputStream()));
            while (true) {
                in.readByte();
                int sid = in.readInt();
                byte type = in.readByte();
                byte[] body = new byte[in.readInt()];
                in.readFully(body);
                Frame frame = new Frame(sid, type, new String(body, StandardCharsets.UTF_8));
                handle(connection, frame);
                received.add(frame);
            }
        } catch (IOException e) {
            if (connection.authenticated) {
                System.out.println("connection " + connection.socket.getRemoteSocketAddress() + " closed");
            }
        } finally {
            connections.remove(connection);
            connection.close();
        }
    }

    private void handle(Connection connection, Frame frame) throws IOException {
        JSONObject body = JSON.parseObject(frame.body);
        if (frame.type == MsgType.AUTH_UP.getVal()) {
            boolean valid = appKey.equals(body.getString("appKey")) && appSecret.equals(body.getString("appSecret"));
            String token = valid ? UUID.randomUUID().toString() : "";
            System.out.println("AUTH_UP sid " + frame.sid + " imei " + body.getString("imei")
                    + (valid ? ", token " + token : ", wrong appKey or appSecret"));
            if (valid) {
                lastToken = token;
                connection.authenticated = true;
            }
            connection.send(frame.sid, MsgType.AUTH_DOWN.getVal(), JSON.toJSONString(Collections.singletonMap("token", token)));
        } else if (frame.type == MsgType.HEAT_UP.getVal()) {
            System.out.println("HEAT_UP sid " + frame.sid + " body " + frame.body);
            connection.send(frame.sid, MsgType.HEAT_DOWN.getVal(), "{}");
        } else if (frame.type == MsgType.MSG_UP.getVal()) {
            System.out.println("MSG_UP sid " + frame.sid + " status " + body.getString("status")
                    + (body.containsKey("MSG") ? " MSG " + body.getString("MSG") : ""));
        } else {
            System.out.println("frame of type " + frame.type + ": " + frame.body);
        }
    }

    private static class Connection {
        final SSLSocket socket;
        final DataOutputStream out;
        volatile boolean authenticated;

        Connection(SSLSocket socket) throws IOException {
            this.socket = socket;
            this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        }

        synchronized void send(int sid, byte type, String body) throws IOException {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            out.writeByte(ProtocolVersion.V2.getVal());
            out.writeInt(sid);
            out.writeByte(type);
            out.writeInt(bytes.length);
            out.write(bytes);
            out.flush();
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }
}
