/*
 * Converts an object to and from a JSON representation for sharing.
 */
package com.galtavik.android.utils;

public interface ShareableObject {
    void initFromJSONObject(Object jsonObject);
    Object toJSONObject();
}
