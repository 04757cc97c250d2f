// Part of the React Native host stand-in: a JavaScript object held as JSON, read by @ReactMethods
// and written by native code. As on the bridge, a missing key or a value of another type throws.
package com.facebook.react.bridge;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonMap implements ReadableMap, WritableMap {
  private final JSONObject json;

  public JsonMap() {
    this(new JSONObject());
  }

  public JsonMap(JSONObject json) {
    this.json = json;
  }

  private Object get(String name) {
    if (!json.has(name)) {
      throw new IllegalArgumentException("No such key: " + name);
    }
    Object value = json.opt(name);
    return value == JSONObject.NULL ? null : value;
  }

  @Override
  public boolean hasKey(String name) {
    return json.has(name);
  }

  @Override
  public String getString(String name) {
    return (String) get(name);
  }

  @Override
  public int getInt(String name) {
    return ((Number) get(name)).intValue();
  }

  @Override
  public double getDouble(String name) {
    return ((Number) get(name)).doubleValue();
  }

  @Override
  public ReadableArray getArray(String name) {
    JSONArray array = (JSONArray) get(name);
    return array == null ? null : new JsonArray(array);
  }

  @Override
  public void putString(String key, String value) {
    put(key, value == null ? JSONObject.NULL : value);
  }

  @Override
  public void putInt(String key, int value) {
    put(key, value);
  }

  private void put(String key, Object value) {
    try {
      json.put(key, value);
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
  }

  @Override
  public String toString() {
    return json.toString();
  }
}
