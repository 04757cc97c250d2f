// Stand-in for the phone under the app, the device part of the start: it launches the app under
// Robolectric, takes typed lines (JavaScript calls for the JavaScript stand-in, and what a phone's
// user or system does), and after each line does Android's part that Robolectric leaves out:
// started services are created, started and listed as running, stopped ones destroyed and
// unlisted; the main looper runs until the background threads' broadcasts are delivered; the
// activities that the app started and the permissions it asked for are printed.
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.JavaScriptStandIn;
import com.selteren.mobile.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Keeps one activity controller, the service controllers it has started keyed by class name, and
 * the last permission request and activity-for-result it has seen, so that a later allow, deny or
 * result line answers them. Each typed line runs handle and then settle, which loops the main
 * looper and these checks until they stay quiet.
 */
public final class Phone {
  private static final long QUIET_MILLIS = 300;
  private static final long MAX_SETTLE_MILLIS = 10000;
  // How Android's permission screen is started and how it answers the activity.
  private static final String PERMISSIONS_ACTION = "android.content.pm.action.REQUEST_PERMISSIONS";
  private static final String PERMISSIONS_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
  private static final String PERMISSIONS_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";
  private static final String PERMISSIONS_WHO = "@android:requestPermissions:";

  private final Recorder recorder = Recorder.install();
  private final Application app = RuntimeEnvironment.getApplication();
  private final Meter meter = new Meter();
  private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
  private ActivityController<MainActivity> controller;
  private ShadowActivity.PermissionsRequest shownRequest;
  private ShadowActivity.PermissionsRequest answeredRequest;
  private ShadowActivity.IntentForResult lastForResult;
  private int startId;
  private boolean resumed;

  private Phone() {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    resumed = true;
    settle();
  }

  /**
   * Launches the app in a fresh process.
   */
  public static Phone launch() throws IllegalAccessException {
    newProcess();
    return new Phone();
  }

  /**
   * Clears what the app's earlier launches in this JVM left in static fields, as a new process
   * starts without it.
   */
  public static void newProcess() throws IllegalAccessException {
    for (Class<?> owner : new Class<?>[]{LocalBroadcastManager.class,
        galsaren.s600.api.service.ApiService.class, galsaren.s700.api.service.ApiService.class}) {
      for (Field field : owner.getDeclaredFields()) {
        if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
          field.setAccessible(true);
          // Only these three classes' non-final static fields are reset, booleans to false, other
          // primitives to 0 and objects to null; their final statics and every other class keep
          // what earlier launches left, unlike in a new process.
          field.set(null, field.getType() == boolean.class ? Boolean.FALSE : field.getType().isPrimitive() ? 0 : null);
        }
      }
    }
    ShadowBluetoothDevice.reset();
  }

  public MainActivity activity() {
    return controller.get();
  }

  public JavaScriptStandIn javaScript() {
    return ((ReactApplication) app).getReactNativeHost().getReactApplicationContext().getJavaScript();
  }

  /**
   * Does what the line says, then Android's part; gives the lines printed meanwhile.
   */
  public List<String> type(String line) {
    int from = recorder.size();
    try {
      handle(line.trim());
    } catch (InvocationTargetException e) {
      System.out.println("error: " + e.getCause());
    } catch (Exception e) {
      System.out.println("error: " + e);
    }
    settle();
    return recorder.since(from);
  }

  private void handle(String line) throws Exception {
    String[] words = line.split("\\s+");
    switch (words[0]) {
      case "":
        break;
      case "bluetooth":
        switchBluetooth(words[1].equals("on"));
        break;
      case "allow":
      case "deny":
        answerPermissionRequest(words[0].equals("allow"));
        break;
      case "result":
        deliverResult(words);
        break;
      case "uninstall":
        uninstallPaymentApps();
        break;
      case "pause":
        if (resumed) {
          controller.pause();
          resumed = false;
        }
        break;
      case "resume":
        if (!resumed) {
          controller.resume();
          resumed = true;
        }
        break;
      case "destroy":
        if (resumed) {
          controller.pause();
          resumed = false;
        }
        controller.stop().destroy();
        break;
      case "reopen":
        if (activity().isDestroyed()) {
          controller = Robolectric.buildActivity(MainActivity.class).setup();
          resumed = true;
        }
        break;
      case "meter":
        if (line.equals("meter drop")) {
          meter.drop();
        } else {
          meter.send(line.substring("meter".length()).trim());
        }
        break;
      default:
        if (!javaScript().call(line)) {
          System.out.println("phone: unknown line: " + line);
        }
    }
  }

  /**
   * The adapter goes through its turning state to off or on, and each change is broadcast.
   */
  private void switchBluetooth(boolean on) {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    int[] states = on ? new int[]{BluetoothAdapter.STATE_TURNING_ON, BluetoothAdapter.STATE_ON}
        : new int[]{BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF};
    for (int state : states) {
      shadowOf(adapter).setState(state);
      // Android's broadcast also carries EXTRA_PREVIOUS_STATE; this one carries only EXTRA_STATE.
      app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
    }
    System.out.println("phone: bluetooth " + (on ? "on" : "off"));
  }

  private void answerPermissionRequest(boolean allow) {
    ShadowActivity.PermissionsRequest request = shadowOf(activity()).getLastRequestedPermission();
    if (request == null || request == answeredRequest) {
      System.out.println("phone: no permission request to answer");
      return;
    }
    answeredRequest = request;
    int[] results = new int[request.requestedPermissions.length];
    // Every permission in the request gets the same answer, where Android's user answers each one;
    // a denial revokes nothing granted before.
    Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
    if (allow) {
      shadowOf(app).grantPermissions(request.requestedPermissions);
    }
    System.out.println("phone: " + (allow ? "allowed " : "denied ") + request.requestCode);
    Intent answer = new Intent().putExtra(PERMISSIONS_NAMES, request.requestedPermissions).putExtra(PERMISSIONS_RESULTS, results);
    shadowOf(activity()).internalCallDispatchActivityResult(PERMISSIONS_WHO, request.requestCode, Activity.RESULT_OK, answer);
  }

  /**
   * "result ok|canceled|CODE [key=value ...]": the last activity started for a result answers, with
   * the extras given, or with no data when none are.
   */
  private void deliverResult(String[] words) {
    if (lastForResult == null) {
      System.out.println("phone: no activity started for a result");
      return;
    }
    int resultCode = words[1].equals("ok") ? Activity.RESULT_OK
        : words[1].equals("canceled") ? Activity.RESULT_CANCELED : Integer.parseInt(words[1]);
    Intent data = null;
    for (int i = 2; i < words.length; i++) {
      String[] extra = words[i].split("=", 2);
      // Each extra is put as a String, whatever type the answering app would send; with no
      // key=value words, data stays null.
      data = data == null ? new Intent() : data;
      data.putExtra(extra[0], extra[1]);
    }
    int requestCode = lastForResult.requestCode;
    lastForResult = null;
    System.out.println("phone: result " + resultCode + " for request " + requestCode);
    shadowOf(activity()).callOnActivityResult(requestCode, resultCode, data);
  }

  /**
   * From now on, starting an activity that no installed app has throws ActivityNotFoundException,
   * as Android does; of the apps that the app starts, the payment apps are missing, while the
   * store and the system's battery optimisation request stay.
   */
  private void uninstallPaymentApps() throws PackageManager.NameNotFoundException {
    shadowOf(app).checkActivities(true);
    install(new ComponentName("com.android.vending", "com.android.vending.Store"), Intent.ACTION_VIEW, "market");
    install(new ComponentName("com.android.settings", "com.android.settings.BatteryOptimization"),
        Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, "package");
    System.out.println("phone: payment apps not installed");
  }

  private void install(ComponentName activity, String action, String scheme) throws PackageManager.NameNotFoundException {
    IntentFilter filter = new IntentFilter(action);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    filter.addDataScheme(scheme);
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, filter);
  }

  /**
   * Runs Android's part until nothing has happened for QUIET_MILLIS.
   */
  public void settle() {
    long start = System.currentTimeMillis();
    long quietSince = start;
    ShadowLooper looper = shadowOf(Looper.getMainLooper());
    while (System.currentTimeMillis() - quietSince < QUIET_MILLIS && System.currentTimeMillis() - start < MAX_SETTLE_MILLIS) {
      try {
        boolean busy = !looper.isIdle();
        looper.idle();
        busy |= runServices() | showStartedActivities() | showPermissionRequest() | meter.poll();
        if (busy) {
          quietSince = System.currentTimeMillis();
        } else {
          Thread.sleep(10);
        }
      } catch (Exception e) {
        System.out.println("error: " + e);
      }
    }
  }

  private boolean runServices() throws ClassNotFoundException {
    boolean changed = false;
    Intent intent;
    while ((intent = shadowOf(app).getNextStartedService()) != null) {
      String name = intent.getComponent().getClassName();
      ServiceController<? extends Service> service = services.get(name);
      if (service == null) {
        service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
        services.put(name, service);
      }
      // One counter gives start ids to every service here, where Android counts them per service;
      // flags are always 0.
      service.withIntent(intent).startCommand(0, ++startId);
      System.out.println("phone: service started " + name);
      changed = true;
    }
    while ((intent = shadowOf(app).getNextStoppedService()) != null) {
      ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
      if (service != null) {
        service.destroy();
        System.out.println("phone: service destroyed " + intent.getComponent().getClassName());
        changed = true;
      }
    }
    if (changed) {
      List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
      for (String name : services.keySet()) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, name);
        running.add(info);
      }
      shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
    }
    return changed;
  }

  private boolean showStartedActivities() {
    boolean started = false;
    ShadowActivity.IntentForResult start;
    while ((start = shadowOf(app).getNextStartedActivityForResult()) != null) {
      Intent intent = start.intent;
      if (PERMISSIONS_ACTION.equals(intent.getAction())) {
        // The permission screen is reported by showPermissionRequest instead, and answered through
        // allow or deny.
        continue;
      }
      String target = intent.getComponent() != null ? intent.getComponent().flattenToShortString()
          : intent.getAction() + (intent.getData() != null ? " " + intent.getData() : "");
      StringBuilder extras = new StringBuilder();
      Bundle bundle = intent.getExtras();
      for (String key : bundle == null ? new TreeSet<String>() : new TreeSet<>(bundle.keySet())) {
        Object value = bundle.get(key);
        extras.append(' ').append(key).append('=').append(value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
      }
      if (start.requestCode >= 0) {
        lastForResult = start;
      }
      System.out.println("phone: activity started " + target + extras
          + (start.requestCode >= 0 ? " for result " + start.requestCode : ""));
      started = true;
    }
    return started;
  }

  private boolean showPermissionRequest() {
    ShadowActivity.PermissionsRequest request = shadowOf(activity()).getLastRequestedPermission();
    if (request == null || request == shownRequest) {
      return false;
    }
    shownRequest = request;
    System.out.println("phone: permission request " + request.requestCode + " " + Arrays.toString(request.requestedPermissions));
    return true;
  }
}
