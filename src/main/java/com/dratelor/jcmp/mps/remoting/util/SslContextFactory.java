/*
 * Builds a TLS SSLContext from two key store files: one supplies this side's key and certificate
 * through a KeyManagerFactory, the other supplies the certificates to trust through a
 * TrustManagerFactory. Both stores are opened with the same store password, and both factories use
 * the JVM's default algorithms.
 */
package com.dratelor.jcmp.mps.remoting.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * @description : SSLContext工厂
 */
public class SslContextFactory {

    /**
     * 客户端SSLContext：密钥来自pkPath的证书库，信任的证书来自caPath的证书库
     *
     * @param pkPath        : 客户端密钥证书库
     * @param caPath        : 信任证书库
     * @param storePassword : 证书库密码
     * @param keyPassword   : 私钥密码
     */
    public static SSLContext getClientContext(String pkPath, String caPath, String storePassword, String keyPassword)
            throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The key password unlocks the private key inside the store and may differ from the store
        // password.
        kmf.init(loadKeyStore(pkPath, storePassword), keyPassword.toCharArray());

        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(loadKeyStore(caPath, storePassword));

        SSLContext context = SSLContext.getInstance("TLS");
        // A null SecureRandom makes the context use the default source of randomness.
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return context;
    }

    private static KeyStore loadKeyStore(String path, String storePassword) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // The file is closed once load returns, whether or not it throws.
        try (InputStream in = new FileInputStream(path)) {
            keyStore.load(in, storePassword.toCharArray());
        }
        return keyStore;
    }
}
