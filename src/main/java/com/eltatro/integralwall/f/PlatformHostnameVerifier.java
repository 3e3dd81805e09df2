/*
 * Hostname check for ConnectionFactory's https connections; verify returns whatever the platform's
 * default verifier decides for the same host and session.
 */
package com.eltatro.integralwall.f;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

final class PlatformHostnameVerifier implements HostnameVerifier
{
    // 创建时的系统默认主机名校验器
    private final HostnameVerifier defaultVerifier = HttpsURLConnection
            .getDefaultHostnameVerifier();

    /**
     * The factory argument is not stored.
     */
    PlatformHostnameVerifier(ConnectionFactory connectionFactory)
    {
    }

    public final boolean verify(String hostname, SSLSession session)
    {
        return defaultVerifier.verify(hostname, session);
    }

}
