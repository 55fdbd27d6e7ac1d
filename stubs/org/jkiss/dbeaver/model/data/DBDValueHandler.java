/* Stand-in for the host tool's API: only what this plug-in and its example call. */
package org.jkiss.dbeaver.model.data;

import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCLogicalOperator;
import org.jkiss.dbeaver.model.exec.DBCResultSet;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.exec.DBCStatement;
import org.jkiss.dbeaver.model.struct.DBSTypedObject;

public interface DBDValueHandler {
    Class<?> getValueObjectType(DBSTypedObject attribute);

    String getValueContentType(DBSTypedObject attribute);

    String getValueDisplayString(DBSTypedObject attribute, Object value, DBDDisplayFormat format);

    Object getValueFromObject(DBCSession session, DBSTypedObject type, Object object, boolean copy, boolean validateValue) throws DBCException;

    Object createNewValueObject(DBCSession session, DBSTypedObject type);

    void releaseValueObject(Object value);

    DBCLogicalOperator[] getSupportedOperators(DBSTypedObject attribute);

    Object fetchValueObject(DBCSession session, DBCResultSet resultSet, DBSTypedObject type, int index) throws DBCException;

    void bindValueObject(DBCSession session, DBCStatement statement, DBSTypedObject type, int index, Object value) throws DBCException;
}
