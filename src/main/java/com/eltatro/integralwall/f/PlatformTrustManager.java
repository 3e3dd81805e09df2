/*
 * Server certificate check for ConnectionFactory's TLS context. On each call, checkServerTrusted
 * looks up the platform's default X509 trust manager and lets it accept or reject the chain, so a
 * rejection reaches the caller as that manager's CertificateException.
 */
package com.eltatro.integralwall.f;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class PlatformTrustManager implements X509TrustManager
{

    PlatformTrustManager(ConnectionFactory connectionFactory)
    {
    }

    public final void checkClientTrusted(
            X509Certificate[] chain,
            String authType)
    {

    }

    public final void checkServerTrusted(
            X509Certificate[] chain,
            String authType) throws CertificateException
    {
        // 交给系统默认的证书校验
        defaultTrustManager().checkServerTrusted(chain, authType);
    }

    public final X509Certificate[] getAcceptedIssuers()
    {
        return null;
    }

    /**
     * Builds a TrustManagerFactory for the platform's default algorithm and returns the first
     * X509TrustManager it yields.
     */
    private static X509TrustManager defaultTrustManager()
            throws CertificateException
    {
        try
        {
            TrustManagerFactory factory = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the system's trusted CA certificates.
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers())
            {
                if (manager instanceof X509TrustManager)
                {
                    return (X509TrustManager) manager;
                }
            }
        }
        catch (GeneralSecurityException e)
        {
            // Lookup failures are wrapped so that callers only ever see CertificateException, the
            // one checked exception checkServerTrusted declares.
            throw new CertificateException(e);
        }
        throw new CertificateException("No default X509TrustManager");
    }

}
