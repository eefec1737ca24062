package com.alvotra.classlife;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The app as Robolectric hosts it. Once the app has started (its start-up sets Android's socket
 * factory as the default), a TLS context that trusts the stand-in server's certificate, from the
 * trust store the JVM is given, is made the default.
 */
public class HostClassmateApplication extends ClassmateApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            KeyStore trust = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
                trust.load(in, System.getProperty("javax.net.ssl.trustStorePassword").toCharArray());
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trust);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(null, tmf.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        } catch (Exception e) {
            throw new IllegalStateException("TLS for the stand-in server", e);
        }
    }
}
