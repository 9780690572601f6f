// Stand-in for the Frozen Mountain IceLink/WebSync SDK, which can't be had here.
package fm.icelink.openh264;

import fm.icelink.Future;
import fm.icelink.Promise;

/**
 * OpenH264 is a native library the real SDK downloads from Cisco; the stand-in has no native
 * build, so it reports no support and the download fails.
 */
public class Utility {

    public static boolean isSupported() {
        return false;
    }

    public static Future<Object> downloadOpenH264(String path) {
        return Promise.rejectNow(new Exception("OpenH264 is not available for this platform"));
    }

    public static String getLoadLibraryName() {
        return "libopenh264.so";
    }
}
