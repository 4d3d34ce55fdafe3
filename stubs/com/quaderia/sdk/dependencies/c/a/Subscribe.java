// Stand-in for the repackaged event-bus library's subscriber annotation.
package com.quaderia.sdk.dependencies.c.a;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method of one parameter that EventBus calls with each posted event of that class.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Subscribe {
}
