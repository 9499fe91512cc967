/* A small stand-in for the moshi-jsonapi library (moe.banana.jsonapi2), written for this app: only the members it calls. */
package moe.banana.jsonapi2;

import com.squareup.moshi.Json;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Makes Moshi read ArrayDocument, ObjectDocument, a Resource or a List of resources from a JSON:API
 * document, and write any of them as {"data": resource or [resources]}, each resource written as
 * {"type", "id" (when set), "attributes"}. Resources are decoded by the @JsonApi type of the classes
 * given to add(); an included resource of another type is skipped.
 */
public final class ResourceAdapterFactory implements JsonAdapter.Factory {
    private final Map<String, Class<?>> types = new HashMap<>();

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private final ResourceAdapterFactory factory = new ResourceAdapterFactory();

        @SafeVarargs
        public final Builder add(Class<? extends Resource>... classes) {
            for (Class<? extends Resource> c : classes) {
                factory.types.put(c.getAnnotation(JsonApi.class).type(), c);
            }
            return this;
        }

        public ResourceAdapterFactory build() {
            return factory;
        }
    }

    @Override
    public JsonAdapter<?> create(Type type, Set<? extends Annotation> annotations, Moshi moshi) {
        Class<?> raw = Types.getRawType(type);
        boolean document = raw == ArrayDocument.class || raw == ObjectDocument.class || Resource.class.isAssignableFrom(raw)
                || (Collection.class.isAssignableFrom(raw)
                && Resource.class.isAssignableFrom(Types.getRawType(Types.collectionElementType(type, Collection.class))));
        return document ? new DocumentAdapter(raw, moshi) : null;
    }

    private final class DocumentAdapter extends JsonAdapter<Object> {
        private final Class<?> raw;
        private final Moshi moshi;

        DocumentAdapter(Class<?> raw, Moshi moshi) {
            this.raw = raw;
            this.moshi = moshi;
        }

        @Override
        public Object fromJson(JsonReader reader) throws IOException {
            Map<?, ?> document = (Map<?, ?>) reader.readJsonValue();
            // Unlike moshi-jsonapi, which reads a document's errors into the document for the
            // caller to check, this stub throws a JsonDataException as soon as the document has an
            // "errors" member.
            if (document.containsKey("errors")) {
                throw new JsonDataException("JSON:API errors: " + document.get("errors"));
            }
            ArrayDocument<Resource> resources = new ArrayDocument<>();
            for (Object included : list(document.get("included"))) {
                Class<?> c = types.get(((Map<?, ?>) included).get("type"));
                if (c != null) {
                    Resource resource = read((Map<?, ?>) included, c);
                    resources.included.put(resource.type + ":" + resource.id, resource);
                }
            }
            for (Object data : list(document.get("data"))) {
                Class<?> c = types.get(((Map<?, ?>) data).get("type"));
                if (c == null) {
                    throw new JsonDataException("Unknown type of resource: " + ((Map<?, ?>) data).get("type"));
                }
                resources.add(read((Map<?, ?>) data, c));
            }
            if (raw == ArrayDocument.class || Collection.class.isAssignableFrom(raw)) {
                return resources;
            }
            Resource first = resources.isEmpty() ? null : resources.get(0);
            // Only the first primary resource is kept here, and the included resources are dropped
            // when an ObjectDocument or a bare Resource is asked for. moshi-jsonapi's
            // ObjectDocument keeps its included resources, so its relationships can be resolved
            // against them, while HasMany.get in this stub needs an ArrayDocument.
            return raw == ObjectDocument.class ? new ObjectDocument<>(first) : first;
        }

        private List<?> list(Object value) {
            return value instanceof List ? (List<?>) value : value == null ? Collections.emptyList() : Collections.singletonList(value);
        }

        private Resource read(Map<?, ?> json, Class<?> c) throws IOException {
            Map<?, ?> attributes = json.get("attributes") == null ? Collections.emptyMap() : (Map<?, ?>) json.get("attributes");
            Map<?, ?> relationships = json.get("relationships") == null ? Collections.emptyMap() : (Map<?, ?>) json.get("relationships");
            try {
                Resource resource = (Resource) c.getDeclaredConstructor().newInstance();
                identify(resource, json);
                for (Field field : fields(c)) {
                    if (field.getType() == HasMany.class) {
                        Map<?, ?> relationship = (Map<?, ?>) relationships.get(name(field));
                        if (relationship != null && relationship.get("data") != null) {
                            HasMany<?> hasMany = new HasMany<>();
                            for (Object linkage : list(relationship.get("data"))) {
                                hasMany.linkages.add(identify(new ResourceIdentifier(), (Map<?, ?>) linkage));
                            }
                            field.set(resource, hasMany);
                        }
                    } else if (attributes.get(name(field)) != null) {
                        field.set(resource, moshi.adapter(field.getGenericType()).fromJsonValue(attributes.get(name(field))));
                    }
                }
                return resource;
            } catch (ReflectiveOperationException e) {
                throw new JsonDataException("Cannot make a " + c.getName() + ": " + e);
            }
        }

        private ResourceIdentifier identify(ResourceIdentifier identifier, Map<?, ?> json) {
            identifier.id = (String) json.get("id");
            identifier.type = (String) json.get("type");
            identifier.meta = json.get("meta") == null ? null : new JsonBuffer<>(json.get("meta"));
            return identifier;
        }

        @Override
        public void toJson(JsonWriter writer, Object value) throws IOException {
            writer.beginObject().name("data");
            if (value instanceof Collection) {
                writer.beginArray();
                for (Object resource : (Collection<?>) value) {
                    write(writer, (Resource) resource);
                }
                writer.endArray();
            } else {
                write(writer, (Resource) (value instanceof ObjectDocument ? ((ObjectDocument<?>) value).get() : value));
            }
            writer.endObject();
        }

        @SuppressWarnings("unchecked")
        private void write(JsonWriter writer, Resource resource) throws IOException {
            writer.beginObject().name("type").value(resource.type != null ? resource.type : resource.getClass().getAnnotation(JsonApi.class).type());
            if (resource.id != null) {
                writer.name("id").value(resource.id);
            }
            writer.name("attributes").beginObject();
            for (Field field : fields(resource.getClass())) {
                Object attribute;
                try {
                    attribute = field.get(resource);
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
                // HasMany fields are left out of what this stub writes, so no "relationships"
                // member is ever sent, whereas moshi-jsonapi writes a resource's relationships
                // with their linkages next to its attributes.
                if (field.getType() != HasMany.class && attribute != null) {
                    writer.name(name(field));
                    ((JsonAdapter<Object>) moshi.adapter(field.getGenericType())).toJson(writer, attribute);
                }
            }
            writer.endObject().endObject();
        }
    }

    /** The instance fields that a resource class adds to Resource. */
    private static List<Field> fields(Class<?> c) {
        List<Field> fields = new ArrayList<>();
        for (; c != Resource.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if ((field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0 && !field.isSynthetic()) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private static String name(Field field) {
        Json json = field.getAnnotation(Json.class);
        return json != null ? json.name() : field.getName();
    }
}
