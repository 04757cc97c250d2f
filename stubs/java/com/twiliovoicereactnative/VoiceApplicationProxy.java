// Stand-in for the Twilio Voice React Native SDK's VoiceApplicationProxy: a calling service, which
// is not rebuilt; the application's create and terminate reach it and it does nothing.
package com.twiliovoicereactnative;

import android.app.Application;

public class VoiceApplicationProxy {
  public VoiceApplicationProxy(Application application) {
  }

  public void onCreate() {
  }

  public void onTerminate() {
  }
}
