/*
 * Base for statements of this driver that can report the name of the entity they target.
 */
package com.renritor.db.couchbase3.exec;

import org.jkiss.dbeaver.model.impl.AbstractStatement;

public abstract class CouchbaseAbstractStatement extends AbstractStatement<CouchbaseSession> {

    public CouchbaseAbstractStatement(CouchbaseSession session) {
        super(session);
    }

    public abstract String getEntityName();

}
