// Stand-in for the app's JavaScript bundle (React Native's JavaScript engine does not run on the
// JVM): it sees the native modules under their names as the bridge shows them to JavaScript, calls
// their @ReactMethods with JSON arguments as the bridge does, adding a Promise or Callback where a
// method takes one, and prints each promise result, callback call and emitted event as one line.
package com.facebook.react.bridge;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JavaScriptStandIn implements DeviceEventManagerModule.RCTDeviceEventEmitter {
  private static final Pattern CALL = Pattern.compile("(\\w+)\\.(\\w+)\\((.*)\\);?");
  private final Map<String, NativeModule> nativeModules = new LinkedHashMap<>();

  public void registerModule(NativeModule module) {
    nativeModules.put(module.getName(), module);
  }

  public NativeModule getNativeModule(String name) {
    return nativeModules.get(name);
  }

  public void runApplication(String appKey) {
    print("running " + appKey + " with native modules " + nativeModules.keySet());
  }

  /**
   * Calls a line such as {@code Module.method("text", 12, {"key": 1}, ["a"])}; false when the line
   * is no call.
   */
  public boolean call(String line) throws Exception {
    Matcher call = CALL.matcher(line.trim());
    if (!call.matches()) {
      return false;
    }
    String name = call.group(1) + "." + call.group(2);
    NativeModule module = nativeModules.get(call.group(1));
    if (module == null) {
      throw new IllegalArgumentException("No native module " + call.group(1));
    }
    JSONArray args = new JSONArray("[" + call.group(3) + "]");
    for (Method method : module.getClass().getMethods()) {
      if (method.getName().equals(call.group(2)) && method.isAnnotationPresent(ReactMethod.class)) {
        method.invoke(module, arguments(name, method.getParameterTypes(), args));
        return true;
      }
    }
    throw new IllegalArgumentException("No @ReactMethod " + name);
  }

  private Object[] arguments(String name, Class<?>[] types, JSONArray args) {
    Object[] values = new Object[types.length];
    int next = 0;
    for (int i = 0; i < types.length; i++) {
      if (types[i] == Promise.class) {
        values[i] = new Promise() {
          @Override
          public void resolve(Object value) {
            print("promise " + name + " resolved " + value);
          }

          @Override
          public void reject(Throwable throwable) {
            print("promise " + name + " rejected " + throwable);
          }
        };
      } else if (types[i] == Callback.class) {
        values[i] = (Callback) results -> print("callback " + name + " " + new JSONArray(Arrays.asList(results)));
      } else {
        values[i] = convert(types[i], args.opt(next++));
      }
    }
    if (next != args.length()) {
      throw new IllegalArgumentException(name + " takes " + next + " arguments");
    }
    return values;
  }

  private static Object convert(Class<?> type, Object value) {
    if (value instanceof JSONObject) {
      return new JsonMap((JSONObject) value);
    } else if (value instanceof JSONArray) {
      return new JsonArray((JSONArray) value);
    } else if (value instanceof Number && (type == int.class || type == Integer.class)) {
      return ((Number) value).intValue();
    } else if (value instanceof Number && (type == double.class || type == Double.class)) {
      return ((Number) value).doubleValue();
    }
    return value == JSONObject.NULL ? null : value;
  }

  @Override
  public void emit(String eventName, Object data) {
    print("event " + eventName + " " + data);
  }

  private static void print(String line) {
    System.out.println("js: " + line);
  }
}
