// Stand-in for an NTRIP caster, the correction service that the app's NtripClient connects to (not
// app code). It listens on loopback, answers "GET /<mount>" with 200 when the mount point and the
// Basic credentials match its arguments (404 or 401 otherwise), then streams the RTCM bytes of a
// file once a second, and prints each GGA line that the client sends up.
// Run: java stubs/NtripCaster.java <port> <mount point> <user> <password> <rtcm file>
package stubs;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NtripCaster implements Closeable {
    private final ServerSocket server;
    private final String mountPoint;
    private final String credentials;
    private final byte[] rtcm;
    /** The GGA lines received from clients, in order. */
    public final List<String> ggaLines = new CopyOnWriteArrayList<>();

    public NtripCaster(int port, String mountPoint, String user, String password, byte[] rtcm) throws IOException {
        this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.mountPoint = mountPoint;
        this.credentials = Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        this.rtcm = rtcm;
        Thread acceptor = new Thread(this::acceptClients, "caster-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    private void acceptClients() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                Thread handler = new Thread(() -> serve(client), "caster-client");
                handler.setDaemon(true);
                handler.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
            OutputStream out = client.getOutputStream();
            String request = in.readLine();
            String authorization = "";
            for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
                if (header.regionMatches(true, 0, "Authorization:", 0, 14)) authorization = header.substring(14).trim();
            }
            String status;
            // A real NTRIP caster answers an unknown or missing mount point with its source table,
            // not with 404 Not Found.
            if (request == null || !request.startsWith("GET /" + mountPoint + " ")) status = "404 Not Found";
            else if (!authorization.equals("Basic " + credentials)) status = "401 Unauthorized";
            else status = "200 OK";
            // The status line is always HTTP/1.1, while an NTRIP 1.0 caster answers a 1.0 client
            // with ICY 200 OK.
            out.write(("HTTP/1.1 " + status + "\r\n" + (status.startsWith("200") ? "Content-Type: gnss/data\r\n" : "") + "\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            if (!status.startsWith("200")) return;
            Thread streamer = new Thread(() -> stream(out), "caster-stream");
            streamer.setDaemon(true);
            streamer.start();
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                if (line.startsWith("$") && line.contains("GGA")) {
                    ggaLines.add(line);
                    System.out.println("GGA received: " + line);
                }
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private void stream(OutputStream out) {
        try {
            while (true) {
                Thread.sleep(1000);
                // The same file bytes go out every second, whatever position the GGA lines report,
                // whereas a real caster sends live corrections, and for network mount points ones
                // computed for the client's position.
                out.write(rtcm);
                out.flush();
            }
        } catch (IOException | InterruptedException e) {
            // the client went away
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 5) {
            System.err.println("usage: java stubs/NtripCaster.java <port> <mount point> <user> <password> <rtcm file>");
            System.exit(2);
        }
        NtripCaster caster = new NtripCaster(Integer.parseInt(args[0]), args[1], args[2], args[3], Files.readAllBytes(Path.of(args[4])));
        System.out.println("NTRIP caster stand-in on 127.0.0.1:" + caster.port() + "/" + args[1]);
        Thread.currentThread().join();
    }
}
