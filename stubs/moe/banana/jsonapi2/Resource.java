/* A small stand-in for the moshi-jsonapi library (moe.banana.jsonapi2), written for this app: only the members it calls. */
package moe.banana.jsonapi2;

/**
 * A JSON:API resource. The fields of a subclass are its attributes, named by their @Json names or
 * else by the field names; its HasMany fields are its relationships.
 */
public abstract class Resource extends ResourceIdentifier {
}
