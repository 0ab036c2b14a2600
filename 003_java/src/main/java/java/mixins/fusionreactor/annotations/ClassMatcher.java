/*
 * Runtime annotation that picks a mixin's target classes.
 */
package java.mixins.fusionreactor.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the library classes that a mixin is woven into.
 */
@Retention(value=RetentionPolicy.RUNTIME)
@Target(value={ElementType.TYPE})
public @interface ClassMatcher {
    String[] value() default {};

    String[] implementz() default {};

    String[] packageRestraint() default {};

    // void.class is the default for no interface.
    Class<?> interfaceType() default void.class;

    // Mixins here set keys such as fr.mixin.kafka.
    String systemKey() default "";
}
