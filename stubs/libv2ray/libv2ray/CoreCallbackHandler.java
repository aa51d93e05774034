// Stand-in for the callback interface of libv2ray, the native Xray-core library (no registry serves it).
package libv2ray;

public interface CoreCallbackHandler {
    long startup();

    long shutdown();

    long onEmitStatus(long code, String message);
}
