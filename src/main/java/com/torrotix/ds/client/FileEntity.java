package com.torrotix.ds.client;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.http.entity.AbstractHttpEntity;

/**
 * The request body that stages one file: the file's path as UTF-8, a '\n', then the file's
 * bytes. The file is read anew each time, so the entity is repeatable.
 */
public class FileEntity extends AbstractHttpEntity {
    private final byte[] header;
    private final File file;

    public FileEntity(String path, File file) {
        this.header = (path + "\n").getBytes(StandardCharsets.UTF_8);
        this.file = file;
        setContentType("application/octet-stream");
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

    @Override
    public long getContentLength() {
        return header.length + file.length();
    }

    @Override
    public InputStream getContent() throws IOException {
        return new SequenceInputStream(new ByteArrayInputStream(header), new FileInputStream(file));
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        out.write(header);
        Files.copy(file.toPath(), out);
    }

    @Override
    public boolean isStreaming() {
        return false;
    }
}
