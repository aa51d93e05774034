// Stand-in for libv2ray's entry class, the native Xray-core library (no registry serves it).
package libv2ray;

public final class Libv2ray {
    private Libv2ray() {
    }

    public static CoreController newCoreController(CoreCallbackHandler handler) {
        return new CoreController(handler);
    }
}
