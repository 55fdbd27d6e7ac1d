/* Stand-in for the host tool's API: only what this plug-in and its example call. */
package org.jkiss.dbeaver.model.impl;

import org.jkiss.dbeaver.model.preferences.DBPPropertyDescriptor;

public class PropertyDescriptor implements DBPPropertyDescriptor {
    private final String id;

    public PropertyDescriptor(String category, String id, String displayName, String description, Class<?> type,
                              boolean required, String defaultValue, String[] validValues, boolean editable) {
        this.id = id;
    }

    @Override
    public String getId() {
        return id;
    }
}
