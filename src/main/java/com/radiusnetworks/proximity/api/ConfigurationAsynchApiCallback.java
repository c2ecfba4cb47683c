package com.radiusnetworks.proximity.api;

/**
 * Told on the main thread when a ConfigurationAsynchApi request has finished, failed or not.
 */
public interface ConfigurationAsynchApiCallback {
  void requestComplete(ConfigurationApi request);
}
