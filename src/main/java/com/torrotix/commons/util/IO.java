package com.torrotix.commons.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Stream helpers.
 */
public class IO {

    public static Charset utf8() {
        return StandardCharsets.UTF_8;
    }

    /**
     * Reads the whole stream as UTF-8 text. The stream is not closed.
     */
    public static String readText(InputStream in) throws IOException {
        return readText(in, utf8());
    }

    public static String readText(InputStream in, String charsetName) throws IOException {
        return readText(in, Charset.forName(charsetName));
    }

    public static String readText(InputStream in, Charset charset) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        copy(in, bytes);
        return new String(bytes.toByteArray(), charset);
    }

    /**
     * Copies every remaining byte of in to out. Neither stream is closed.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        in.transferTo(out);
    }

    /**
     * Closes c, passing over null.
     */
    public static void close(Closeable c) throws IOException {
        if (c != null) {
            c.close();
        }
    }
}
