/*
 * Builds an OkHttp client whose TLS setup uses the platform's default trust store. createClient
 * initialises a TrustManagerFactory with a null KeyStore, which selects the system default
 * certificates. It takes the first X509TrustManager the factory offers and gives that manager both
 * to an SSLContext and to OkHttp's builder.
 */
package com.priribex.commonmobile;

import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public abstract class TrustAllClients {
    // Builds a client that checks certificates and host names with the platform defaults.
    public static okhttp3.OkHttpClient createClient() {
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);

            X509TrustManager x509TrustManager = null;
            for (TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    x509TrustManager = (X509TrustManager) trustManager;
                    break;
                }
            }
            if (x509TrustManager == null) {
                // OkHttp's sslSocketFactory call needs an X509TrustManager alongside the factory,
                // so without one no client can be built.
                throw new IllegalStateException("No X509TrustManager available");
            }

            SSLContext sslContext = SSLContext.getInstance("SSL");
            // The null key-manager argument means no client certificate is offered during the
            // handshake.
            sslContext.init(null, new TrustManager[]{x509TrustManager},
                    new java.security.SecureRandom());

            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            okhttp3.OkHttpClient.Builder builder = new okhttp3.OkHttpClient.Builder();

            builder.sslSocketFactory(sslSocketFactory, x509TrustManager);
            return builder.build();
        } catch (Exception e) {
            // Checked setup exceptions, such as a missing algorithm, are wrapped as unchecked, so
            // callers only ever see a RuntimeException.
            throw new RuntimeException(e);
        }
    }

}
