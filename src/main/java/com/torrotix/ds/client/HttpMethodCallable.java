/*
 * Runs one HTTP request through an HttpClient, writes the reply either to a file named by a
 * Content-Disposition attachment filename or to the given output stream, and returns the final
 * status code. A 302 reply makes the same request object be re-run at its Location URI,
 * recursively. Output depends on status and content type: error bodies go to the error stream as
 * UTF-8 text, octet streams are copied raw, XML is parsed and serialised again without blank text
 * nodes, and other bodies are tried as a JSON object, then a JSON array, then printed as received.
 * File creation, stream copying, XML handling and content type lookup go through the nested
 * FileFactory and Util objects, which the package-private constructor lets callers replace.
 */
package com.torrotix.ds.client;

import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.Paths;
import com.torrotix.commons.util.UnsafePathException;
import com.torrotix.commons.xml.DOMUtils;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.concurrent.Callable;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.util.EntityUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Callable that executes an HTTP request.
 */
public class HttpMethodCallable implements Callable<Integer> {

    private final HttpClient client;
    private final HttpRequestBase method;
    /**
     * Receives successful bodies when no attachment filename is given, the success message for an
     * empty body, and the "File written to" notice.
     */
    private final PrintStream out;
    /**
     * Receives the text of non-2xx bodies and the failure message when a non-2xx reply has no
     * body.
     */
    private final PrintStream err;
    private final FileFactory ff;
    private final Util util;

    static class Util {
        Document loadDocument(String xml) throws ParserConfigurationException, SAXException, IOException {
            return DOMUtils.loadDocument(xml);
        }

        String documentToString(Document doc) {
            // Blank text nodes left over from the source layout are removed before the document is
            // serialised.
            stripWhitespace(doc);
            return DOMUtils.documentToString(doc, true);
        }

        /**
         * Walks the subtree depth-first without recursion and removes every blank text node below
         * root; root itself is never checked. For example, in <a> newline-space <b/> newline </a>,
         * both whitespace nodes under a are removed, leaving <a><b/></a>.
         */
        private void stripWhitespace(Node root) {
            Node node = root.getFirstChild();
            while (node != null) {
                if ((node.getNodeType() == Node.TEXT_NODE) &&
                    StringUtils.isBlank(node.getNodeValue())) {
                    // The successor is found before the removal, because a detached node has no
                    // parent or siblings left to walk from.
                    Node next = nextInDocumentOrder(node, root);
                    node.getParentNode().removeChild(node);
                    node = next;
                }
                else {
                    if (node.getFirstChild() != null) {
                        node = node.getFirstChild();
                    }
                    else {
                        node = nextInDocumentOrder(node, root);
                    }
                }
            }
        }

        /**
         * Returns the next sibling of node, or else of its nearest ancestor that has one, and
         * stops at root so the walk never leaves the subtree; null ends the traversal.
         */
        private Node nextInDocumentOrder(Node node, Node root) {
            while (node != null && node != root) {
                Node next = node.getNextSibling();
                if (next != null) {
                    return next;
                }
                node = node.getParentNode();
            }
            return null;
        }

        public ContentType getContentType(HttpEntity entity) {
            return ContentType.get(entity);
        }
    }

    static class FileFactory {
        FileOutputStream createFOS(String path) throws FileNotFoundException {
            return new FileOutputStream(path);
        }

        PrintStream createPrintStream(OutputStream os) {
            return new PrintStream(os);
        }

        void copy(InputStream is, OutputStream os) throws IOException {
            IO.copy(is, os);
        }
    }

    /**
     * Builds an instance with the default FileFactory and Util.
     */
    public static HttpMethodCallable create(HttpClient client, HttpRequestBase method,
                PrintStream defaultOut, PrintStream err) {
        return new HttpMethodCallable(client, method, defaultOut, err);
    }

    private HttpMethodCallable(HttpClient client, HttpRequestBase method, PrintStream defaultOut,
            PrintStream err) {
        this(client, method, defaultOut, err, new FileFactory(), new Util());
    }

    /**
     * Every argument is required; a null throws NullPointerException here rather than later in
     * call().
     */
    HttpMethodCallable(HttpClient client, HttpRequestBase method, PrintStream defaultOut,
                PrintStream err, FileFactory ff, Util util) {
        this.client = Objects.requireNonNull(client);
        this.method = Objects.requireNonNull(method);
        this.out = Objects.requireNonNull(defaultOut);
        this.err = Objects.requireNonNull(err);
        this.ff = Objects.requireNonNull(ff);
        this.util = Objects.requireNonNull(util);
    }

    @Override
    public Integer call() throws Exception {
        return executeMethod();
    }

    private int executeMethod() throws Exception {
        int responseCode;

        HttpResponse response = client.execute(method);
        responseCode = response.getStatusLine().getStatusCode();

        // On a 302 the reply is consumed, which frees its connection, and the same request object
        // is pointed at the Location URI and executed again. The status returned is that of the
        // final, non-302 response.
        if (responseCode == HttpStatus.SC_MOVED_TEMPORARILY) {
            EntityUtils.consume(response.getEntity());
            Header locationHeader = response.getFirstHeader("Location");
            method.setURI(URI.create(locationHeader.getValue()));
            responseCode = executeMethod();
        }
        else {
            HttpEntity entity = response.getEntity();

            // Non-null only when the reply names an attachment filename; otherwise the body goes
            // to the default stream.
            String destination = getFileOutputLocation(response);
            if (destination != null) {
                OutputStream os = null;
                PrintStream fps = null;
                // Both the file stream and the print stream that wraps it are closed in finally,
                // even if writeOutput throws, and the notice below is printed only after a
                // successful write.
                try {
                    os = ff.createFOS(destination);
                    fps = ff.createPrintStream(os);
                    writeOutput(fps, err, responseCode, entity);
                }
                finally {
                    IO.close(os);
                    IO.close(fps);
                }
                out.println("File written to: " + destination);
            }
            else {
                writeOutput(out, err, responseCode, entity);
            }
        }

        return responseCode;
    }

    /**
     * Takes the first Content-Disposition element named "attachment" and returns its filename
     * parameter after Paths.forceRelativePath. It returns null when there is no such header, no
     * attachment element, or no filename parameter. For example, "attachment; filename=report.csv"
     * passes report.csv to forceRelativePath.
     */
    private String getFileOutputLocation(HttpResponse response) throws UnsafePathException {
        String result = null;
        Header contentDisp = response.getFirstHeader("Content-Disposition");
        if (contentDisp != null) {
            HeaderElement attachmentHeaderElem = null;
            for (HeaderElement header : contentDisp.getElements()) {
                if (header.getName().equals("attachment")) {
                    attachmentHeaderElem = header;
                    break;
                }
            }
            if (attachmentHeaderElem != null) {
                NameValuePair filename = attachmentHeaderElem.getParameterByName("filename");
                if (filename != null) {
                    result = Paths.forceRelativePath(filename.getValue());
                    // A path that fails the check stops the whole call with UnsafePathException
                    // before any file is opened.
                    if (!Paths.isPathSafe(result)) {
                        throw new UnsafePathException("Unsafe path in content-disposition: "
                            + result);
                    }
                    return result;
                }
            }
        }

        return result;
    }

    private void writeOutput(
            PrintStream out, PrintStream err, int responseCode, HttpEntity entity)
    throws IOException {
        // Only 2xx codes count as good; 302 never arrives here because executeMethod follows it
        // first.
        boolean goodResponseCode = isGoodResponseCode(responseCode);

        InputStream content;
        // When there is no entity or no content stream, only a one-line success or failure message
        // is printed.
        if (entity != null && ((content = entity.getContent()) != null)) {

            // Error response should be text
            if (!goodResponseCode) {
                err.println(IO.readText(content, "UTF-8"));
            }
            else {
                ContentType ct = util.getContentType(entity);

                // Octet-stream bodies are copied byte for byte, with no charset decoding or
                // formatting.
                if (isOctetStream(ct)) {
                    ff.copy(content, out);
                }
                else {
                    Charset cs;
                    // The charset declared in the Content-Type header is kept when present; a
                    // missing header or parameter falls through to UTF-8.
                    if (ct != null && (cs = ct.getCharset()) != null) {
                        // Use the provided response content type
                    }
                    else {
                        // Fall back to UTF-8
                        cs = StandardCharsets.UTF_8;
                    }

                    String responseString = IO.readText(content, cs);

                    // Only the MIME type application/xml counts, compared without case; text/xml
                    // and other types take the JSON path below.
                    if (isXML(ct)) {
                        // If parsing fails, responseString still holds the raw text, which is
                        // printed with its trailing whitespace trimmed.
                        try {
                            Document doc = util.loadDocument(responseString);
                            responseString = util.documentToString(doc);
                        }
                        catch (Exception e) {
                            // suppress error and print the response as received
                        }

                        // remove extraneous trailing whitespace
                        out.println(responseString.replaceAll("\\s+$", ""));
                    }
                    else {
                        // default to json
                        try {
                            // A JSON object is tried first and then an array; toString(2) prints
                            // with an indent of two spaces per level.
                            JSONObject responseJsonObject = new JSONObject(responseString);
                            out.println(responseJsonObject.toString(2));
                        }
                        catch (JSONException e) {
                            try {
                                JSONArray responseJsonArray = new JSONArray(responseString);
                                out.println(responseJsonArray.toString(2));
                            }
                            catch (JSONException e2) {
                                // probably not json. print as is
                                out.print(responseString);
                            }
                        }

                        // Ends the output line in all three cases, including raw text written with
                        // print.
                        out.println();
                    }
                }
            }
        }
        else {
            if (goodResponseCode) {
                out.println("Operation succeeded.");
            }
            else {
                err.println("Operation failed: " + responseCode);
            }
        }
    }

    /**
     * Check if the given ContentType is an XML type.
     * @param ct the ContentType to check
     * @return true if ct is xml content type, false otherwise (or if ct is null).
     */
    private boolean isXML(ContentType ct) {
        if (ct == null) {
            return false;
        }
        return ct.getMimeType().equalsIgnoreCase(ContentType.APPLICATION_XML.getMimeType());
    }

    /**
     * For example, 200 and 299 are good, while 199 and 300 are not.
     */
    private boolean isGoodResponseCode(int responseCode) {
        return responseCode >= HttpStatus.SC_OK &&
            responseCode < HttpStatus.SC_MULTIPLE_CHOICES;
    }

    /**
     * A null content type is treated as not octet-stream, so such bodies are decoded as text,
     * defaulting to UTF-8.
     */
    private boolean isOctetStream(ContentType ct) {
        if (ct == null) {
            return false;
        }
        return ct.getMimeType()
                .equalsIgnoreCase(ContentType.APPLICATION_OCTET_STREAM.getMimeType());
    }
}
