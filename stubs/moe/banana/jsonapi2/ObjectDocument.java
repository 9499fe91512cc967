/* A small stand-in for the moshi-jsonapi library (moe.banana.jsonapi2), written for this app: only the members it calls. */
package moe.banana.jsonapi2;

/** A JSON:API document with a single primary resource (null when its data is null or empty). */
public final class ObjectDocument<T> {
    private final T data;

    ObjectDocument(T data) {
        this.data = data;
    }

    public T get() {
        return data;
    }

    @Override
    public String toString() {
        return "ObjectDocument(" + data + ")";
    }
}
