/*
 * Holds preconfigured Gson instances built by one factory method and exposes JSON parsing through
 * the unfiltered one.
 */
package com.bralefen.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;

public class GsonHelper {

    private static final Gson gson = createGson(true, false);
    private static final Gson exposeOnlyGson = createGson(true, true);


    private static final Gson createGson(boolean serializeNulls, boolean excludeFieldsWithoutExposeAnnotation) {
        GsonBuilder gsonBuilder = new GsonBuilder();

        if (serializeNulls) {
            gsonBuilder = gsonBuilder.serializeNulls();
        }

        // Fields or classes marked @Since with a version above 1.0 are skipped.
        gsonBuilder.setVersion(1.0D);
        gsonBuilder.setPrettyPrinting();

        if (excludeFieldsWithoutExposeAnnotation) {
            gsonBuilder.excludeFieldsWithoutExposeAnnotation();
        }

        return gsonBuilder.create();

    }

    public static final <V> V fromJson(String json, Type type) {
        return gson.fromJson(json, type);
    }
}
