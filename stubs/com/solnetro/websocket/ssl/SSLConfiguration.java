/*
 * Stand-in for the maker's SSL settings class, which is not available: only the members that
 * RedisConnector calls, plus the keystore password that SSLContextFactory needs.
 */
package com.solnetro.websocket.ssl;

public class SSLConfiguration {
    private String keyStoreFilePath;
    private String keyStorePassword;
    private boolean trustAllCerts = true;
    private boolean useKeystoreFile;

    public SSLConfiguration(String keyStoreFilePath, String keyStorePassword) {
        this.keyStoreFilePath = keyStoreFilePath;
        this.keyStorePassword = keyStorePassword;
    }

    public String getKeyStoreFilePath() {
        return keyStoreFilePath;
    }

    public String getKeyStorePassword() {
        return keyStorePassword;
    }

    public void setTrustAllCerts(boolean trustAllCerts) {
        this.trustAllCerts = trustAllCerts;
    }

    public boolean isUseKeystoreFile() {
        return useKeystoreFile;
    }

    public void setUseKeystoreFile(boolean useKeystoreFile) {
        this.useKeystoreFile = useKeystoreFile;
    }
}
