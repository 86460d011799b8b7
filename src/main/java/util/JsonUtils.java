package util;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.JsonEncodingException;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;

import java.io.EOFException;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

import json.JsonField;

/**
 * Parses JSON text: into a map, or into an object whose fields carry {@link JsonField} names.
 */
public final class JsonUtils {

  /**
   * Built once and reused for every parse.
   */
  private static final JsonAdapter<Map<String, Object>> MAP_ADAPTER = new Moshi.Builder()
      .build()
      .adapter(Types.newParameterizedType(Map.class, String.class, Object.class));

  private JsonUtils() {
  }

  /**
   * Parses a JSON object. Numbers come back as Double, objects as maps, arrays as lists. Text that is
   * not a JSON object throws.
   */
  public static Map<String, Object> parseMap(String json) throws JsonEncodingException, EOFException {
    if (json == null) {
      // Null text is reported like malformed text, so callers handle one failure type.
      throw new JsonEncodingException("No JSON text");
    }
    try {
      Map<String, Object> map = MAP_ADAPTER.fromJson(json);
      // The text "null" parses to null.
      if (map == null) {
        throw new JsonEncodingException("Expected a JSON object but was null");
      }
      return map;
    } catch (JsonEncodingException | EOFException e) {
      throw e;
    } catch (IOException | JsonDataException e) {
      JsonEncodingException failure = new JsonEncodingException(e.getMessage());
      failure.initCause(e);
      throw failure;
    }
  }

  /**
   * Parses a JSON object into a new instance of the type (made through its no-argument constructor,
   * which may be private). Each field annotated with {@link JsonField} takes the value under its name;
   * absent or null values leave the field's default. Nested objects are parsed into new instances of
   * the field's type.
   */
  public static <T> T parse(String json, Class<T> type) throws IOException {
    return fromMap(parseMap(json), type);
  }

  private static <T> T fromMap(Map<?, ?> values, Class<T> type) throws IOException {
    T target;
    try {
      Constructor<T> constructor = type.getDeclaredConstructor();
      // Private constructors are allowed. A type with no no-argument constructor fails as an
      // IOException.
      constructor.setAccessible(true);
      target = constructor.newInstance();
    } catch (ReflectiveOperationException e) {
      throw new IOException("Cannot create " + type.getName(), e);
    }

    // Walks up the superclasses so inherited annotated fields are filled as well; the type's own
    // fields come first.
    for (Class<?> current = type; current != null && current != Object.class; current = current.getSuperclass()) {
      for (Field field : current.getDeclaredFields()) {
        JsonField annotation = field.getAnnotation(JsonField.class);
        // Static fields are skipped even when annotated.
        if (annotation == null || Modifier.isStatic(field.getModifiers())) {
          continue;
        }
        Object value = values.get(annotation.name());
        // An absent key and a JSON null both leave the value the constructor set.
        if (value == null) {
          continue;
        }
        try {
          field.setAccessible(true);
          field.set(target, convert(value, field.getType(), annotation.name()));
        } catch (IllegalAccessException e) {
          throw new IOException("Cannot set " + field.getName(), e);
        }
      }
    }
    return target;
  }

  private static Object convert(Object value, Class<?> type, String name) throws IOException {
    if (type == String.class) {
      // Numbers arrive as Double, so 5 read into a String field becomes "5.0".
      return value instanceof String ? value : String.valueOf(value);
    }
    if (value instanceof Number) {
      Number number = (Number) value;
      if (type == int.class || type == Integer.class) {
        // Fractions are cut off, so 2.9 gives 2. Values beyond int range stop at the limit, so
        // 3e10 gives 2147483647.
        return number.intValue();
      }
      if (type == long.class || type == Long.class) {
        return number.longValue();
      }
      if (type == double.class || type == Double.class) {
        return number.doubleValue();
      }
      if (type == float.class || type == Float.class) {
        return number.floatValue();
      }
    }
    // Booleans come only from JSON booleans; the text "true" falls through and throws.
    if (value instanceof Boolean && (type == boolean.class || type == Boolean.class)) {
      return value;
    }
    // A JSON object becomes a new instance of the field's type, unless the field is itself a Map.
    if (value instanceof Map && !Map.class.isAssignableFrom(type)) {
      return fromMap((Map<?, ?>) value, type);
    }
    // Lists and maps are assigned as they are; their elements are not converted, so numbers stay
    // Double.
    if (type.isInstance(value)) {
      return value;
    }
    // For example, text read into an int field ends here.
    throw new JsonEncodingException("Unexpected value for \"" + name + "\": " + value);
  }
}
