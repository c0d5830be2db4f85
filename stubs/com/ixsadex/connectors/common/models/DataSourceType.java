// Stand-in for the Fusion connectors service (host API), written for this project.
package com.ixsadex.connectors.common.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.primitives.Primitives;
import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations.ArrayProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.NumberProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyRef;
import com.ixsadex.apollo.pipeline.schema.Annotations.StringProperty;
import com.ixsadex.apollo.pipeline.schema.AnyType;
import com.ixsadex.apollo.pipeline.schema.ArrayType;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;
import com.ixsadex.connectors.config.BaseConfig;
import com.ixsadex.connectors.models.DataSource;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * A kind of data source a connector handles: its schema, built from the annotations of its config class,
 * the validation of a data source against that schema, and the type's suggestions.
 */
public abstract class DataSourceType {

  private final String category;
  private final String subCategory;
  private final String title;

  protected DataSourceType(String category, String subCategory, String title) {
    this.category = category;
    this.subCategory = subCategory;
    this.title = title;
  }

  public String getCategory() {
    return category;
  }

  public String getSubCategory() {
    return subCategory;
  }

  public String getTitle() {
    return title;
  }

  /**
   * @return the config class whose annotated fields (and those of its super classes) make the schema
   */
  protected abstract Class<? extends BaseConfig> getConfigClass();

  /** @return the name of the crawl controller class that runs this type's crawls */
  public abstract String getCrawlControllerClassName();

  /** @return the field mapping applied to this type's documents before they reach an index pipeline */
  public abstract FieldMappingConfig getInitialFieldMapping();

  /**
   * @param input what the user typed, e.g. a start link
   * @param dataSourceType the id of the data-source type
   * @return a data source configured from the input
   */
  public abstract DataSource suggestDSConfig(String input, String dataSourceType);

  /**
   * Builds the schema from the annotations of the config class: an object whose entries are the
   * config's properties; the "properties" entry holds every data-source property with its typed default.
   * A new schema is built on each call, so callers may change it.
   */
  public ObjectType getSchema() {
    ObjectType schema = buildObject(getConfigClass());
    schema.setTitle(title);
    return schema;
  }

  /**
   * Checks the data source's properties against the schema: required properties that are missing,
   * numbers outside their minimum/maximum and strings outside their allowed values.
   *
   * @return the errors found (a modifiable list, empty when the data source is valid)
   */
  public List<ValidationError> validate(DataSource ds) {
    List<ValidationError> errors = new ArrayList<>();
    AnyType schema = getSchema().getProperties().get("properties");
    if (!(schema instanceof ObjectType)) {
      return errors;
    }
    ObjectType props = (ObjectType) schema;
    for (String name : props.getRequired()) {
      if (ds.getProperty(name) == null) {
        errors.add(new ValidationError(name, null, "Property '" + name + "' is required"));
      }
    }
    for (Map.Entry<String, AnyType> e : props.getProperties().entrySet()) {
      String name = e.getKey();
      AnyType property = e.getValue();
      Object value = ds.getProperty(name);
      if (value == null) {
        continue;
      }
      if (value instanceof Number) {
        double d = ((Number) value).doubleValue();
        if (property.getMinimum() != null && d < property.getMinimum()) {
          errors.add(new ValidationError(name, value,
              "Property '" + name + "' must be at least " + format(property.getMinimum())));
        }
        if (property.getMaximum() != null && d > property.getMaximum()) {
          errors.add(new ValidationError(name, value,
              "Property '" + name + "' must be at most " + format(property.getMaximum())));
        }
      }
      if (!property.getAllowedValues().isEmpty() && !property.getAllowedValues().contains(value.toString())) {
        errors.add(new ValidationError(name, value,
            "Property '" + name + "' must be one of " + property.getAllowedValues()));
      }
    }
    return errors;
  }

  private static String format(double d) {
    return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
  }

  private static ObjectType buildObject(Class<?> clazz) {
    ObjectType object = new ObjectType();
    List<Class<?>> hierarchy = new ArrayList<>();
    for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
      hierarchy.add(0, c);
    }
    for (Class<?> c : hierarchy) {
      for (Field field : c.getDeclaredFields()) {
        if (Modifier.isStatic(field.getModifiers())) {
          continue;
        }
        SchemaProperty sp = field.getAnnotation(SchemaProperty.class);
        if (sp == null && field.isAnnotationPresent(SchemaPropertyRef.class)) {
          sp = resolveRef(field);
        }
        if (sp == null) {
          continue;
        }
        String name = propertyName(field, sp);
        object.getProperties().put(name, buildProperty(field, sp));
        if (sp.required()) {
          object.getRequired().add(name);
        }
      }
    }
    return object;
  }

  /** Calls the static getter get&lt;FieldName&gt;() of the referenced factory class. */
  private static SchemaProperty resolveRef(Field field) {
    Class<?> factory = field.getAnnotation(SchemaPropertyRef.class).clazz();
    String getter = "get" + Character.toUpperCase(field.getName().charAt(0)) + field.getName().substring(1);
    try {
      Method method = factory.getMethod(getter);
      return (SchemaProperty) method.invoke(null);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Cannot resolve schema property " + factory.getName() + "." + getter + "()", e);
    }
  }

  private static String propertyName(Field field, SchemaProperty sp) {
    if (!sp.name().isEmpty()) {
      return sp.name();
    }
    JsonProperty json = field.getAnnotation(JsonProperty.class);
    if (json != null && !json.value().isEmpty()) {
      return json.value();
    }
    return field.getName();
  }

  private static AnyType buildProperty(Field field, SchemaProperty sp) {
    Class<?> declared = sp.type() != Object.class ? sp.type() : field.getType();
    Class<?> javaType = Primitives.wrap(declared);
    AnyType property;
    if (field.isAnnotationPresent(ArrayProperty.class) || Collection.class.isAssignableFrom(javaType)
        || javaType.isArray()) {
      property = new ArrayType();
    } else if (javaType == Boolean.class) {
      property = new AnyType(AnyType.Type.BOOLEAN);
    } else if (javaType == Integer.class || javaType == Long.class) {
      property = new AnyType(AnyType.Type.INTEGER);
    } else if (javaType == Double.class) {
      property = new AnyType(AnyType.Type.NUMBER);
    } else if (javaType == String.class) {
      property = new AnyType(AnyType.Type.STRING);
    } else {
      property = buildObject(javaType);
    }
    property.setTitle(sp.title());
    property.setDescription(sp.description());
    property.setDefaultValue(defaultValue(sp, javaType, property));

    NumberProperty number = field.getAnnotation(NumberProperty.class);
    if (number != null) {
      if (!Double.isInfinite(number.minimum())) {
        property.setMinimum(number.minimum());
      }
      if (!Double.isInfinite(number.maximum())) {
        property.setMaximum(number.maximum());
      }
    }
    StringProperty string = field.getAnnotation(StringProperty.class);
    if (string != null) {
      property.getAllowedValues().addAll(Arrays.asList(string.allowedValues()));
    }
    return property;
  }

  /** The default from the property's supplier, or its default string parsed to the property's Java type. */
  private static Object defaultValue(SchemaProperty sp, Class<?> javaType, AnyType property) {
    if (sp.defaultValueSupplier() != Supplier.class) {
      try {
        return sp.defaultValueSupplier().getDeclaredConstructor().newInstance().get();
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException("Cannot create default supplier " + sp.defaultValueSupplier().getName(), e);
      }
    }
    String value = sp.defaultValue();
    if (value.isEmpty()) {
      return null;
    }
    if (property instanceof ArrayType) {
      List<String> list = new ArrayList<>();
      for (String item : value.split(",")) {
        list.add(item.trim());
      }
      return list;
    }
    if (javaType == Boolean.class) {
      return Boolean.valueOf(value.trim());
    }
    if (javaType == Integer.class) {
      return Integer.valueOf(value.trim());
    }
    if (javaType == Long.class) {
      return Long.valueOf(value.trim());
    }
    if (javaType == Double.class) {
      return Double.valueOf(value.trim());
    }
    if (javaType == String.class) {
      return value;
    }
    throw new IllegalStateException("Cannot parse default '" + value + "' to " + javaType.getName());
  }
}
