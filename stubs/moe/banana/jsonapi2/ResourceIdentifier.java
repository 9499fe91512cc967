/* A small stand-in for the moshi-jsonapi library (moe.banana.jsonapi2), written for this app: only the members it calls. */
package moe.banana.jsonapi2;

/** A resource's type and id, with its meta kept undecoded; a linkage of a relationship is one of these. */
public class ResourceIdentifier {
    String id;
    String type;
    JsonBuffer<?> meta;

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public JsonBuffer<?> getMeta() {
        return meta;
    }
}
