// Stand-in for JSR 184 (javax.microedition.m3g), which the phone host lacks: only what part 001 calls.
package javax.microedition.m3g;

import java.io.IOException;

/** Reads no .m3g files: the host has no 3D renderer to show them. */
public class Loader {
    public static Object3D[] load(String name) throws IOException {
        throw new IOException("no M3G loader in this host: " + name);
    }
}
