// Stand-in for the game-engine plugin that hosts XplodeNativeListener's native methods
// (stubs/native/xplode_host.c, built into libxplodehost.so).
package nativehost;

/**
 * Loads the native host library and reads back the calls XplodeNativeListener made into it, one
 * line "name(args)" per call, e.g. "promotionNativeEvent(_default, 3)".
 */
public final class NativeHost {

    private NativeHost() {
    }

    public static void load(String path) {
        System.load(path);
    }

    public static native String calls();
}
