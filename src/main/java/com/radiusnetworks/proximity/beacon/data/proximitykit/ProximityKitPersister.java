/*
 * Loads the kit from the licensed kit URL with the API token (sent as
 * `Authorization: Token token="..."`) off the main thread, then, on the main thread, sets it on
 * the manager with Kit.fromJson and calls didSync. Any failure (no configuration, a status other
 * than 200, a body Kit.fromJson cannot read, no connection) calls didFailSync instead.
 */
package com.radiusnetworks.proximity.beacon.data.proximitykit;

import android.content.Context;
import android.os.AsyncTask;

import com.radiusnetworks.proximity.ProximityKitManager;
import com.radiusnetworks.proximity.ProximityKitSyncException;
import com.radiusnetworks.proximity.ProximityKitSyncNotifier;
import com.radiusnetworks.proximity.api.JsonRequest;
import com.radiusnetworks.proximity.licensing.Configuration;
import com.radiusnetworks.proximity.licensing.LicenseManager;
import com.radiusnetworks.proximity.model.Kit;

public class ProximityKitPersister {
  private final ProximityKitManager manager;
  private final LicenseManager licenseManager;

  public ProximityKitPersister(ProximityKitManager manager, LicenseManager licenseManager, Context context) {
    this.manager = manager;
    this.licenseManager = licenseManager;
  }

  public void loadKitFromCloud(final ProximityKitSyncNotifier notifier) {
    final Configuration configuration = licenseManager.getConfiguration();
    final String url = configuration.getKitUrl();
    final String token = configuration.getApiToken();
    new AsyncTask<Void, Void, Object>() {
      @Override
      protected Object doInBackground(Void... params) {
        try {
          if (url == null || token == null) {
            throw new ProximityKitSyncException("No kit URL or API token configured");
          }
          JsonRequest request = JsonRequest.send(url, token, null);
          if (request.getResponseCode() != 200) {
            throw new ProximityKitSyncException("Kit request to " + url + " returned HTTP " + request.getResponseCode());
          }
          return Kit.fromJson(request.getBody());
        } catch (ProximityKitSyncException e) {
          return e;
        } catch (Exception e) {
          return new ProximityKitSyncException(e);
        }
      }

      @Override
      protected void onPostExecute(Object result) {
        if (result instanceof Kit) {
          manager.setKit((Kit) result);
          notifier.didSync();
        } else {
          notifier.didFailSync((Exception) result);
        }
      }
    }.execute();
  }
}
