/*
 * Adds the files under a local base directory to a component version through a three-step HTTP
 * exchange against the server's "/cli-internal/version" endpoints. It lists entries with includes,
 * excludes and the offset prefix, posts the whole listing as JSON to open a transaction, and
 * receives a transaction id. It then uploads each regular file in its own staging request and
 * finally commits. The steps must run in this order, because staging and commit both send the id
 * that only the first request returns. Every request goes through execute, which turns a non-2xx
 * status into an exception and always releases the connection.
 */
package com.torrotix.ds.client;

import com.torrotix.commons.fileutils.filelister.FileListerBuilder;
import com.torrotix.commons.util.IO;
import com.torrotix.vfs.common.ClientPathEntry;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.codehaus.jettison.json.JSONArray;

class AddVersionFilesCommand {
    private String baseUrl;
    private String component;
    private String version;
    private File base;
    /**
     * Prefix under which listed paths are reported to the server, normalized in the constructor.
     */
    private String offset;
    private String[] includes;
    private String[] excludes;
    private boolean saveExecuteBits;
    private boolean verbose;
    private HttpClient client;
    
    public AddVersionFilesCommand(String baseUrl, HttpClient client, String component, String version, File base, 
    String offset, String[] includes, String[] excludes, boolean saveExecuteBits, boolean verbose) {
        // Trailing slashes are trimmed here and again in getUrl, so appending
        // "/cli-internal/version" never produces a double slash.
        this.baseUrl = baseUrl.replaceAll("/+$", "");
        this.component = component;
        this.version = version;
        this.base = base;
        this.offset = offset;
        this.includes = includes;
        this.excludes = excludes;
        this.saveExecuteBits = saveExecuteBits;
        this.verbose = verbose;
        this.client = client;
        
        // Examples: "./lib" and ".\lib" become "lib", and "." becomes the empty string; any other
        // value, such as "../x", is kept unchanged.
        if (!StringUtils.isEmpty(this.offset)) {
            if (this.offset.startsWith("./") || this.offset.startsWith(".\\")) {
                this.offset = this.offset.substring(2);
            }
            else if (".".equals(this.offset)) {
                this.offset = this.offset.substring(1);
            }
        }
    }
    
    /**
     * A failure in any step propagates. If the listing or the begin request fails, nothing is
     * staged or committed.
     */
    public void execute() throws Exception {
        ClientPathEntry[] entries = getEntries();
        UUID txId = beginTransaction(entries);
        
        stageFiles(txId, entries);
        
        commitTransaction(txId);
    }
    
    private ClientPathEntry[] getEntries() throws Exception {
        // Execute bits are recorded only when saveExecuteBits is set. All directories are listed,
        // symlinks are excluded, and "SHA-256" is passed as the digest algorithm.
        FileListerBuilder.Permissions permissions = FileListerBuilder.Permissions.NONE;
        if (saveExecuteBits) {
            permissions = FileListerBuilder.Permissions.FILE_EXECUTE_ONLY;
        }
        return ClientPathEntry.createPathEntriesFromFileSystemWithPrefix(base, includes, excludes,
                offset, FileListerBuilder.Directories.INCLUDE_ALL, permissions,
                FileListerBuilder.Symlinks.EXCLUDE, "SHA-256");
    }
    
    private UUID beginTransaction(ClientPathEntry[] entries) throws Exception {
        // The whole listing, directories included, goes in one JSON array. The reply body is
        // parsed as the transaction id, so any other reply makes UUID.fromString throw.
        String url = getUrl("/addVersionFiles", "component", component, "version", version);
        HttpPost method = new HttpPost(url);
        
        JSONArray array = new JSONArray();
        for (ClientPathEntry entry : entries) {
            array.put(entry.toJSON());
        }
        
        StringEntity entity = new StringEntity(array.toString(), ContentType.create("application/json", "UTF-8"));
        method.setEntity(entity);
        
        return UUID.fromString(execute(method));
    }

    private void stageFiles(UUID txId, ClientPathEntry[] entries) throws Exception {
        for (ClientPathEntry entry : entries) {
            String path = entry.getPath();
            // Leading slashes or backslashes are stripped so the path resolves under base rather
            // than as an absolute path; the upload still sends the unstripped path.
            File file = new File(base, path.replaceAll("^[\\\\/]+", ""));
            
            // Directories, and paths that do not resolve to a regular file, are not uploaded; they
            // reach the server only through the listing.
            if (file.isFile()) {
                stageFile(txId, path, file);
            }
        }
    }
    
    private void stageFile(UUID txId, String path, File file) throws Exception {
        String url = getUrl("/stageVersionFile", "txId", txId);
        HttpPost method = new HttpPost(url);
        
        if (verbose) {
            System.out.println("Uploading file " + file.getPath());
        }
        
        FileEntity entity = new FileEntity(path, file);
        method.setEntity(entity);
        // Up to three attempts are made, each on a fresh HttpPost carrying the same entity. If all
        // three fail, the RuntimeException message joins the three exceptions' texts with
        // newlines.
        try {
            execute(method);
        }
        catch (Exception e) {
            // Retry
            method = new HttpPost(url);
            method.setEntity(entity);
            try {
                execute(method);
            }
            catch (Exception e1) {
                // Last try
                method = new HttpPost(url);
                method.setEntity(entity);
                try {
                    execute(method);
                }
                catch (Exception e2) {
                    throw new RuntimeException(String.format("%s\n%s\n%s", e, e1, e2));
                }
            }
        }
    }
    
    private void commitTransaction(UUID txId) throws Exception {
        String url = getUrl("/commitAddVersionFiles", "txId", txId);
        HttpPost method = new HttpPost(url);
        
        // Uses the same three-attempt pattern as stageFile, but the request has no body.
        try {
            execute(method);
        }
        catch (Exception e) {
            // Retry
            method = new HttpPost(url);
            
            try {
                execute(method);
            }
            catch (Exception e1) {
                // Last try
                method = new HttpPost(url);
                try {
                    execute(method);
                }
                catch (Exception e2) {
                    throw new RuntimeException(String.format("%s\n%s\n%s", e, e1, e2));
                }
            }
        }
    }
    
    private String getUrl(String path, Object... parameters) throws Exception {
        baseUrl = baseUrl.replaceAll("/+$", "");
        
		StringBuilder sb = new StringBuilder();
		sb.append(baseUrl);
		sb.append("/cli-internal/version");
		sb.append(path);
		if (parameters != null && parameters.length > 0) {
		    sb.append('?');
		    sb.append(URLEncoder.encode(parameters[0].toString(), "UTF-8"));
		    sb.append('=');
		    sb.append(URLEncoder.encode(parameters[1].toString(), "UTF-8"));
		    for (int i = 2; i < parameters.length; i += 2) {
		        sb.append('&');
		        sb.append(URLEncoder.encode(parameters[i].toString(), "UTF-8"));
		        sb.append('=');
		        sb.append(URLEncoder.encode(parameters[i + 1].toString(), "UTF-8"));
		    }
		}
		
		return sb.toString();
    }
    
    /**
     * Any status outside 200–299 becomes an exception carrying the code and the response text.
     * releaseConnection sits in finally, so the connection is freed even when reading or the
     * status check throws. Returns the body text, or null when there is none.
     */
    private String execute(HttpRequestBase method) throws Exception {
        HttpResponse response = client.execute(method);
        int code = response.getStatusLine().getStatusCode();
        
        String result;
        try {
            if (code < 200 || code >= 300) {
                String message = readResponse(response);
                throw new Exception("Request error: " + code + ": " + message);
            }
            
            result = readResponse(response);
        }
        finally {
            method.releaseConnection();
        }
        
        return result;
    }
    
    /**
     * Returns null when the response has no entity or no content stream; otherwise reads the whole
     * stream as UTF-8 and closes it, even if reading fails.
     */
    private String readResponse(HttpResponse response) throws IOException {
        String result = null;
        if (response.getEntity() != null) {
            InputStream in = response.getEntity().getContent();
            if (in != null) {
                try {
                    result = IO.readText(in, IO.utf8());
                }
                finally {
                    in.close();
                }
            }
        }
        
        return result;
    }

}
