/*
 * Builds a JSSE SSLContext from a JKS keystore file, hands out client and server socket factories
 * from it, and collects certificates reported as untrusted. Callers set the keystore file, the two
 * passwords and the client auth mode, then call initialize, which getSSLSocketFactory,
 * getSSLServerSocketFactory and isKeyPresent also call on demand. Once sslContext exists, the
 * guarded setters throw, and loadKeyStore re-initializes that same context whenever the keystore
 * is reloaded. The reload can come from the optional monitor thread or from trustCert, which
 * writes a certificate chain into the file. The untrusted-certificate set has its own lock,
 * separate from the instance monitor.
 */
package com.torrotix.commons.util.ssl;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;
import com.torrotix.commons.util.crypto.SecureRandomHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.log4j.Logger;

/**
 * Implements X509CertStore so that, with storeUntrustedCertificates on, the wrapped trust managers
 * hand each certificate back to store().
 */
@BridgeMethodsAdded
public class SslSupport implements X509CertStore {
    /**
     * The "trusted" keystore used to load the server certificate and client
     * certificates used to connect to other servers.
     */
    private File keyStoreFile;
    
    /**
     * Password used to access the "trusted" keystore
     */
    private String keyStorePassword;
    
    /**
     * Password used to access the key in the "trusted" keystore
     */
    private String keyPassword; 
    
    /**
     * If true, validate client HTTPS certificates
     */
    private boolean checkCertificates;
    
    /**
     * Required by initialize. It is used only by getSSLServerSocketFactory; client sockets ignore
     * it.
     */
    private ClientAuthMode clientAuthMode;
    
    /**
     * Replaced by a fresh instance on every load; isKeyPresent reads whichever instance the latest
     * load produced.
     */
    private KeyStore keyStore;
    
    /**
     * When true, newTrustManagers wraps the trust managers so certificates reach store() with
     * their trusted flag.
     */
    private boolean storeUntrustedCertificates;
    
    /**
     * Doubles as the initialized marker. It is created once, and later loads call init on the same
     * object.
     */
    private SSLContext sslContext;
    
    /**
     * Consulted only by newSSLContext, which runs only while sslContext is null, so a value set
     * after initialization has no effect.
     */
    private String sslContextProtocol;
    /**
     * Modification time of the keystore file in milliseconds, recorded by each load and compared
     * by the monitor thread.
     */
    private long keyStoreLastModified;
    
    /**
     * Zero or a negative value means no monitor thread is started.
     */
    private int keyStoreCheckSeconds;
    private Thread keyStoreCheckThread;

    /**
     * store, getStoredUntrustedCerts and removeUntrustedCert lock on this set rather than on the
     * instance. Duplicates are decided by StoredX509Cert's equals and hashCode.
     */
    private final Set<StoredX509Cert> untrustedCertSet = new HashSet<StoredX509Cert>();

    private static final Logger log = Logger.getLogger(SslSupport.class);
    
    public SslSupport() {
        // Chooses the default protocol at construction, so a caller can still override it with
        // setSslContextProtocol.
        this.sslContextProtocol = SSLContextProtocolDetector.detectSslContextProtocol();
        log.debug("Chose " + this.sslContextProtocol + " for SSLContext protocol.");
    }
    
    /**
     * @return the clientAuthMode
     */
    public synchronized ClientAuthMode getClientAuthMode() {
        return clientAuthMode;
    }

    /**
     * @param clientAuthMode the clientAuthMode to set
     */
    public synchronized void setClientAuthMode(ClientAuthMode clientAuthMode) {
        // Like the other guarded setters, this throws IllegalStateException once initialize has
        // created the SSLContext.
        assertNotInitialized();
        this.clientAuthMode = clientAuthMode;
    }

    /**
     * @return the keyStoreCheckSeconds
     */
    public synchronized int getKeyStoreCheckSeconds() {
        return keyStoreCheckSeconds;
    }

    /**
     * Set how often we should check for updates to the keystore.  If the keystore has 
     * changed since the previous check, the changes are automatically reloaded.
     * 
     * @param keyStoreCheckSeconds the keyStoreCheckSeconds to set
     */
    public synchronized void setKeyStoreCheckSeconds(int keyStoreCheckSeconds) {
        assertNotInitialized();
        this.keyStoreCheckSeconds = keyStoreCheckSeconds;
    }

    /**
     * @return the checkCertificates
     */
    public synchronized boolean isCheckCertificates() {
        return checkCertificates;
    }

    /**
     * @param checkCertificates the checkCertificates to set
     */
    public synchronized void setCheckCertificates(boolean checkCertificates) {
        assertNotInitialized();
        this.checkCertificates = checkCertificates;
    }

    /**
     * @return the storeUntrustedCertificates
     */
    public synchronized boolean isStoreUntrustedCertificates() {
        return storeUntrustedCertificates;
    }
    
    /**
     * @param storeUntrustedCertificates the storeUntrustedCertificates to set
     */
    public synchronized void setStoreUntrustedCertificates(boolean storeUntrustedCertificates) {
        assertNotInitialized();
        this.storeUntrustedCertificates = storeUntrustedCertificates;
    }
    
    /**
     * @return the keyStorePassword
     */
    public synchronized String getKeyStorePassword() {
        return keyStorePassword;
    }

    /**
     * @param keyStorePassword the keyStorePassword to set
     */
    public synchronized void setKeyStorePassword(String keyStorePassword) {
        assertNotInitialized();
        this.keyStorePassword = keyStorePassword;
    }

    /**
     * @return the keyPassword
     */
    public synchronized String getKeyPassword() {
        return keyPassword;
    }

    /**
     * @param keyPassword the keyPassword to set
     */
    public synchronized void setKeyPassword(String keyPassword) {
        assertNotInitialized();
        this.keyPassword = keyPassword;
    }

    /**
     * @return the keyStoreFile
     */
    public synchronized File getKeyStoreFile() {
        return keyStoreFile;
    }

    /**
     * @param keyStoreFile the keyStoreFile to set
     */
    public synchronized void setKeyStoreFile(File keyStoreFile) {
        assertNotInitialized();
        this.keyStoreFile = keyStoreFile;
    }

    /**
     * @return the sslContextProtocol
     */
    public synchronized String getSslContextProtocol() {
        return sslContextProtocol;
    }

    /**
     * @param sslContextProtocol the sslContextProtocol to set
     */
    public synchronized void setSslContextProtocol(String sslContextProtocol) {
        // Unlike the other setters, this one has no initialization guard.
        this.sslContextProtocol = sslContextProtocol;
    }
    
    public synchronized SSLSocketFactory getSSLSocketFactory()
    throws GeneralSecurityException, IOException {
        // Lazily builds the context on first use. Later calls return at once.
        initialize();
        return getSSLContext().getSocketFactory();
    }
    
    public synchronized SSLServerSocketFactory getSSLServerSocketFactory()
    throws GeneralSecurityException, IOException {
        initialize();
        SSLServerSocketFactory factory = getSSLContext().getServerSocketFactory();
        // Wraps the factory so that sockets it creates apply clientAuthMode.
        return new ClientAuthSSLServerSocketFactory(factory, clientAuthMode);
    }
    
    /**
     * Validate and initialize
     */
    public synchronized void initialize()
    throws GeneralSecurityException, IOException {
        // Makes repeated calls harmless; a second call neither reloads nor starts another monitor
        // thread.
        if (isInitialized()) {
            return;
        }
        
        validateAtInitialization();
        
        // Assigns sslContext, so isInitialized is true from here on. If the first load throws
        // before that assignment, the object stays uninitialized and a later call tries again.
        loadKeyStore();
        
        if (keyStoreCheckSeconds > 0) {
            Runnable keyStoreCheckRunnable = new Runnable() {
                // For example, a setting of 30 gives a 30000 ms sleep between checks.
                private long sleepMS = keyStoreCheckSeconds * 1000;
                public void run() {
                    while (true) {
                        try {                  
                            Thread.sleep(sleepMS);
                            // Locks the outer instance so a reload cannot interleave with the
                            // getters, initialize or trustCert.
                            synchronized (SslSupport.this) {
                                // Reloads only on a strictly newer timestamp. A missing file
                                // reports 0 and so never triggers a reload.
                                if (keyStoreFile.lastModified() > keyStoreLastModified) {
                                    log.info("Detected a changed to the SSL keystore, reloading the keystore");
                                    loadKeyStore();
                                }                                            
                            }
                        }
                        catch (InterruptedException e) { 
                            // An interrupt is logged like the other errors, and the loop keeps
                            // running.
                            log.warn("SslSupport Keystore Monitor Error: " + e.toString());    
                        }
                        catch (GeneralSecurityException e) {
                            log.warn("SslSupport Keystore Monitor Error: " + e.toString());
                        }
                        catch (IOException e) {
                            log.warn("SslSupport Keystore Monitor Error: " + e.toString());
                        }
                    }
                }
            };
    
            // Daemon, so the monitor does not keep the JVM alive on its own.
            keyStoreCheckThread = new Thread(null, keyStoreCheckRunnable, "SslSupport-KeyStoreMonitor");
            keyStoreCheckThread.setDaemon(true);
            keyStoreCheckThread.start();
        }
    }
    
    public synchronized boolean isKeyPresent(String alias)
    throws GeneralSecurityException, IOException {
        initialize();
        // isKeyEntry is true only for key entries, not for the certificate entries trustCert adds.
        return keyStore.isKeyEntry(alias);
    }
    
    /**
     * Manually load or reload the keystore
     */
    private void loadKeyStore() throws GeneralSecurityException, IOException {
        // The timestamp is read before the file. A change written during the load therefore
        // carries a later time and triggers another reload.
        keyStoreLastModified = keyStoreFile.lastModified();
        keyStore = newKeyStore();
        loadKeyStore(keyStore, keyStoreFile, keyStorePassword);
        // Keys are unlocked with keyPassword, which is separate from the store password.
        KeyManager[] keyManagers = newKeyManagers(keyStore, keyPassword);
        // The same keystore is also used as the trust store.
        TrustManager[] trustManagers = newTrustManagers(keyStore);
        SecureRandom random = SecureRandomHelper.getSecureRandom();
        
        // The first load creates the context, and later loads re-initialize it with the new
        // managers and a fresh SecureRandom.
        if (sslContext == null) {
            sslContext = newSSLContext(keyManagers, trustManagers, random);
        }
        else {
            //we got an SSL context, reinitialize it with the new info
            sslContext.init(keyManagers, trustManagers, random);
        }
    }
    
    private void validateAtInitialization() {
        // Checks run in a fixed order, so only the first missing setting is reported.
        if (clientAuthMode == null) {
            throw new IllegalStateException("clientAuthMode not set");
        }
        if (keyStorePassword == null) {
            throw new IllegalStateException("keyStorePassword not set");
        }
        if (keyPassword == null) {
            throw new IllegalStateException("keyPassword not set");
        }
        if (keyStoreFile == null) {
            throw new IllegalStateException("keyStoreFile not set");
        }
    }
    
    private SSLContext getSSLContext() {
        return sslContext;
    }
    
    private boolean isInitialized() {
        // Initialized means exactly that an SSLContext exists.
        return getSSLContext() != null;
    }
    
    private void assertNotInitialized() {
        if (isInitialized()) {
            throw new IllegalStateException("already initialized");
        }
    }
    
    private KeyManager[] newKeyManagers(KeyStore keyStore, String keyPassword)
    throws GeneralSecurityException {
        KeyManagerFactory keyManagerFactory =
            newKeyManagerFactory(keyStore, keyPassword);
        return keyManagerFactory.getKeyManagers();
    }
    
    private TrustManager[] newTrustManagers(KeyStore keyStore)
    throws KeyStoreException {
        TrustManager[] result;
        
        // With checking on, the default trust manager trusts the certificate entries of the loaded
        // keystore. Otherwise a single OpenX509TrustManager is used.
        if (isCheckCertificates()) {
            TrustManagerFactory trustManagerFactory = newTrustManagerFactory();
            trustManagerFactory.init(keyStore);
            result = trustManagerFactory.getTrustManagers();
        }
        else {
            result = newOpenTrustManagers();
        }
        
        if (isStoreUntrustedCertificates()) {
            // Applied after either branch, passing this object as the store for the certificates
            // it reports.
            result = StoringX509TrustManager.wrap(result, this);
        }
        
        return result;
    }
    
    private TrustManager[] newOpenTrustManagers() {
        return new TrustManager[] {
            new OpenX509TrustManager(),
        };
    }
    
    private TrustManagerFactory newTrustManagerFactory() {
        String algorithm = TrustManagerFactory.getDefaultAlgorithm();
        try {
            return TrustManagerFactory.getInstance(algorithm);
        }
        catch (NoSuchAlgorithmException e) {
            // Turns the checked exception into an unchecked one, so callers see no
            // NoSuchAlgorithmException.
            throw new RuntimeException(
                "The default trust manager algorithm is unavailable", e);
        }
    }

    private KeyManagerFactory newKeyManagerFactory(
            KeyStore keyStore,
            String keyPassword)
    throws GeneralSecurityException {
        String algorithm = KeyManagerFactory.getDefaultAlgorithm();
        KeyManagerFactory factory = KeyManagerFactory.getInstance(algorithm);
        // keyPassword is non-null here because initialize validated it before the first load.
        factory.init(keyStore, keyPassword.toCharArray());
        return factory;
    }
    
    private SSLContext newSSLContext(KeyManager[] keyManagers, TrustManager[] trustManagers, SecureRandom random) {
        try {
            SSLContext localSslContext = SSLContext.getInstance(sslContextProtocol);
            localSslContext.init(keyManagers, trustManagers, random);
            return localSslContext;
        }
        catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(
                "SSL protocol \"" + sslContextProtocol
                + "\" is not available",
                e);
        }
        catch (KeyManagementException e) {
            // Wraps a failed init in a RuntimeException so that callers see no
            // KeyManagementException.
            throw new RuntimeException(e.toString(), e);
        }
    }
    
    private void loadKeyStore(KeyStore keystore, File file, String password)
    throws GeneralSecurityException, IOException {
        // The stream is closed in the finally block even when load throws, for example on a wrong
        // password or a corrupt file.
        InputStream in = new FileInputStream(file);
        try {
            keystore.load(in, password.toCharArray());
        }
        finally {
            in.close();
        }
    }
    
    private KeyStore newKeyStore() {
        // The type is fixed, so the file must be in JKS format.
        String type = "JKS";
        try {
            return KeyStore.getInstance(type);
        }
        catch (KeyStoreException e) {
            throw new RuntimeException(
                "Key store type \"" + type + "\" is not available", e);
        }
    }

    /**
     * Store the untrusted certificate for later viewing and update (decline or
     * subsequently trust).
     * 
     * @see com.torrotix.commons.util.ssl.X509CertStore
     *      #store(
     *          com.torrotix.commons.util.ssl.StoredX509Cert, boolean)
     */
    public void store(StoredX509Cert cert, boolean trusted) {
        // Calls with trusted set to true are ignored, and adding an equal certificate again leaves
        // the set unchanged.
        if (!trusted) {
            synchronized (untrustedCertSet) {
                untrustedCertSet.add(cert);
            }
        }
    }
    
    /**
     * @see com.torrotix.commons.util.ssl.X509CertStore#getStoredTrustedCerts()
     */
    public StoredX509Cert[] getStoredTrustedCerts() {
        return null;
    }

    /**
     * @see com.torrotix.commons.util.ssl.X509CertStore#getStoredUntrustedCerts()
     */
    public StoredX509Cert[] getStoredUntrustedCerts() {
        StoredX509Cert[] certs = null;
        
        synchronized (untrustedCertSet) {
            // Copies the set into a new array under the lock. An empty set gives a zero-length
            // array.
            certs = untrustedCertSet.toArray(new StoredX509Cert[untrustedCertSet.size()]);
        }
        
        return certs;
    }

    /**
     * @see com.torrotix.commons.util.ssl.X509CertStore
     *          #removeUntrustedCert(com.torrotix.commons.util.ssl.StoredX509Cert)
     */
    public void removeUntrustedCert(StoredX509Cert cert) {
        synchronized (untrustedCertSet) {
            untrustedCertSet.remove(cert);
        }
    }
    
    /**
     * Store an X509 certificate in the Key store, reloads the Key store, and
     * removes the certificate from the untrusted certificate list. The chain's
     * first certificate goes under alias, each later one under alias-N.
     * 
     * @see com.torrotix.commons.util.ssl.X509CertStore#trustCert(
     *          com.torrotix.commons.util.ssl.StoredX509Cert, java.lang.String)
     */
    public synchronized void trustCert(StoredX509Cert certIn, String alias) throws Exception {
        log.info("Trusting cert " + certIn + " as alias '" + alias + "'.");
        
        // Reads a fresh copy from disk rather than the field, so the update starts from the file's
        // current contents.
        KeyStore keyStore = newKeyStore();
        
        loadKeyStore(keyStore, keyStoreFile, keyStorePassword);
        
        X509Certificate[] chain = certIn.getChain();
        for (int i = 0; i < chain.length; i++) {
            // A chain of three under alias "peer" gives the entries peer, peer-1 and peer-2. An
            // existing certificate entry with the same alias is overwritten, while an existing key
            // entry makes setCertificateEntry throw KeyStoreException before the file is touched.
            keyStore.setCertificateEntry(i == 0 ? alias : alias + "-" + i, chain[i]);
        }
        
        FileOutputStream keyStoreOut = null;
        try {
            log.info("Updating keystore '" + keyStoreFile + "'...");
            
            // open the store and write it back out to file
            keyStoreOut = new FileOutputStream(keyStoreFile);
            keyStore.store(keyStoreOut, keyStorePassword.toCharArray());

            // remove the cert from the untrusted set
            removeUntrustedCert(certIn);
            
            log.info("Reloading keystore '" + keyStoreFile + "'...");
            // The reload records the new modification time, so the monitor thread sees no newer
            // timestamp for this write.
            loadKeyStore();
            log.info("Reloading keystore complete.");
        }
        catch (Exception e) {
            log.error("Error updating keystore with trusted certificate.", e);
            // Any failure while writing or reloading is logged and rethrown as a KeyStoreException
            // carrying the cause.
            throw new KeyStoreException(e);
        }
        finally {
            if (keyStoreOut != null) {
                // Null when the FileOutputStream constructor itself failed.
                keyStoreOut.close();
            }
        }
    }
}
