// Stand-in for the Frozen Mountain IceLink/WebSync SDK, which can't be had here.
package fm.icelink;

import java.io.File;

public class PathUtility {
    public static String combinePaths(String path1, String path2) {
        return new File(path1, path2).getPath();
    }
}
