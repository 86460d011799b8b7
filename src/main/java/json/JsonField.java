package json;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the JSON key that fills the annotated field when {@code util.JsonUtils} parses JSON into an
 * object.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface JsonField {

  /**
   * RUNTIME retention lets the parser read this name by reflection while it runs.
   */
  String name();
}
