package com.torrotix.commons.httpcomponentsutil;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.impl.conn.SchemeRegistryFactory;
import org.apache.http.protocol.HttpContext;

/**
 * Builds HTTP clients. A built client pools its connections, so a request may be executed while
 * the reply to an earlier one is still unread.
 */
public class HttpClientBuilder {
    private boolean trustAllCerts;
    private String username;
    private String password;
    private boolean preemptiveAuthentication;

    /**
     * With true, https servers are accepted whatever certificate and host name they show.
     */
    public void setTrustAllCerts(boolean trustAllCerts) {
        this.trustAllCerts = trustAllCerts;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * With true, Basic credentials go with the first request instead of waiting for a 401.
     */
    public void setPreemptiveAuthentication(boolean preemptiveAuthentication) {
        this.preemptiveAuthentication = preemptiveAuthentication;
    }

    /**
     * Credentials are used only when both username and password are set.
     */
    public DefaultHttpClient buildClient() throws GeneralSecurityException {
        SchemeRegistry schemes = SchemeRegistryFactory.createDefault();
        if (trustAllCerts) {
            TrustStrategy trustAll = new TrustStrategy() {
                public boolean isTrusted(X509Certificate[] chain, String authType) {
                    return true;
                }
            };
            schemes.register(new Scheme("https", 443,
                    new SSLSocketFactory(trustAll, SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER)));
        }
        DefaultHttpClient client = new DefaultHttpClient(new PoolingClientConnectionManager(schemes));

        if (username != null && password != null) {
            final UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(username, password);
            client.getCredentialsProvider().setCredentials(AuthScope.ANY, credentials);
            if (preemptiveAuthentication) {
                client.addRequestInterceptor(new HttpRequestInterceptor() {
                    public void process(HttpRequest request, HttpContext context) {
                        AuthState authState = (AuthState) context.getAttribute(ClientContext.TARGET_AUTH_STATE);
                        if (authState.getAuthScheme() == null) {
                            authState.update(new BasicScheme(), credentials);
                        }
                    }
                }, 0);
            }
        }
        return client;
    }
}
