// Stand-in for hev.htproxy.TProxyService, the native tun2socks bridge (hev-socks5-tunnel), which
// no registry serves. It checks that the YAML config exists and that a TUN descriptor was given,
// and keeps a running flag; it moves no packets.
package hev.htproxy;

import java.io.File;

public final class TProxyService {
    private static volatile boolean running;

    private TProxyService() {
    }

    public static boolean TProxyStartService(String configPath, int tunFd) {
        running = new File(configPath).isFile() && tunFd >= 0;
        return running;
    }

    public static void TProxyStopService() {
        running = false;
    }
}
