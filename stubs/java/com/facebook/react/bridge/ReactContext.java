// Stand-in for React Native's ReactContext (the host's runtime does not load on the JVM): it
// passes the host activity's lifecycle and results to the listeners that modules add, starts
// activities on the current activity, and hands JavaScript modules out of the JS stand-in.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the listener lists and the current activity, which onHostResume sets and onHostDestroy
 * clears.
 */
public class ReactContext extends ContextWrapper {
  private final List<LifecycleEventListener> lifecycleEventListeners = new CopyOnWriteArrayList<>();
  private final List<ActivityEventListener> activityEventListeners = new CopyOnWriteArrayList<>();
  private final JavaScriptStandIn javaScript = new JavaScriptStandIn();
  private Activity currentActivity;

  public ReactContext(Context base) {
    super(base);
  }

  public void addLifecycleEventListener(LifecycleEventListener listener) {
    lifecycleEventListeners.add(listener);
  }

  public void removeLifecycleEventListener(LifecycleEventListener listener) {
    lifecycleEventListeners.remove(listener);
  }

  public void addActivityEventListener(ActivityEventListener listener) {
    activityEventListeners.add(listener);
  }

  public void removeActivityEventListener(ActivityEventListener listener) {
    activityEventListeners.remove(listener);
  }

  public <T> T getJSModule(Class<T> jsInterface) {
    return jsInterface.cast(javaScript);
  }

  public JavaScriptStandIn getJavaScript() {
    return javaScript;
  }

  public Activity getCurrentActivity() {
    return currentActivity;
  }

  public void startActivityForResult(Intent intent, int code, Bundle bundle) {
    currentActivity.startActivityForResult(intent, code, bundle);
  }

  public void onHostResume(Activity activity) {
    currentActivity = activity;
    for (LifecycleEventListener listener : lifecycleEventListeners) {
      listener.onHostResume();
    }
  }

  public void onHostPause() {
    for (LifecycleEventListener listener : lifecycleEventListeners) {
      listener.onHostPause();
    }
  }

  public void onHostDestroy() {
    for (LifecycleEventListener listener : lifecycleEventListeners) {
      listener.onHostDestroy();
    }
    currentActivity = null;
  }

  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    for (ActivityEventListener listener : activityEventListeners) {
      listener.onActivityResult(activity, requestCode, resultCode, data);
    }
  }
}
