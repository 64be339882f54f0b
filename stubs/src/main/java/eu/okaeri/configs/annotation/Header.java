// Stand-in replacement for okaeri-configs (relocated by libs/ to valvolix.foxgate.libs.eu.okaeri). Only what FoxGate calls.
package eu.okaeri.configs.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Header {
    String[] value();
}
