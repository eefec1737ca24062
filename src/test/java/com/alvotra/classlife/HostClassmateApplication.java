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
 * trust store the JVM is given, is made the default. The push registration that the app starts
 * as it starts runs, as Android runs a started service.
 *
 * Each test starts the app as a new process would, though the tests share one JVM: the local
 * broadcasts start with no receivers left by an earlier test's screens, and the HTTP helper's
 * loading flags start cleared, as a request cut off by an earlier test's end leaves them set.
 */
public class HostClassmateApplication extends ClassmateApplication {

    @Override
    public void onCreate() {
        try {
            java.lang.reflect.Field broadcasts = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcasts.setAccessible(true);
            broadcasts.set(null, null);
            for (String loading : new String[] {"isLoadingShopItems", "isLoadingCategories"}) {
                java.lang.reflect.Field f = com.alvotra.classlife.helpers.CommonHttpService.class.getDeclaredField(loading);
                f.setAccessible(true);
                f.set(null, false);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
        android.content.Intent started = org.robolectric.Shadows.shadowOf(this).peekNextStartedService();
        if (started != null && started.getComponent().getClassName().equals(GcmRegistrationService.class.getName())) {
            org.robolectric.Robolectric.buildIntentService(GcmRegistrationService.class, org.robolectric.Shadows.shadowOf(this).getNextStartedService()).create().handleIntent();
        }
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
