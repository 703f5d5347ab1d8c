package com.lantatra.ncccmpos;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

/**
 * The runner for app starts that reach Apache HttpClient 4.5.14 (QrCodeWaitFragment's poll).
 * android-all holds Android's own copies of 14 org.apache.http classes (conn.ssl.SSLSocketFactory,
 * conn.scheme.*, params.*), and the sandbox takes a class from android-all before the classpath, so the
 * jar's DefaultHttpClient met Android's SSLSocketFactory and threw IncompatibleClassChangeError. Here the
 * sandbox leaves org.apache.http to the test classpath, where the pom lists httpclient ahead of
 * android-all, so every org.apache.http class is the jar's. DefaultHttpClient trusts the default trust
 * store (not HttpsURLConnection's factory, which SslCertificates sets): the JVM trusts the stand-in
 * server's certificate from the app's assets, as a device trusts a server's certificate.
 */
public class AppTestRunner extends RobolectricTestRunner {
    public AppTestRunner(Class<?> testClass) throws Exception {
        super(testClass);
        // load(null, null) initialises an empty store to fill in memory.
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        // The relative path resolves against the working directory, so tests must run from the
        // module root.
        try (InputStream in = new FileInputStream("src/main/assets/mpos_server.der")) {
            trust.setCertificateEntry("standin", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        // The trustStore property takes a file path, so the store is written to a temp file that
        // is removed when the JVM exits.
        File file = File.createTempFile("standin-trust", ".p12");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            trust.store(out, "standin".toCharArray());
        }
        // This is set in the constructor, before any test opens a connection. Setting it replaces
        // the JVM's default CA trust store.
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", "standin");
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // The trailing dot limits this to that package and its subpackages.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .build();
    }
}
