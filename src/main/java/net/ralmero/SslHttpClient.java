/*
 * Builds HTTP clients whose TLS connections trust only certificates loaded into an in-memory key
 * store from base64 strings. getInstance keeps one instance per normalized name. The setup entry
 * points all reach setupWithClientFactory, which runs the base setup and then hands runTask a task
 * that runs its body at most once per instance. That task gets the socket factory built from
 * DEFAULT_TRUST, builds a separate trust manager from its own certificate list, and installs a
 * callFactory that makes OkHttp calls with both.
 */
package net.ralmero;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

import okio.Buffer;
import okio.ByteString;

import util.Provider;
import util.Providers;

/**
 * HTTP client whose connections trust only a fixed set of certificates.
 */
public class SslHttpClient extends BaseClient {
  public static final String TAG = StringTable.Lookup.decode(
    "",
    ""
  );
  public static final String CLASS_NAME = SslHttpClient.class.getName();
  public static final Logger LOG = Logger.getInstance();

  /**
   * Shared by every instance through getDefaultSocketFactory, and holds a single certificate.
   */
  public static final SslContextBuilder DEFAULT_TRUST = new SslContextBuilder()
      .addCertificate(StringTable.Lookup.decode(
      "",
      ""
    ));

  /**
   * All instances, keyed by normalized client name.
   */
  public static Map<String, SslHttpClient> instances = new HashMap<>();

  /**
   * Cached after the first successful build. If buildSslContext returns null, calling
   * getSocketFactory on it throws. The exception is logged and this field stays null, so the next
   * call tries again.
   */
  public SSLSocketFactory socketFactory;
  /**
   * Set by the setup task once it has run, whether or not a callFactory was installed.
   */
  public boolean initialized = false;

  public SslHttpClient(String clientName) {
    super(clientName);
  }

  /**
   * Gets the instance for the given client name, creating it if needed.
   *
   * @return The instance for the normalized name.
   */
  public static synchronized SslHttpClient getInstance(String clientName) {
    // Normalizing before the lookup lets differently written names share one instance. The
    // synchronized method keeps two threads from creating two instances for one name.
    clientName = NameNormalizer.normalize(clientName);
    SslHttpClient clientObj = instances.get(clientName);
    if (clientObj == null) {
      clientObj = new SslHttpClient(clientName);
      instances.put(clientName, clientObj);
    }
    return clientObj;
  }

  public static String getClassName() {
    return CLASS_NAME;
  }

  public static Logger getLogger() {
    return LOG;
  }

  public static SslHttpClient getDefaultInstance() {
    return SslHttpClient.getInstance(null);
  }

  public SSLSocketFactory createSocketFactory(SslContextBuilder sslContextBuilder) {
    // A null builder returns null without touching the cached factory.
    if (sslContextBuilder == null) {
      return null;
    }
    // The builder is used only until a factory has been cached. After that, any builder passed in
    // is ignored and the cached factory is returned.
    if (this.socketFactory == null) {
      try {
        this.socketFactory = sslContextBuilder.buildSslContext().getSocketFactory();
        LOG.info(CLASS_NAME, StringTable.Lookup.decode(
          "",
          ""
        ));
      } catch (Exception e) {
        LOG.error(CLASS_NAME, e.getMessage(), e);
      }
    }
    return this.socketFactory;
  }

  public synchronized BaseClient setupWithClient(Context acontext, String aclientName, String aappKey, final Provider<OkHttpClient> aclient) {
    return setupWithClientFactory(acontext, aclientName, aappKey, aclient);
  }

  public synchronized BaseClient setupWithClientFactory(Context acontext, String aclientName, String aappKey, final Provider<OkHttpClient> aclient) {
    // The base setup runs at once, before the task is handed to runTask.
    super.setup(acontext, aclientName, aappKey);
    final SslHttpClient client = this;
    // Builds, once, a call factory whose client uses the pinned socket factory.
    runTask(new Runnable() {
      @Override
      public void run() {
        // Once the task has run, repeated setup calls do nothing further.
        if (!client.initialized) {
          final SSLSocketFactory sslSocketFactory = getDefaultSocketFactory();
          if (null != sslSocketFactory) {
            try {
              CertificateFactory cf = CertificateFactory.getInstance(StringTable.Lookup.decode(
                "",
                ""));
              TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
              KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
              keyStore.load(null, null);
              // Entries get the aliases "1", "2" and so on, one per certificate, so no certificate
              // overwrites another.
              Integer i = 1;
              List<String> aProposedTrustPeers = new ArrayList<>();
              aProposedTrustPeers.add(StringTable.Lookup.decode(
                "",
                ""));
              for (String cert : aProposedTrustPeers) {
                InputStream certificateInputStream = new Buffer().write(ByteString.decodeBase64(cert)).inputStream();
                X509Certificate ca = (X509Certificate) cf.generateCertificate(certificateInputStream);
                keyStore.setCertificateEntry(i.toString(), ca);
                i = i + 1;
              }
              tmf.init(keyStore);

              TrustManager[] trustManagers = tmf.getTrustManagers();
              // OkHttp's sslSocketFactory needs exactly one X509TrustManager. The
              // IllegalStateException is not caught below, so it leaves run before initialized is
              // set.
              if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                throw new IllegalStateException(StringTable.Lookup.decode(
                  "",
                  ""
                ) + Arrays.toString(trustManagers));
              }
              final X509TrustManager trustManager = (X509TrustManager) trustManagers[0];

              // Each get starts from the supplied client's builder when one is given, or a new
              // builder otherwise. Both get the default socket factory paired with this key
              // store's trust manager.
              final Provider<OkHttpClient> okHttpClient = Providers.of(() ->
                  ((aclient != null) ? aclient.get().newBuilder() : (new OkHttpClient.Builder()))
                    .sslSocketFactory(sslSocketFactory, trustManager)
                    .build());
              // Each request asks the provider for a client and then creates the call on it.
              client.callFactory = rq -> okHttpClient.get().newCall(rq);
            } catch (GeneralSecurityException | IOException e) {
              getLogger().error(getClassName(), e.getMessage(), e);
            }
          } else {
            getLogger().warn(getClassName(),
              StringTable.Lookup.decode(
                "",
                ""
              ));
          }
          // Reached after success and after a logged security or IO failure alike, so those
          // failures are not retried.
          client.initialized = true;
        }
      }
    });
    return this;
  }

  /**
   * Gets the socket factory built from the default trusted certificates.
   *
   * @return The SSLSocketFactory, or null if it could not be built.
   */
  public SSLSocketFactory getDefaultSocketFactory() {
    return createSocketFactory(DEFAULT_TRUST);
  }

  @Override
  public synchronized BaseClient setup(final Context acontext, final String aclientName, final String aappKey) {
    // Passing null as the client means a fresh OkHttpClient.Builder is used.
    return setupWithClientFactory(acontext, aclientName, aappKey, null);
  }

  public static class SslContextBuilder {
    /**
     * Each entry is base64 text that is decoded and parsed as an X.509 certificate, in insertion
     * order.
     */
    public final List<String> certificates = new ArrayList<String>();

    public SSLContext buildSslContext() {
      try {
        CertificateFactory cf = CertificateFactory.getInstance(StringTable.Lookup.decode("", ""));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(null, null);
        Integer i = 1;
        for (String cert : certificates) {
          InputStream certificateInputStream = new Buffer().write(ByteString.decodeBase64(cert)).inputStream();
          X509Certificate ca = (X509Certificate) cf.generateCertificate(certificateInputStream);
          keyStore.setCertificateEntry(i.toString(), ca);
          i=i+1;
        }
        tmf.init(keyStore);

        SSLContext sslContext = SSLContext.getInstance(StringTable.Lookup.decode("", ""));
        // Null key managers and a null SecureRandom let JSSE use the installed provider's
        // defaults. Trust comes only from this key store.
        sslContext.init(null, tmf.getTrustManagers(), null);

        return sslContext;
      } catch (GeneralSecurityException | IOException e) {
        getLogger().error(getClassName(), e.getMessage(), e);
      }
      // Reached only after a security or IO failure has been logged.
      return null;
    }

    public SslContextBuilder addCertificate(String certificate) {
      // Returns this so calls can chain, as in DEFAULT_TRUST.
      certificates.add(certificate);
      return this;
    }
  }
}
