/*
 * Tests SslHttpClient under Robolectric in three ways. Names must map to shared instances. Setup
 * must leave a client that can carry requests to a MockWebServer and that has logged at error and
 * warn level. Bad input to socket-factory and SSL-context building must yield null.
 */
package net.ralmero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SslHttpClientTest {
  /**
   * Returns true if any captured log entry under the client's CLASS_NAME tag has the given
   * priority, for example Log.ERROR.
   */
  static boolean logged(int type) {
    return ShadowLog.getLogsForTag(SslHttpClient.CLASS_NAME).stream().anyMatch(item -> item.type == type);
  }

  @Test
  public void namedInstances() {
    // Names that differ only in case and surrounding spaces are expected to give the same
    // instance, and a null name is expected to give the default instance.
    assertSame(SslHttpClient.getInstance("Shop"), SslHttpClient.getInstance(" shop "));
    assertNotSame(SslHttpClient.getInstance("shop"), SslHttpClient.getInstance("bank"));
    assertSame(SslHttpClient.getInstance(null), SslHttpClient.getDefaultInstance());
  }

  @Test
  public void setupCarriesRequests() throws Exception {
    SslHttpClient client = SslHttpClient.getInstance("setup");
    client.setup(RuntimeEnvironment.getApplication(), "setup", "key");
    CountDownLatch done = new CountDownLatch(1);
    client.runTask(done::countDown);
    // Fails the test if the worker has not reached this task within 10 seconds.
    assertTrue(done.await(10, TimeUnit.SECONDS));
    assertTrue(client.initialized);
    assertTrue(logged(Log.ERROR));
    assertTrue(logged(Log.WARN));

    try (MockWebServer server = new MockWebServer()) {
      server.enqueue(new MockResponse().setBody("hello"));
      Request request = new Request.Builder().url(server.url("/")).build();
      try (Response response = client.callFactory.newCall(request).execute()) {
        assertEquals("hello", response.body().string());
      }
    }
  }

  @Test
  public void errorPaths() {
    // A null argument and an empty certificate are each expected to give null rather than throw.
    assertNull(SslHttpClient.getInstance("errors").createSocketFactory(null));
    assertNull(new SslHttpClient.SslContextBuilder().addCertificate("").buildSslContext());
    assertTrue(logged(Log.ERROR));
  }
}
