/* Stand-in for the host tool's API: only what this plug-in and its example call. */
package org.jkiss.dbeaver.model.impl.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.model.data.DBDDataReceiver;
import org.jkiss.dbeaver.model.data.DBDValueHandler;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.exec.DBCStatement;
import org.jkiss.dbeaver.model.exec.DBCStatistics;
import org.jkiss.dbeaver.model.struct.DBSAttributeBase;
import org.jkiss.dbeaver.model.struct.DBSDataManipulator;

/**
 * This stub ignores keysReceiver and reuseStatement, so it reads no generated keys and gives each
 * row its own statement, while the real batch can reuse one statement and pass keys to the
 * receiver.
 */
public abstract class ExecuteBatchImpl implements DBSDataManipulator.ExecuteBatch {
    protected final DBSAttributeBase[] attributes;
    protected final List<Object[]> values = new ArrayList<>();

    protected ExecuteBatchImpl(DBSAttributeBase[] attributes, DBDDataReceiver keysReceiver, boolean reuseStatement) {
        this.attributes = attributes;
    }

    @Override
    public void add(Object[] attributeValues) throws DBCException {
        if (attributeValues.length != attributes.length) {
            throw new DBCException("Expected " + attributes.length + " values, got " + attributeValues.length);
        }
        values.add(attributeValues);
    }

    /**
     * Prepares, binds and runs one statement per added row; the batch is empty afterwards.
     */
    @Override
    public DBCStatistics execute(DBCSession session, Map<String, Object> options) throws DBCException {
        DBCStatistics statistics = new DBCStatistics();
        DBDValueHandler[] handlers = new DBDValueHandler[attributes.length];
        try {
            for (Object[] row : values) {
                try (DBCStatement statement = prepareStatement(session, handlers, row, options)) {
                    bindStatement(handlers, statement, row);
                    statement.executeStatement();
                    statistics.addRowsUpdated(statement.getUpdateRowCount());
                }
            }
        } finally {
            values.clear();
        }
        return statistics;
    }

    protected abstract DBCStatement prepareStatement(DBCSession session, DBDValueHandler[] handlers, Object[] attributeValues,
                                                     Map<String, Object> options) throws DBCException;

    protected abstract void bindStatement(DBDValueHandler[] handlers, DBCStatement statement, Object[] attributeValues) throws DBCException;
}
