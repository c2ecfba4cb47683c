package com.radiusnetworks.proximity.api;

import android.os.AsyncTask;

/**
 * Runs a ConfigurationApi request off the main thread and hands it to the callback on the main
 * thread.
 */
public class ConfigurationAsynchApi extends AsyncTask<Void, Void, ConfigurationApi> {
  private final ConfigurationApi api;
  private final ConfigurationAsynchApiCallback callback;

  public ConfigurationAsynchApi(ConfigurationApi api, ConfigurationAsynchApiCallback callback) {
    this.api = api;
    this.callback = callback;
  }

  @Override
  protected ConfigurationApi doInBackground(Void... params) {
    api.request();
    return api;
  }

  @Override
  protected void onPostExecute(ConfigurationApi result) {
    callback.requestComplete(result);
  }
}
