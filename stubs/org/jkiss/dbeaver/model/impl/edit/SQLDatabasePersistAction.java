/* Stand-in for the host tool's API: only what this plug-in and its example call. */
package org.jkiss.dbeaver.model.impl.edit;

import org.jkiss.dbeaver.model.edit.DBEPersistAction;

public record SQLDatabasePersistAction(String getTitle, String getScript) implements DBEPersistAction {
}
