// Stand-in for SoLoader: native libraries do not load on the JVM, so there is nothing to map.
package com.facebook.soloader;

import android.content.Context;

public final class SoLoader {
  private SoLoader() {
  }

  public static void init(Context context, Object soMapping) {
  }
}
