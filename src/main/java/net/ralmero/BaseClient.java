package net.ralmero;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.OkHttpClient;

/**
 * Base of the named clients: keeps the setup values and runs the client's tasks.
 */
public class BaseClient {
  public String clientName;
  public Context context;
  public String appKey;

  /**
   * Factory for the client's requests; a plain OkHttpClient until setup replaces it.
   */
  public Call.Factory callFactory = new OkHttpClient();

  /**
   * The client's one worker thread: tasks run on it in the order they are given.
   */
  public final ExecutorService executor = Executors.newSingleThreadExecutor();

  public BaseClient(String clientName) {
    this.clientName = clientName;
  }

  public synchronized BaseClient setup(Context context, String clientName, String appKey) {
    this.context = context;
    this.clientName = clientName;
    this.appKey = appKey;
    return this;
  }

  public void runTask(Runnable task) {
    executor.execute(task);
  }
}
