/*
 * Base for callbacks on string responses: it names a class to parse into and receives the parsed
 * object. createType builds a ParameterizedType at runtime, such as BaseResponse with a given data
 * class, so a JSON parser can see the full generic type.
 */
package com.bralefen.net.request;

import com.bralefen.net.ResponseCallback;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class  JsonCallback implements ResponseCallback<String> {
    public abstract Class getParseClass();
    public abstract void onDataReturn(Object returnData, String response);
    static ParameterizedType createType(final Class rawType, final Type... typeArguments) {
        return new ParameterizedType() {
            @Override
            public Type getRawType() {
                return rawType;
            }

            @Override
            public Type getOwnerType() {
                // A null owner marks the type as top-level.
                return null;
            }

            @Override
            public Type[] getActualTypeArguments() {
                return typeArguments;
            }
        };
    }
}
