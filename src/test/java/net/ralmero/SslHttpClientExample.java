/*
 * Shows a caller using the named client against a local MockWebServer. It sets up the client, then
 * waits on its worker thread before sending anything. It then sends a GET and a JSON POST through
 * the client's call factory and prints each method, status code and body.
 */
package net.ralmero;

import java.util.concurrent.CountDownLatch;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Example of a caller: run with mvn -B test -Dtest=SslHttpClientExample.
 */
@RunWith(RobolectricTestRunner.class)
public class SslHttpClientExample {
  @Test
  public void run() throws Exception {
    // Routes Robolectric's captured log output to standard out, so the client's log lines print
    // alongside the results.
    ShadowLog.stream = System.out;
    try (MockWebServer server = new MockWebServer()) {
      // The server answers requests in the order the responses are queued: the first goes to the
      // GET, and the second, with status 201, goes to the POST.
      server.enqueue(new MockResponse().setBody("got it"));
      server.enqueue(new MockResponse().setResponseCode(201).setBody("posted"));

      SslHttpClient client = SslHttpClient.getInstance("Example");
      client.setup(RuntimeEnvironment.getApplication(), "Example", "example-app-key");
      CountDownLatch ready = new CountDownLatch(1);
      // The worker thread runs tasks in the order given, so this countdown runs only after any
      // task queued before it.
      client.runTask(ready::countDown);
      ready.await();

      Request get = new Request.Builder().url(server.url("/items")).build();
      Request post = new Request.Builder().url(server.url("/items"))
          .post(RequestBody.create("{\"name\":\"pen\"}", MediaType.get("application/json"))).build();
      for (Request request : new Request[] {get, post}) {
        // Try-with-resources closes each response after its body is read.
        try (Response response = client.callFactory.newCall(request).execute()) {
          System.out.println(request.method() + " " + response.code() + " " + response.body().string());
        }
      }
    }
  }
}
