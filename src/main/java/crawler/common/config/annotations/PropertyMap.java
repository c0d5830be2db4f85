package crawler.common.config.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares a map-valued configuration property of a component (a configuration sub-tree, such as the settings of a
 * sub-component). It annotates a static String field whose value is the name of the property. The map must have a
 * value in the config of the component.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PropertyMap {

  String desc() default "";
}
