// Stand-in for the Fusion connectors service (host API), written for this project.
package com.ixsadex.apollo.pipeline.schema;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.function.Supplier;

/**
 * Annotations that describe the configuration schema of a data-source type. The schema itself is built
 * from them by {@code DataSourceType.getSchema()}.
 */
public final class Annotations {

  private Annotations() {
  }

  /**
   * A configuration property. The name defaults to the field's {@code @JsonProperty} value or its name;
   * the default value is given as a string and parsed to the property's Java type.
   */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.FIELD)
  public @interface SchemaProperty {
    String name() default "";

    String title() default "";

    String description() default "";

    String defaultValue() default "";

    /** Supplier of the default value, for defaults that are not a plain string. */
    @SuppressWarnings("rawtypes")
    Class<? extends Supplier> defaultValueSupplier() default Supplier.class;

    /** Java type of the property; {@code Object.class} means the type of the annotated field. */
    Class<?> type() default Object.class;

    boolean required() default false;

    String[] hints() default {};
  }

  /**
   * A property whose definition is returned by the static getter {@code get<FieldName>()} of the given
   * {@link SchemaPropertyRefFactory} class.
   */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.FIELD)
  public @interface SchemaPropertyRef {
    Class<? extends SchemaPropertyRefFactory> clazz();
  }

  /**
   * Base of the classes whose static getters return shared property definitions
   * (see {@link SchemaPropertyRef}).
   */
  public abstract static class SchemaPropertyRefFactory {
  }

  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.TYPE)
  public @interface SchemaPropertyGroups {
    SchemaPropertyGroup[] value();
  }

  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.TYPE)
  public @interface SchemaPropertyGroup {
    String label();

    String[] properties();
  }

  /** Marks a property as an array. */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.FIELD)
  public @interface ArrayProperty {
  }

  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.FIELD)
  public @interface StringProperty {
    String[] allowedValues() default {};
  }

  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.FIELD)
  public @interface NumberProperty {
    double minimum() default Double.NEGATIVE_INFINITY;

    double maximum() default Double.POSITIVE_INFINITY;
  }

  /**
   * Creates a property definition in code (for {@link SchemaPropertyRefFactory} getters).
   */
  public static SchemaProperty newSchemaProperty(String name, String title, String description,
      String defaultValue, Class<?> type, boolean required, String... hints) {
    return newSchemaProperty(name, title, description, defaultValue, null, type, required, hints);
  }

  /**
   * Creates a property definition in code whose default value comes from a supplier.
   */
  @SuppressWarnings("rawtypes")
  public static SchemaProperty newSchemaProperty(String name, String title, String description,
      String defaultValue, Class<? extends Supplier> defaultValueSupplier, Class<?> type,
      boolean required, String... hints) {
    return new SchemaProperty() {
      @Override
      public Class<? extends Annotation> annotationType() {
        return SchemaProperty.class;
      }

      @Override
      public String name() {
        return name == null ? "" : name;
      }

      @Override
      public String title() {
        return title == null ? "" : title;
      }

      @Override
      public String description() {
        return description == null ? "" : description;
      }

      @Override
      public String defaultValue() {
        return defaultValue == null ? "" : defaultValue;
      }

      @Override
      public Class<? extends Supplier> defaultValueSupplier() {
        return defaultValueSupplier == null ? Supplier.class : defaultValueSupplier;
      }

      @Override
      public Class<?> type() {
        return type == null ? Object.class : type;
      }

      @Override
      public boolean required() {
        return required;
      }

      @Override
      public String[] hints() {
        return hints == null ? new String[0] : hints.clone();
      }

      @Override
      public String toString() {
        return "@SchemaProperty(name=" + name() + ")";
      }
    };
  }
}
