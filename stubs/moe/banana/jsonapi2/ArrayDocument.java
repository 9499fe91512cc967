/* A small stand-in for the moshi-jsonapi library (moe.banana.jsonapi2), written for this app: only the members it calls. */
package moe.banana.jsonapi2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** A JSON:API document read as the list of its primary resources, with its included resources by "type:id". */
public final class ArrayDocument<T> extends ArrayList<T> {
    final Map<String, Resource> included = new HashMap<>();
}
