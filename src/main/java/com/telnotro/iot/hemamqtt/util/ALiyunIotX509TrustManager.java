/*
 * Passes every client and server check, and the accepted-issuer list, to the JVM's default
 * X509TrustManager. That manager is looked up once in the constructor and kept in a final field.
 */
package com.telnotro.iot.hemamqtt.util;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * 按 JVM 信任的根证书（javax.net.ssl.trustStore 可指定）校验 MQTT 服务端证书链。
 */
public class ALiyunIotX509TrustManager implements X509TrustManager {

    private final X509TrustManager defaultTrustManager;

    public ALiyunIotX509TrustManager() throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The cast is needed because init is overloaded for KeyStore and ManagerFactoryParameters,
        // so a bare null would be ambiguous. A null KeyStore selects the default trust store.
        factory.init((KeyStore) null);
        // 默认的 PKIX 工厂只给出一个 X509TrustManager
        defaultTrustManager = (X509TrustManager) factory.getTrustManagers()[0];
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        defaultTrustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // A chain that does not validate throws CertificateException, which aborts the TLS
        // handshake.
        defaultTrustManager.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return defaultTrustManager.getAcceptedIssuers();
    }
}
