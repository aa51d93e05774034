// Stand-in for libv2ray's CoreController, the native Xray-core library (no registry serves it).
// startLoop reads the Xray JSON config and serves its socks inbound as a plain SOCKS5 proxy
// (CONNECT, no auth). Traffic goes straight to the target, as Xray's freedom outbound would, or
// is refused when the config's catch-all rule leads to a blackhole outbound. It speaks no VLESS.
// The system property libv2ray.hosts ("name=host:port,...") sends a named target to another
// address, so that a probe URL can be answered by a server on this machine.
package libv2ray;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import org.json.JSONArray;
import org.json.JSONObject;

public final class CoreController {
    private final CoreCallbackHandler handler;
    private ServerSocket server;
    private Thread accept;

    CoreController(CoreCallbackHandler handler) {
        this.handler = handler;
    }

    public void startLoop(String configJson, int tunFd) throws Exception {
        JSONObject config = new JSONObject(configJson);
        JSONObject in = config.getJSONArray("inbounds").getJSONObject(0);
        boolean blackhole = "blackhole".equals(catchAllProtocol(config));
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName(in.optString("listen", "127.0.0.1")), in.getInt("port")));
        ServerSocket s = server;
        accept = new Thread(() -> {
            while (!s.isClosed()) {
                try {
                    Socket c = s.accept();
                    new Thread(() -> serve(c, blackhole)).start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "libv2ray-stub");
        accept.setDaemon(true);
        accept.start();
        handler.startup();
        handler.onEmitStatus(0, "socks on " + in.getInt("port") + (blackhole ? " (blackhole)" : ""));
    }

    public void stopLoop() throws Exception {
        if (server != null) server.close();
        // A blocked accept holds the listening socket until it returns; once it has, the port is free.
        if (accept != null) accept.join();
        server = null;
        accept = null;
        handler.shutdown();
    }

    private static String catchAllProtocol(JSONObject config) throws Exception {
        JSONArray rules = config.optJSONObject("routing").optJSONArray("rules");
        String tag = rules.getJSONObject(rules.length() - 1).optString("outboundTag");
        JSONArray outs = config.getJSONArray("outbounds");
        for (int i = 0; i < outs.length(); i++) {
            if (tag.equals(outs.getJSONObject(i).optString("tag"))) return outs.getJSONObject(i).optString("protocol");
        }
        return "";
    }

    private static void serve(Socket client, boolean blackhole) {
        try (Socket c = client) {
            DataInputStream in = new DataInputStream(c.getInputStream());
            OutputStream out = c.getOutputStream();
            in.readUnsignedByte();
            in.skipBytes(in.readUnsignedByte());
            out.write(new byte[] {5, 0});
            in.readUnsignedByte();
            int cmd = in.readUnsignedByte();
            in.readUnsignedByte();
            String host;
            int type = in.readUnsignedByte();
            if (type == 3) {
                byte[] name = new byte[in.readUnsignedByte()];
                in.readFully(name);
                host = new String(name, "US-ASCII");
            } else {
                byte[] addr = new byte[type == 4 ? 16 : 4];
                in.readFully(addr);
                host = InetAddress.getByAddress(addr).getHostAddress();
            }
            int port = in.readUnsignedShort();
            if (blackhole || cmd != 1) {
                out.write(new byte[] {5, 2, 0, 1, 0, 0, 0, 0, 0, 0});
                return;
            }
            InetSocketAddress target = resolve(host, port);
            try (Socket remote = new Socket()) {
                remote.connect(target, 8000);
                out.write(new byte[] {5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
                Thread up = new Thread(() -> pipe(c, remote));
                up.start();
                pipe(remote, c);
                up.join();
            } catch (IOException e) {
                out.write(new byte[] {5, 5, 0, 1, 0, 0, 0, 0, 0, 0});
            }
        } catch (Exception ignored) {
        }
    }

    private static InetSocketAddress resolve(String host, int port) {
        for (String entry : System.getProperty("libv2ray.hosts", "").split(",")) {
            String[] kv = entry.split("=");
            if (kv.length == 2 && kv[0].equals(host)) {
                int colon = kv[1].lastIndexOf(':');
                return new InetSocketAddress(kv[1].substring(0, colon), Integer.parseInt(kv[1].substring(colon + 1)));
            }
        }
        return new InetSocketAddress(host, port);
    }

    private static void pipe(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            to.shutdownOutput();
        } catch (IOException ignored) {
        }
    }
}
