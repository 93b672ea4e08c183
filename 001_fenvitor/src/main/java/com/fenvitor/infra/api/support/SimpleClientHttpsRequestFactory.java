/*
 * A Spring request factory that builds each HTTPS connection's socket factory from its SSL bundle
 * and resets the hostname verifier to the JVM default. Plain HTTP connections get only the
 * parent's setup.
 */
package com.fenvitor.infra.api.support;

import java.io.IOException;
import java.net.HttpURLConnection;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import lombok.Data;
import org.springframework.boot.ssl.SslBundle;
import org.springframework.boot.ssl.SslBundleKey;
import org.springframework.boot.ssl.SslOptions;
import org.springframework.boot.ssl.SslStoreBundle;
import org.springframework.http.client.SimpleClientHttpRequestFactory;

@Data
public class SimpleClientHttpsRequestFactory extends SimpleClientHttpRequestFactory {
    private SslBundle sslBundle;

    public SimpleClientHttpsRequestFactory() {
        // Starts with a bundle that has no stores, key or options; the Lombok-generated setter can
        // replace it.
        this.sslBundle = SslBundle.of(SslStoreBundle.NONE, SslBundleKey.NONE, SslOptions.NONE);
    }

    @Override
    protected void prepareConnection(HttpURLConnection connection, String httpMethod) throws IOException {
        super.prepareConnection(connection, httpMethod);
        if (connection instanceof HttpsURLConnection secureConnection) {
            // 由SSL bundle创建套接字工厂，主机名按默认规则校验
            SSLSocketFactory socketFactory = sslBundle.createSslContext().getSocketFactory();
            secureConnection.setSSLSocketFactory(socketFactory);
            secureConnection.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
        }
    }
}
