package valvolix.foxgate.utils.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Indicates that this collection cannot be modified.
 * This means that the collection itself may not be modifiable,
 * but the underlying collection could be modified.
 * For example, `java.util.List.subList` is sometimes implemented to create
 * a new list backed by the original one.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE_USE)
public @interface UnmodifiableView {
}
