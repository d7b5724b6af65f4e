/*
 * An X509TrustManager whose client and server checks return for any chain without throwing and
 * whose accepted-issuer list is null; it stores the TlsSocketFactory given to its constructor.
 */
package com.pribetro.tomatobrowser.net;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

class TrustAllManager implements X509TrustManager {
    final TlsSocketFactory outer;

    TrustAllManager(TlsSocketFactory socketFactory) {
            outer = socketFactory;
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
            return null;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
    }
}
