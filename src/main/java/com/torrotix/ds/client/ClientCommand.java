/*
 * Describes one configured CLI command bound to an HTTP endpoint and runs it. A command has a
 * name, aliases, HTTP method, content type, a URL template with {name} or {name:type}
 * placeholders, and options added through addOption. Running it builds the base URL from the
 * web-url option plus "/cli" and fills placeholders and query parameters from the parsed option
 * values. The request body comes from a file lister or an input stream. Authentication uses either
 * a username and password with preemptive authentication or an "Authorization-Token" header. The
 * request is handed to HttpMethodCallable, and the resulting status code is returned.
 */
package com.torrotix.ds.client;

import com.torrotix.commons.fileutils.filelister.FileLister;
import com.torrotix.commons.httpcomponentsutil.HttpClientBuilder;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.StringUtil;

import java.io.InputStream;
import java.io.PrintStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class ClientCommand {
    
    private final ClientConfiguration config;
    private final String name;
    private final String[] aliases;
    private final String description;
    private final String httpMethod;
    private final String contentType;
    /**
     * Path template relative to the "/cli" base. Each placeholder name must match an option added
     * with addOption, or getURL throws.
     */
    private final String url;
    /**
     * Kept in insertion order, which also fixes the order of query parameters in getURL.
     */
    private final List<ClientCommandOption> options = new ArrayList<ClientCommandOption>();
    private final JSONObject template;
    
    public ClientCommand(ClientConfiguration config, String name, String[] aliases, String description,
            String httpMethod, String contentType, String url, JSONObject template) {
        this.config = config;
        this.name = name;
        this.aliases = aliases;
        this.description = description;
        this.httpMethod = httpMethod;
        this.contentType = contentType;
        this.url = url;
        this.template = template;
    }
    
    public ClientConfiguration getConfig() {
        return config;
    }

    public String getName() {
        return name;
    }

    public String[] getAliases() {
        return aliases;
    }

    public String getDescription() {
        return description;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public String getContentType() {
        return contentType;
    }

    public String getURL() {
        return url;
    }
    
    public JSONObject getTemplate() {
        return template;
    }
    
    public void addOption(ClientCommandOption argument) {
        options.add(argument);
    }
    
    /**
     * Returns the first option whose name matches, or null. The name must not be null, because
     * equals is called on it.
     */
    public ClientCommandOption getOptionByName(String name) {
        ClientCommandOption result = null;
        for (ClientCommandOption option : options) {
            if (name.equals(option.getName())) {
                result = option;
                break;
            }
        }
        
        return result;
    }
    
    public ClientCommandOption[] getOptions() {
        // Returns a new array on each call, so changing it does not alter the command's options.
        return options.toArray(new ClientCommandOption[options.size()]);
    }

    public int execute(ParsedCommandLine parsedCommandLine, PrintStream out, PrintStream err,
            FileLister lister) throws Exception {
        HttpEntity entity = null;
        
        // Listed files are sent as a ZipRequestEntity body; with no lister the request has no
        // body.
        if (lister != null) {
            entity = new ZipRequestEntity(lister);
        }
        
        return execute(parsedCommandLine, out, err, entity);
    }

    public int execute(ParsedCommandLine parsedCommandLine, PrintStream out, PrintStream err,
            InputStream input) throws Exception {
        HttpEntity entity = null;
        
        if (input != null) {
            // Length -1 marks the stream length as unknown. BufferedHttpEntity reads the stream
            // fully into memory, so the body has a known length and can be resent.
            entity = new BufferedHttpEntity(new InputStreamEntity(input, -1));
        }
            
        return execute(parsedCommandLine, out, err, entity);
    }
    
    private int execute(ParsedCommandLine parsedCommandLine, PrintStream out, PrintStream err,
            HttpEntity requestEntity) throws Exception {

        String baseURL = parsedCommandLine.getOptionValue(getConfig().getWebUrlOption());
        baseURL += baseURL.endsWith("/") ? "cli" : "/cli";

        String url = getURL(baseURL, parsedCommandLine);

        HttpClientBuilder builder = new HttpClientBuilder();
        builder.setTrustAllCerts(false);

        HttpRequestBase method = null;
        int responseCode = -1;
        
        // The method name is matched case-insensitively, and any name other than the four shown is
        // rejected. A body is attached only for POST and PUT; GET and DELETE ignore requestEntity.
        if ("POST".equalsIgnoreCase(getHttpMethod())) {
            method = new HttpPost(url);
            if (requestEntity != null) {
                ((HttpPost) method).setEntity(requestEntity);
            }
        }
        else if ("GET".equalsIgnoreCase(getHttpMethod())) {
            method = new HttpGet(url);
        }
        else if ("PUT".equalsIgnoreCase(getHttpMethod())) {
            method = new HttpPut(url);
            if (requestEntity != null) {
                ((HttpPut) method).setEntity(requestEntity);
            }
        }
        else if ("DELETE".equalsIgnoreCase(getHttpMethod())) {
            method = new HttpDelete(url);
        }
        else {
            throw new RuntimeException("Unexpected method type: " + getHttpMethod());
        }

        // security options
        String authToken = parsedCommandLine.getOptionValue(getConfig().getAuthTokenOption());
         
        String username = parsedCommandLine.getOptionValue(getConfig().getUsernameOption());
        String password = parsedCommandLine.getOptionValue(getConfig().getPasswordOption());
        
        // Either a token or a full username and password pair is required. When both are given,
        // the username and password win and the token header is not set.
        if ((authToken == null) && ((username == null) || (password == null))) {
            throw new Exception("Invalid security options: Either "
                    + getConfig().getAuthTokenOption().getName() + " or "
                    + getConfig().getUsernameOption().getName() + " and "
                    + getConfig().getPasswordOption().getName()
                    + " must be defined.");
        }
        else {
            if ((username != null) && (password != null)) {
                builder.setUsername(username);
                builder.setPassword(password);
                builder.setPreemptiveAuthentication(true);
            }
            else if (authToken != null) {
                method.setHeader("Authorization-Token", authToken);
            }
        }
        
        // The Content-type header is set only when the command configures a non-empty content
        // type.
        if (!StringUtil.isEmpty(getContentType())) {
            method.setHeader("Content-type", getContentType());
        }

        DefaultHttpClient client = builder.buildClient();

        // HttpMethodCallable sends the request and supplies the status code returned here.
        // releaseConnection runs even when that call throws.
        try {
            responseCode = HttpMethodCallable.create(client, method, out, err).call();
        }
        finally {
            method.releaseConnection();
        }
        
        return responseCode;
    }

    /**
     * Splitting the template on braces alternates literal text and placeholder names. Example:
     * "/apps/{id}/env/{name:string}" gives "/apps/", "id", "/env/", "name:string". The type after
     * the colon is dropped, each value is URL-encoded, and a placeholder with no value adds
     * nothing. A template starting with "{" yields an empty first part, which keeps the
     * alternation aligned.
     */
    protected String getURL(String baseURL, ParsedCommandLine parsedCommandLine) throws Exception {
        StringBuilder urlBuilder = new StringBuilder();

        // Drops one slash when both the base and the template carry one at the join.
        if (baseURL.endsWith("/") && getURL().startsWith("/")) {
            urlBuilder.append(baseURL.substring(0, baseURL.length() - 1));
        }
        else {
            urlBuilder.append(baseURL);
        }

        // append path parts
        boolean isProperty = false;
        for (String part : getURL().split("[{}]")) {
            if (isProperty) {
                // strip any token definition (<string>, <int>, etc. in '{name:<type>}')
                int colonIndex = part.indexOf(':');
                if (colonIndex > 0) {
                    part = part.substring(0, colonIndex);
                }
                final ClientCommandOption option = getOptionByName(part);
                // An unknown placeholder name is a configuration error and is reported together
                // with the template.
                if (option == null) {
                    throw new Exception("Configuration for command '" + getName() + "' has a improperly formatted URL '"
                            + getURL() + "'. Property not found: " + part);
                }
                else {
                    final String value = parsedCommandLine.getOptionValue(option);
                    if (value != null) {
                        urlBuilder.append(URLEncoder.encode(value, "UTF-8"));
                    }
                }
            }
            else {
                urlBuilder.append(part);
            }
            isProperty = !isProperty;
        }

        // append query
        boolean firstQueryParam = true;
        String queryParam;
        for (ClientCommandOption option : options) {
            if (ClientCommandOption.ParamType.QUERY.equals(option.getParamType())) {
                final String value = parsedCommandLine.getOptionValue(option);
                if (value != null) {
                    queryParam = URLEncoder.encode(value, "UTF-8");
                    queryParam = option.getName() + "=" + queryParam;
                    if (firstQueryParam) {
                        queryParam = "?" + queryParam;
                    }
                    else {
                        queryParam = "&" + queryParam;
                    }
                    urlBuilder.append(queryParam);
                    firstQueryParam = false;
                }
            }
        }

        return urlBuilder.toString();
    }
    
    private boolean isGoodResponseCode(int responseCode) {
        return responseCode >= 200 && responseCode < 300;
    }
    
    /**
     * A 2xx body is printed as a JSON object if it parses as one, else as a JSON array, else as
     * raw text, or "Operation succeeded." when there is no body. Other codes print the body, or
     * "Operation failed: " and the code, to err. Returns the status code.
     */
    private int executeMethod(HttpClient client, HttpRequestBase method, PrintStream out, PrintStream err) throws Exception {
        HttpResponse response = client.execute(method);
        int responseCode = response.getStatusLine().getStatusCode();
        HttpEntity entity = response.getEntity();
        String responseString = null;
        
        if (entity != null) {
        	responseString = IO.readText(entity.getContent());
        }
        
        if (isGoodResponseCode(responseCode)) {
            if (responseString == null) {
                out.println("Operation succeeded.");
            }
            else {
            	try {
            		JSONObject responseJsonObject = new JSONObject(responseString);
	            	new JSONPrinter().print(responseJsonObject, out);
            	}
            	catch (JSONException e) {
            		try {
	    	        	JSONArray responseJsonArray = new JSONArray(responseString);
	    	        	new JSONPrinter().print(responseJsonArray, out);
            		}
            		catch (JSONException e2) {
	        	        out.print(responseString);
            		}
	        	}
	            out.println();
            }
        }
        else {
            if (responseString == null) {
                err.println("Operation failed: " + responseCode);
            }
            else {
                err.println(responseString);
            }
        }
        
        return responseCode;
    }
}
