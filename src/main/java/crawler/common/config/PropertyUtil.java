package crawler.common.config;

import crawler.common.config.annotations.Property;
import crawler.common.config.annotations.PropertyMap;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the {@link Property} and {@link PropertyMap} declarations of component classes. A declaration is a static
 * String field carrying the annotation; the field's value is the property name. Declarations are collected from the
 * class, its super-classes and its interfaces; a declaration in a sub-class wins over one of the same name higher up.
 */
public class PropertyUtil {

  private PropertyUtil() {
  }

  /**
   * @param clazz a component class
   * @return property name to {@link Property} for every property declared by the class or its super-types
   * @throws PropertyException if a declaration cannot be read
   */
  public static Map<String, Property> getAllProperties(Class<?> clazz) throws PropertyException {
    return getAll(clazz, Property.class);
  }

  /**
   * @param clazz a component class
   * @return property name to {@link PropertyMap} for every property-map declared by the class or its super-types
   * @throws PropertyException if a declaration cannot be read
   */
  public static Map<String, PropertyMap> getAllPropertyMaps(Class<?> clazz) throws PropertyException {
    return getAll(clazz, PropertyMap.class);
  }

  /**
   * @param clazz a component class
   * @return property name to typed default value, for every property of the class that has a default
   * @throws PropertyException if a declaration cannot be read or a default does not fit the property's type
   */
  public static Map<String, Object> getAllPropertyDefaults(Class<?> clazz) throws PropertyException {
    Map<String, Object> defaults = new LinkedHashMap<>();
    for (Map.Entry<String, Property> e : getAllProperties(clazz).entrySet()) {
      String defaultValue = e.getValue().defaultValue();
      if (!defaultValue.isEmpty()) {
        try {
          defaults.put(e.getKey(), stringToTypedPropertyValue(e.getValue(), defaultValue));
        } catch (PropertyException ex) {
          throw new PropertyException("Invalid default of property '" + e.getKey() + "' in class "
              + clazz.getName() + ": " + ex.getMessage(), ex);
        }
      }
    }
    return defaults;
  }

  /**
   * Converts a string to a value of the property's type: Boolean for BOOLEAN, Integer for INTEGER, String[] (comma
   * separated, trimmed) for STRING_ARRAY, and the string itself for STRING, SECRET and OBJECT.
   *
   * @param prop the property
   * @param value the string form of the value
   * @return the typed value
   * @throws PropertyException if the string does not fit the property's type
   */
  public static Object stringToTypedPropertyValue(Property prop, String value) throws PropertyException {
    switch (prop.type()) {
      case BOOLEAN:
        if ("true".equalsIgnoreCase(value.trim())) {
          return Boolean.TRUE;
        } else if ("false".equalsIgnoreCase(value.trim())) {
          return Boolean.FALSE;
        }
        throw new PropertyException("Not a boolean: '" + value + "'");
      case INTEGER:
        try {
          return Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
          throw new PropertyException("Not an integer: '" + value + "'", e);
        }
      case STRING_ARRAY:
        String[] parts = value.split(",");
        for (int i = 0; i < parts.length; i++) {
          parts[i] = parts[i].trim();
        }
        return parts;
      default:
        return value;
    }
  }

  private static <A extends Annotation> Map<String, A> getAll(Class<?> clazz, Class<A> annotationType)
      throws PropertyException {
    Map<String, A> result = new LinkedHashMap<>();
    for (Class<?> c : getTypeHierarchy(clazz)) {
      for (Field field : c.getDeclaredFields()) {
        A annotation = field.getAnnotation(annotationType);
        if (null == annotation) {
          continue;
        }
        result.putIfAbsent(getPropertyName(field, annotationType), annotation);
      }
    }
    return result;
  }

  private static String getPropertyName(Field field, Class<? extends Annotation> annotationType)
      throws PropertyException {
    String where = "@" + annotationType.getSimpleName() + " field " + field.getDeclaringClass().getName() + "."
        + field.getName();
    if (!Modifier.isStatic(field.getModifiers()) || !String.class.equals(field.getType())) {
      throw new PropertyException(where + " is not a static String");
    }
    try {
      field.setAccessible(true);
      String name = (String) field.get(null);
      if (null == name) {
        throw new PropertyException(where + " is null");
      }
      return name;
    } catch (IllegalAccessException | RuntimeException e) {
      throw new PropertyException("Failed to read " + where, e);
    }
  }

  /** The class first, then its super-classes, each followed by the interfaces it implements. */
  private static List<Class<?>> getTypeHierarchy(Class<?> clazz) {
    List<Class<?>> types = new ArrayList<>();
    for (Class<?> c = clazz; null != c; c = c.getSuperclass()) {
      addWithInterfaces(c, types);
    }
    return types;
  }

  private static void addWithInterfaces(Class<?> c, List<Class<?>> types) {
    if (types.contains(c)) {
      return;
    }
    types.add(c);
    for (Class<?> i : c.getInterfaces()) {
      addWithInterfaces(i, types);
    }
  }
}
