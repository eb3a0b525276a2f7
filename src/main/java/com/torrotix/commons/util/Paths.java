package com.torrotix.commons.util;

/**
 * Checks and shapes paths that come from outside, such as a file name sent by a server.
 */
public class Paths {

    /**
     * Makes path relative with '/' separators: backslashes become slashes, and a drive letter and
     * leading slashes are dropped. For example "C:\dir\a.txt" becomes "dir/a.txt".
     */
    public static String forceRelativePath(String path) {
        return path.replace('\\', '/').replaceFirst("^[A-Za-z]:", "").replaceFirst("^/+", "");
    }

    /**
     * False when a segment of path is "..", so the path could climb out of its folder.
     */
    public static boolean isPathSafe(String path) {
        for (String segment : path.split("[\\\\/]")) {
            if ("..".equals(segment)) {
                return false;
            }
        }
        return true;
    }
}
