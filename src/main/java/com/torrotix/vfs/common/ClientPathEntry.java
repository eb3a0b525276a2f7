package com.torrotix.vfs.common;

import com.torrotix.commons.fileutils.filelister.FileListerBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * A file or directory as a client describes it to the server: its path, and for a file its size,
 * digest and, where recorded, execute bit.
 */
public class ClientPathEntry {
    private final String path;
    private final boolean directory;
    private long size;
    private String hashAlgorithm;
    private String hash;
    private Boolean executable;

    private ClientPathEntry(String path, boolean directory) {
        this.path = path;
        this.directory = directory;
    }

    /**
     * Lists what is under base/prefix (all of base for an empty prefix). Each entry's path is
     * relative to base, so it begins with the prefix. Files are hashed with hashAlgorithm.
     */
    public static ClientPathEntry[] createPathEntriesFromFileSystemWithPrefix(File base, String[] includes,
            String[] excludes, String prefix, FileListerBuilder.Directories directories,
            FileListerBuilder.Permissions permissions, FileListerBuilder.Symlinks symlinks, String hashAlgorithm)
            throws IOException, NoSuchAlgorithmException {
        boolean noPrefix = prefix == null || prefix.isEmpty();
        File dir = noPrefix ? base : new File(base, prefix);
        List<String> paths = new FileListerBuilder(dir).setIncludes(includes).setExcludes(excludes)
                .setDirectories(directories).setSymlinks(symlinks).build().list();

        List<ClientPathEntry> result = new ArrayList<ClientPathEntry>();
        for (String relative : paths) {
            File file = new File(dir, relative);
            ClientPathEntry entry = new ClientPathEntry(noPrefix ? relative : prefix + "/" + relative,
                    file.isDirectory());
            if (!entry.directory) {
                entry.size = file.length();
                entry.hashAlgorithm = hashAlgorithm;
                entry.hash = digest(file, hashAlgorithm);
                if (permissions == FileListerBuilder.Permissions.FILE_EXECUTE_ONLY) {
                    entry.executable = file.canExecute();
                }
            }
            result.add(entry);
        }
        return result.toArray(new ClientPathEntry[result.size()]);
    }

    private static String digest(File file, String algorithm) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance(algorithm);
        try (InputStream in = new DigestInputStream(new FileInputStream(file), digest)) {
            in.transferTo(OutputStream.nullOutputStream());
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    public String getPath() {
        return path;
    }

    /**
     * Directories carry path and type alone; files add size, hashAlgorithm and hash, and
     * executable when it was recorded.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("path", path);
        json.put("type", directory ? "directory" : "file");
        if (!directory) {
            json.put("size", size);
            json.put("hashAlgorithm", hashAlgorithm);
            json.put("hash", hash);
            if (executable != null) {
                json.put("executable", executable.booleanValue());
            }
        }
        return json;
    }
}
