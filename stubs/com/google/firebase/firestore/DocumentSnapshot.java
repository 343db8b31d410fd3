// Part of the small working replacement for Cloud Firestore (see FirebaseFirestore.kt):
// one document's fields as read, and toObject, which fills a class's fields by name from them.
package com.google.firebase.firestore;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

public class DocumentSnapshot {

    private final Map<String, Object> fields;
    private final SnapshotMetadata metadata = new SnapshotMetadata();

    DocumentSnapshot(Map<String, Object> fields) {
        this.fields = fields;
    }

    public SnapshotMetadata getMetadata() {
        return metadata;
    }

    public boolean exists() {
        return fields != null;
    }

    /**
     * A copy of the fields, or null when the document does not exist.
     */
    public Map<String, Object> getData() {
        return fields == null ? null : new HashMap<>(fields);
    }

    /**
     * A new instance made with the class's no-argument constructor, each stored field set on the
     * class's field of the same name: enums by name, numbers to the field's number type, maps
     * into nested classes, other values (strings, timestamps) as they are. Keys with no such field
     * are left out. Null when the document does not exist.
     */
    public <T> T toObject(Class<T> valueType) {
        return fields == null ? null : toObject(fields, valueType);
    }

    private static <T> T toObject(Map<?, ?> values, Class<T> valueType) {
        try {
            T object = valueType.getDeclaredConstructor().newInstance();
            for (Map.Entry<?, ?> entry : values.entrySet()) {
                Field field = findField(valueType, String.valueOf(entry.getKey()));
                if (field == null) {
                    continue;
                }
                Object value = convert(entry.getValue(), field.getType());
                if (value != null || !field.getType().isPrimitive()) {
                    field.setAccessible(true);
                    field.set(object, value);
                }
            }
            return object;
        } catch (ReflectiveOperationException | IllegalArgumentException e) {
            throw new RuntimeException("Could not deserialize object of class " + valueType.getName() + ": " + e, e);
        }
    }

    private static Field findField(Class<?> type, String name) {
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                if (!Modifier.isStatic(field.getModifiers())) {
                    return field;
                }
            } catch (NoSuchFieldException e) {
                // try the superclass
            }
        }
        return null;
    }

    private static Object convert(Object value, Class<?> type) {
        if (value == null) {
            return null;
        }
        if (type.isEnum() && value instanceof String) {
            for (Object constant : type.getEnumConstants()) {
                if (((Enum<?>) constant).name().equals(value)) {
                    return constant;
                }
            }
            throw new IllegalArgumentException("no enum value " + value + " in " + type.getName());
        }
        if (value instanceof Number) {
            Number number = (Number) value;
            if (type == int.class || type == Integer.class) return number.intValue();
            if (type == long.class || type == Long.class) return number.longValue();
            if (type == double.class || type == Double.class) return number.doubleValue();
            if (type == float.class || type == Float.class) return number.floatValue();
        }
        if (value instanceof Map && !type.isAssignableFrom(value.getClass())) {
            return toObject((Map<?, ?>) value, type);
        }
        return value;
    }
}
