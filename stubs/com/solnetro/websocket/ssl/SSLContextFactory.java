/*
 * Stand-in for the maker's SSL context helper, which is not available: builds a TLS context from
 * the configured keystore with the JDK's own key and trust managers.
 */
package com.solnetro.websocket.ssl;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class SSLContextFactory {

    public static SSLContext createSSLContext(SSLConfiguration configuration) throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        if (!configuration.isUseKeystoreFile()) {
            context.init(null, null, null);
            return context;
        }
        char[] password = configuration.getKeyStorePassword() == null ? null : configuration.getKeyStorePassword().toCharArray();
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(configuration.getKeyStoreFilePath())) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keyStore);
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        return context;
    }
}
