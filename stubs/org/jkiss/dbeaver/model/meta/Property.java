/* Stand-in for the host tool's API: only what this plug-in and its example call. */
package org.jkiss.dbeaver.model.meta;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Property {
    boolean viewable() default false;

    boolean linkPossible() default false;

    boolean optional() default false;

    int order() default Integer.MAX_VALUE;

    String category() default "";
}
