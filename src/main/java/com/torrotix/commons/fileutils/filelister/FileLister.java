package com.torrotix.commons.fileutils.filelister;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Lists what is under a base folder, as paths relative to it with '/' separators. Built by
 * {@link FileListerBuilder}.
 */
public class FileLister {
    private final File base;
    private final List<Pattern> includes;
    private final List<Pattern> excludes;
    private final FileListerBuilder.Directories directories;
    private final FileListerBuilder.Symlinks symlinks;

    FileLister(File base, String[] includes, String[] excludes, FileListerBuilder.Directories directories,
            FileListerBuilder.Symlinks symlinks) {
        this.base = base;
        this.includes = toPatterns(includes);
        this.excludes = toPatterns(excludes);
        this.directories = directories;
        this.symlinks = symlinks;
    }

    public File getBase() {
        return base;
    }

    /**
     * Returns the listed paths in name order, each directory before what is under it.
     */
    public List<String> list() {
        List<String> result = new ArrayList<String>();
        list(base, "", result);
        return result;
    }

    private void list(File dir, String prefix, List<String> result) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        Arrays.sort(children);
        for (File child : children) {
            String path = prefix + child.getName();
            if ((symlinks == FileListerBuilder.Symlinks.EXCLUDE && Files.isSymbolicLink(child.toPath()))
                    || matches(excludes, path)) {
                continue;
            }
            if (child.isDirectory()) {
                if (directories == FileListerBuilder.Directories.INCLUDE_ALL) {
                    result.add(path);
                }
                list(child, path + "/", result);
            }
            else if (includes.isEmpty() || matches(includes, path)) {
                result.add(path);
            }
        }
    }

    private static boolean matches(List<Pattern> patterns, String path) {
        for (Pattern pattern : patterns) {
            if (pattern.matcher(path).matches()) {
                return true;
            }
        }
        return false;
    }

    private static List<Pattern> toPatterns(String[] globs) {
        List<Pattern> result = new ArrayList<Pattern>();
        if (globs != null) {
            for (String glob : globs) {
                result.add(toPattern(glob.trim()));
            }
        }
        return result;
    }

    /**
     * "**&#47;" matches any number of folders, a trailing "/**" the folder and all under it, "*"
     * any part of one name and "?" one character of it.
     */
    private static Pattern toPattern(String glob) {
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < glob.length(); i++) {
            char c = glob.charAt(i);
            if (glob.startsWith("**/", i)) {
                regex.append("(.*/)?");
                i += 2;
            }
            else if (glob.startsWith("/**", i) && i + 3 == glob.length()) {
                regex.append("(/.*)?");
                i += 2;
            }
            else if (glob.startsWith("**", i)) {
                regex.append(".*");
                i++;
            }
            else if (c == '*') {
                regex.append("[^/]*");
            }
            else if (c == '?') {
                regex.append("[^/]");
            }
            else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString());
    }
}
