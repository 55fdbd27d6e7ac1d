/* Stand-in for the host tool's API: only what this plug-in and its example call. */
package org.jkiss.dbeaver.model.struct;

import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.data.DBDDataFilter;
import org.jkiss.dbeaver.model.data.DBDDataReceiver;
import org.jkiss.dbeaver.model.edit.DBEPersistAction;
import org.jkiss.dbeaver.model.exec.DBCExecutionSource;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.exec.DBCStatistics;

public interface DBSDataManipulator extends DBSObject {
    String[] getSupportedFeatures();

    DBCStatistics readData(DBCExecutionSource source, DBCSession session, DBDDataReceiver dataReceiver, DBDDataFilter dataFilter,
                           long firstRow, long maxRows, long flags, int fetchSize) throws DBException;

    ExecuteBatch insertData(DBCSession session, DBSAttributeBase[] attributes, DBDDataReceiver keysReceiver,
                            DBCExecutionSource source, Map<String, Object> options) throws DBException;

    ExecuteBatch updateData(DBCSession session, DBSAttributeBase[] updateAttributes, DBSAttributeBase[] keyAttributes,
                            DBDDataReceiver keysReceiver, DBCExecutionSource source) throws DBException;

    ExecuteBatch deleteData(DBCSession session, DBSAttributeBase[] keyAttributes, DBCExecutionSource source) throws DBException;

    /**
     * Rows added and then run together, or turned into a script.
     */
    interface ExecuteBatch {
        void add(Object[] attributeValues) throws DBException;

        DBCStatistics execute(DBCSession session, Map<String, Object> options) throws DBException;

        void generatePersistActions(DBCSession session, List<DBEPersistAction> actions, Map<String, Object> options) throws DBException;
    }
}
