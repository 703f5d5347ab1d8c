/*
 * Replaces the default trust settings of HttpsURLConnection with the certificates bundled as .der
 * files in the asset root. installCertificates parses each one through loadCertificate and stores
 * them in a new, empty key store under their asset names. It then builds trust managers from that
 * store and installs a TLSv1.2 socket factory as the default. The trust managers see only this
 * store, so default HTTPS connections accept only servers whose chains lead to these certificates.
 * Any failure is logged and swallowed.
 */
package com.lantatra.ncccmpos.messaging;

import android.content.res.AssetManager;

import com.lantatra.ncccmpos.AppMain;
import com.lantatra.ncccmpos.AppUtils;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class SslCertificates {

    /**
     * Returns null when the asset cannot be opened or parsed; the stream is closed either way.
     */
    private static Certificate loadCertificate(String path) {
        Certificate certificate = null;
        InputStream in = null;

        try {
            AssetManager assetManager = AppMain.getAppContext().getAssets();
            in = assetManager.open(path);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            certificate = cf.generateCertificate(new BufferedInputStream(in));
        } catch (Exception e) {
           AppUtils.logDebug(e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    AppUtils.logDebug(e);
                }
            }
        }

        return certificate;
    }

    // Makes HTTPS connections trust the .der certificates bundled in the assets.
    public static void installCertificates() {
        try {
            Map<String, Certificate> certificates = new HashMap<String, Certificate>();
            AssetManager assetManager = AppMain.getAppContext().getAssets();
            // Lists only the top level of the assets folder; subfolders are not searched.
            String[] assets = assetManager.list("");
            for (String asset : assets) {
                String extension = AppUtils.getFileExtension(asset);
                if (extension.equals("der"))
                {
                    AppUtils.logDebug(asset);
                    certificates.put(asset, loadCertificate(asset));
                }
            }

            String jksType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(jksType);
            // Loading with null initializes an empty store; without a load call the store cannot
            // be used.
            keyStore.load(null, null);
            for (String certSN : certificates.keySet()) {
                Certificate cert = certificates.get(certSN);
                keyStore.setCertificateEntry(certSN, cert);
            }

            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);

            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(null, tmf.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        } catch (Exception e) {
            AppUtils.logDebug(e);
        }
    }
}
