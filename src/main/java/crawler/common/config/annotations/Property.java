package crawler.common.config.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares a configuration property of a component. It annotates a static String field whose value is the name of
 * the property, e.g.
 *
 * <pre>
 * &#64;Property(type = Property.Type.STRING, defaultValue = ".", desc = "Crawldb directory")
 * public static final String DIRECTORY_PROP = "directory";
 * </pre>
 *
 * Every property that is not of type {@link Type#OBJECT} must have a value in the config of the component.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Property {

  /**
   * Value types of properties.
   */
  enum Type {
    BOOLEAN, INTEGER, STRING, SECRET, STRING_ARRAY, OBJECT
  }

  Type type();

  /**
   * The default value as a string, converted to the property's type when the component's config key is created; the
   * empty string means there is no default.
   */
  String defaultValue() default "";

  String desc() default "";

  /**
   * The values the property may take, as strings of the property's type; empty means any value.
   */
  String[] allowedValues() default {};
}
