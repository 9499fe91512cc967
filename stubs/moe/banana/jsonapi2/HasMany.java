/* A small stand-in for the moshi-jsonapi library (moe.banana.jsonapi2), written for this app: only the members it calls. */
package moe.banana.jsonapi2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** A to-many relationship: its linkages in document order, each with its own meta. */
public final class HasMany<T extends Resource> implements Iterable<ResourceIdentifier> {
    final List<ResourceIdentifier> linkages = new ArrayList<>();

    @Override
    public Iterator<ResourceIdentifier> iterator() {
        return linkages.iterator();
    }

    /** One element per linkage, in order: the included resource it names in the document, or null. */
    @SuppressWarnings("unchecked")
    public List<T> get(ArrayDocument<?> document) {
        List<T> resources = new ArrayList<>();
        for (ResourceIdentifier linkage : linkages) {
            resources.add((T) document.included.get(linkage.type + ":" + linkage.id));
        }
        return resources;
    }
}
