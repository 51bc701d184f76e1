/*
 * Parses a JSON array into a typed ArrayList: it reads the array as JsonObject elements first,
 * then converts each element to classOfT, because the element type would otherwise be lost to
 * erasure.
 */
package com.library.common;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class GsonUtil {
    public static <T> ArrayList<T> jsonToArrayList(String json, Class<T> classOfT) {
        Type type = new TypeToken<ArrayList<JsonObject>>(){}.getType();
        ArrayList<JsonObject> jsonObjs = new Gson().fromJson(json, type);

        ArrayList<T> arrayList = new ArrayList<T>();
        for (JsonObject jsonObj : jsonObjs) {
            arrayList.add(new Gson().fromJson(jsonObj, classOfT));
        }
        return arrayList;
    }

}
