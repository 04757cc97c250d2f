// Part of the React Native host stand-in: a JavaScript array held as JSON.
package com.facebook.react.bridge;

import org.json.JSONArray;

public class JsonArray implements ReadableArray {
  private final JSONArray json;

  public JsonArray(JSONArray json) {
    this.json = json;
  }

  @Override
  public int size() {
    return json.length();
  }

  @Override
  public String getString(int index) {
    return (String) json.opt(index);
  }
}
