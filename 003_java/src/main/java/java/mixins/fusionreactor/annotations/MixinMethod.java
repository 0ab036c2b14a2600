/*
 * Runtime marker that copies a method into the target; its mappings retarget types, as in
 * KafkaMetadata.
 */
package java.mixins.fusionreactor.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Copies the annotated method into the target.
 */
@Retention(value=RetentionPolicy.RUNTIME)
@Target(value={ElementType.METHOD})
public @interface MixinMethod {
    Mapping[] mappings() default {};
}
