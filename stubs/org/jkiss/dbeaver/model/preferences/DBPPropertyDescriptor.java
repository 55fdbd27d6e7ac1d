/* Stand-in for the host tool's API: only what this plug-in and its example call. */
package org.jkiss.dbeaver.model.preferences;

public interface DBPPropertyDescriptor {
    String getId();
}
