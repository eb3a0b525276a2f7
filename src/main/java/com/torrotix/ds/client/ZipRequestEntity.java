package com.torrotix.ds.client;

import com.torrotix.commons.fileutils.filelister.FileLister;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.http.entity.AbstractHttpEntity;

/**
 * A request body that zips the files of a {@link FileLister}, each named by its path under the
 * lister's base; directories are entries ending in '/'. The zip is written anew each time, so the
 * entity is repeatable.
 */
public class ZipRequestEntity extends AbstractHttpEntity {
    private final FileLister lister;

    public ZipRequestEntity(FileLister lister) {
        this.lister = lister;
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

    /**
     * Unknown until the zip is written, so the body goes chunked.
     */
    @Override
    public long getContentLength() {
        return -1;
    }

    @Override
    public InputStream getContent() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        writeTo(bytes);
        return new ByteArrayInputStream(bytes.toByteArray());
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        ZipOutputStream zip = new ZipOutputStream(out);
        for (String path : lister.list()) {
            File file = new File(lister.getBase(), path);
            if (file.isDirectory()) {
                zip.putNextEntry(new ZipEntry(path + "/"));
            }
            else {
                zip.putNextEntry(new ZipEntry(path));
                Files.copy(file.toPath(), zip);
            }
            zip.closeEntry();
        }
        zip.finish();
    }

    @Override
    public boolean isStreaming() {
        return false;
    }
}
