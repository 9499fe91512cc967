/* A small stand-in for the moshi-jsonapi library (moe.banana.jsonapi2), written for this app: only the members it calls. */
package moe.banana.jsonapi2;

import com.squareup.moshi.JsonAdapter;

/** A JSON value kept as read (maps, lists, strings, numbers), decoded when the caller names its adapter. */
public final class JsonBuffer<T> {
    private final Object value;

    JsonBuffer(Object value) {
        this.value = value;
    }

    public T get(JsonAdapter<T> adapter) {
        return adapter.fromJsonValue(value);
    }
}
