/*
 * Builds Services instances backed by OkHttp clients. getService takes its base URL from
 * preferences, falling back to a constant, and uses a client that trusts only a CA certificate
 * bundled as a raw resource and logs full bodies. getServiceFcm uses a plain client that keeps the
 * platform's default trust. Each call builds a new Retrofit and OkHttpClient, with nothing cached
 * between calls.
 */
package com.alvatia.library.http;

import android.content.Context;

import com.alvatia.library.R;
import com.alvatia.library.util.PreferenceUtil;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ServicesFactory {
    /**
     * Used only when the preference holds no value; Retrofit rejects a base URL whose path does
     * not end in "/", so a stored value needs one too.
     */
    private static final String BASE_URL_V2 = "https://api2.backend.example/api/v1/";

    public static Services getService(Context context) {
        String url = PreferenceUtil.getPref(context).getString(PreferenceUtil.BASE_URL, BASE_URL_V2);
        return new Retrofit.Builder().baseUrl(url)
                .client(generateClient(context))
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(Services.class);
    }

    /**
     * Sets timeouts only, with no logging or custom trust; it is used by getServiceFcm.
     */
    private static OkHttpClient generateClient() {
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();

        clientBuilder.connectTimeout(60, TimeUnit.SECONDS);
        clientBuilder.readTimeout(60, TimeUnit.SECONDS);
        clientBuilder.writeTimeout(60, TimeUnit.SECONDS);

        return clientBuilder.build();
    }

    private static OkHttpClient generateClient(Context context) {
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();

        try {
            SSLContext sslContext = getSSLConfig(context);
            clientBuilder.sslSocketFactory(sslContext.getSocketFactory());
        } catch (CertificateException | IOException | KeyStoreException | NoSuchAlgorithmException |
                 KeyManagementException e) {
            // The error is only printed and the client is still built without the custom socket
            // factory, so requests go out under default trust instead of failing.
            e.printStackTrace();
        }

        HttpLoggingInterceptor loggingInterceptor =
                new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY);
        // Keep the server key out of the logs
        loggingInterceptor.redactHeader("Authorization");

        clientBuilder.addInterceptor(loggingInterceptor)
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS);

        return clientBuilder.build();
    }

    private static SSLContext getSSLConfig(Context context) throws CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
        SSLContext sslContext;

        final CertificateFactory cf = CertificateFactory.getInstance("X.509");

        // Load the bundled CA certificate
        Certificate ca;
        // Try-with-resources closes the raw resource stream even if parsing the certificate
        // throws.
        try (InputStream caInput = context.getResources().openRawResource(R.raw.ssl_mvicall_22_12_2022_02)) {
            ca = cf.generateCertificate(caInput);
        }
        String keyStoreType = KeyStore.getDefaultType();
        KeyStore keyStore = KeyStore.getInstance(keyStoreType);
        // Loading with nulls creates an empty key store, which setCertificateEntry needs before it
        // can add an entry.
        keyStore.load(null, null);
        // This is the only entry, so the trust manager accepts only server chains that lead to
        // this certificate.
        keyStore.setCertificateEntry("ca", ca);

        // Create a TrustManager that trusts the CAs in our KeyStore
        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
        tmf.init(keyStore);

        // Create an SSLContext that uses our TrustManager
        sslContext = SSLContext.getInstance("TLS");
        // Null key managers mean no client certificate is offered, and a null SecureRandom selects
        // the default source.
        sslContext.init(null, tmf.getTrustManagers(), null);
        return sslContext;
    }

    /**
     * The public endpoint fcm.googleapis.com chains to the platform's trusted certificates, not to
     * the bundled one, so this uses the plain client with the platform's default trust.
     */
    public static Services getServiceFcm(Context context) {
        return new Retrofit.Builder().baseUrl("https://fcm.googleapis.com/")
                .client(generateClient())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(Services.class);
    }
}
