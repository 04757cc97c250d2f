// Replacement for the Square Point of Sale SDK (no registry serves it), written from the app's
// calls: makes the client that talks to the Point of Sale app.
package com.squareup.sdk.pos;

import android.content.Context;

public final class PosSdk {
  private PosSdk() {
  }

  public static PosClient createClient(Context context, String applicationId) {
    return new PosClient(context, applicationId);
  }
}
