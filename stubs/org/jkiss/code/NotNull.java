/* Stand-in for the host tool's API: only what this plug-in and its example call. */
package org.jkiss.code;

import java.lang.annotation.*;

@Retention(RetentionPolicy.CLASS)
public @interface NotNull {
}
