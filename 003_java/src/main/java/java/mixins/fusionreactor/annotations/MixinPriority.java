/*
 * Marks a mixin type with an integer priority, readable at runtime through reflection; types
 * without an explicit value get zero.
 */
package java.mixins.fusionreactor.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Priority of a mixin.
 * By default 0.
 * 
 */
@Retention(value=RetentionPolicy.RUNTIME)
@Target(value={ElementType.TYPE})
public @interface MixinPriority {
    int priority() default 0;
}
