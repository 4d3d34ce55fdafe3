/*
 * Builds a TLS SSLSocketFactory whose only trust anchor is a certificate embedded in this class,
 * and caches it for reuse. getSocketFactory creates the factory on first use. createSocketFactory
 * checks the embedded bytes against a fixed length and MD5 value, loads them into an in-memory
 * KeyStore, and wraps that in a TrustManager and an SSLContext. Any failure yields null, which is
 * not cached.
 */
package com.quaderia.sdk.internal.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import sdk.logging.Logger;

public final class PinnedSslFactory {

    private static SSLSocketFactory sslSocketFactory = null;

    /**
     * Returns the cached factory. A null result is not kept as finished, so each call after a
     * failed build tries the build again.
     */
    public static synchronized SSLSocketFactory getSocketFactory() {
        if (sslSocketFactory == null) {
            sslSocketFactory = createSocketFactory();
        }
        return sslSocketFactory;
    }

    private static synchronized SSLSocketFactory createSocketFactory() {
        SSLSocketFactory factory = null;
        CertificateFactory cf;
        try {
            cf = CertificateFactory.getInstance("X.509");

            byte[] cacrtBytes = "-----BEGIN CERTIFICATE-----\nMIIE0DCCA7igAwIBAgIJAOdtKbM8BpqfMA0GCSqGSIb3DQEBBQUAMIGgMQswCQYD\nVQQGEwJVUzELMAkGA1UECBMCQ0ExIjAgBgNVBAcTGTE0NTAgRWwgQ2FtaW5vIE1l\nbmxvIFBhcmsxFzAVBgNVBAoTDklkZGljdGlvbiBJbmMuMQswCQYDVQQLEwJDQTEX\nMBUGA1UEAxMOSWRkaWN0aW9uIEluYy4xITAfBgkqhkiG9w0BCQEWEmluZm9AaWRk\naWN0aW9uLmNvbTAeFw0xNDAxMjAxNDM4NTZaFw0zNDAxMTUxNDM4NTZaMIGgMQsw\nCQYDVQQGEwJVUzELMAkGA1UECBMCQ0ExIjAgBgNVBAcTGTE0NTAgRWwgQ2FtaW5v\nIE1lbmxvIFBhcmsxFzAVBgNVBAoTDklkZGljdGlvbiBJbmMuMQswCQYDVQQLEwJD\nQTEXMBUGA1UEAxMOSWRkaWN0aW9uIEluYy4xITAfBgkqhkiG9w0BCQEWEmluZm9A\naWRkaWN0aW9uLmNvbTCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAKwd\nqUbGzLMPjaGGI3f2HstL5uNyhkJKnpfUrYjxH+hCRUpZqxbzxeHcZ86YZiZtSniN\nkLj7pfoC3SK19hrUJP3S864DD97Lbp6EkRqSKc7jVTPa4o0jvAW4iVZRtgVc4Tg2\nn+cmxRPoxHNfzmmOR1jPbNu0Mn334RjdU6KHsxg8MpCUEEOWBKz83cAW0CVHWGPW\n2+aMlMhHXLVnhvjXCfYDAzGOro9XSafaylDWRPTkB1DSyBREvlKfGpiRJYNInX+C\n6/dke1OFqaA4zKaIgPJrj7s65+Sp36e36+MH0Gl1i7aaRc9H6dx4Ztw3lsqGUTgo\nUAODCxT1j+Dhgd48UssCAwEAAaOCAQkwggEFMB0GA1UdDgQWBBRHzy+XI3nEMu1L\nXBUJX1CnIX+TDTCB1QYDVR0jBIHNMIHKgBRHzy+XI3nEMu1LXBUJX1CnIX+TDaGB\npqSBozCBoDELMAkGA1UEBhMCVVMxCzAJBgNVBAgTAkNBMSIwIAYDVQQHExkxNDUw\nIEVsIENhbWlubyBNZW5sbyBQYXJrMRcwFQYDVQQKEw5JZGRpY3Rpb24gSW5jLjEL\nMAkGA1UECxMCQ0ExFzAVBgNVBAMTDklkZGljdGlvbiBJbmMuMSEwHwYJKoZIhvcN\nAQkBFhJpbmZvQGlkZGljdGlvbi5jb22CCQDnbSmzPAaanzAMBgNVHRMEBTADAQH/\nMA0GCSqGSIb3DQEBBQUAA4IBAQBnx/yVqw6A/9b/uC2iNDK8bke5SeMJyEOVvLRb\nScDCnBNgb/C3w/odT2Oc7D0kazqNr50ualtmRib2HfdFdlMF8vHCdspVBQQ2kKXE\nqAfVMjC9GtWf1T6l2zYGE8OLtsRPR1tGlj4+P0hH1LaMTCT+FwhvQkRtnK3110FJ\nBLZzPFUuWEhK8SaR2tZeBipCUt0kmdqMRWNEl5spQbwJDD/uLL+00mOgw7AdzzUO\n5JZnyIJJ/8kUrdq9eInvJ5pCUb4AE18f/PEmG5962sXgfeiWLZL0qM9drqOAcq0W\nnr5am/RzKR2XRdQ9VoAFXII4cBs4yNwfx2VL96Gn8E0yCMfV\n-----END CERTIFICATE-----".getBytes("US-ASCII");
            // If the embedded text was altered, the length and MD5 checks return null without
            // building anything. The charset matters because the hash is taken over these exact
            // bytes.
            if (cacrtBytes.length != 1727) {
                return factory;
            }
            String md5Hash = StringUtils.hash(cacrtBytes, "md5");
            if (!md5Hash.equals("e79da00840c3582bfa7c3d1f5f537d3a")) {
                return factory;
            }
            Certificate ca;
            InputStream caInput = new ByteArrayInputStream(cacrtBytes);
            ca = cf.generateCertificate(caInput);

            // Create a KeyStore containing our trusted CAs
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // Loading with a null stream initialises an empty store, which must happen before
            // setCertificateEntry can be called.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            // Create a TrustManager that trusts the CAs in our KeyStore
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            // The trust manager sees only the single "ca" entry, so sockets from this factory
            // accept only server chains that lead to this certificate, not the platform's default
            // authorities.
            tmf.init(keyStore);

            // Create an SSLContext that uses our TrustManager
            SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered, and a null SecureRandom
            // selects the default source.
            context.init(null, tmf.getTrustManagers(), null);
            factory = context.getSocketFactory();
        } catch (CertificateException e) {
            Logger.log("Exception create SSLSocketFactory: " + e.getMessage());
        } catch (IOException e) {
            Logger.log("Exception create SSLSocketFactory: " + e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            Logger.log("Exception create SSLSocketFactory: " + e.getMessage());
        } catch (KeyStoreException e) {
            Logger.log("Exception create SSLSocketFactory: " + e.getMessage());
        } catch (KeyManagementException e) {
            Logger.log("Exception create SSLSocketFactory: " + e.getMessage());
        }

        return factory;
    }
}
