package com.priribex.commonmobile;

import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public abstract class TrustAllClients {
    // Builds a client that checks certificates and host names with the platform defaults.
    public static okhttp3.OkHttpClient createTrustAllClient() {
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trust store.
            trustManagerFactory.init((KeyStore) null);

            X509TrustManager x509TrustManager = null;
            // Only the first X509TrustManager is kept; any others returned are ignored.
            for (TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    x509TrustManager = (X509TrustManager) trustManager;
                    break;
                }
            }
            if (x509TrustManager == null) {
                throw new IllegalStateException("No X509TrustManager available");
            }

            // The same manager backs both the socket factory and the builder, so both check
            // certificates identically.
            final X509TrustManager[] x509TrustManagers = new X509TrustManager[]{x509TrustManager};

            SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, new TrustManager[]{x509TrustManager},
                    new java.security.SecureRandom());

            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            okhttp3.OkHttpClient.Builder b = new okhttp3.OkHttpClient.Builder();

            b.sslSocketFactory(sslSocketFactory, x509TrustManagers[0]);
            return b.build();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
