package com.torrotix.commons.fileutils.filelister;

import java.io.File;

/**
 * Builds a {@link FileLister} for a base folder. With no include pattern every file is listed.
 */
public class FileListerBuilder {

    /** Which directories are listed: INCLUDE_ALL lists every directory that is not excluded. */
    public enum Directories { INCLUDE_ALL }

    /** Which permissions are recorded for a file: none, or only its execute bit. */
    public enum Permissions { NONE, FILE_EXECUTE_ONLY }

    /** What happens to symbolic links: EXCLUDE leaves them out. */
    public enum Symlinks { EXCLUDE }

    private final File base;
    private String[] includes;
    private String[] excludes;
    private Directories directories = Directories.INCLUDE_ALL;
    private Symlinks symlinks = Symlinks.EXCLUDE;

    public FileListerBuilder(File base) {
        this.base = base;
    }

    /**
     * Glob patterns matched against a file's path under base, such as "**&#47;*.jar". Null or
     * empty: every file.
     */
    public FileListerBuilder setIncludes(String[] includes) {
        this.includes = includes;
        return this;
    }

    /**
     * Glob patterns for files and directories to leave out. An excluded directory is left out with
     * all that is under it.
     */
    public FileListerBuilder setExcludes(String[] excludes) {
        this.excludes = excludes;
        return this;
    }

    public FileListerBuilder setDirectories(Directories directories) {
        this.directories = directories;
        return this;
    }

    public FileListerBuilder setSymlinks(Symlinks symlinks) {
        this.symlinks = symlinks;
        return this;
    }

    public FileLister build() {
        return new FileLister(base, includes, excludes, directories, symlinks);
    }
}
