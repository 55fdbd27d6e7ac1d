/*
 * Keeps a sorted, mutable keyword set that starts from the standard SQL keywords, and a separate
 * set of completion statement keywords. Subclasses adjust both through the protected methods,
 * while callers get read-only views that still show later changes.
 */
package com.renritor.model;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.jkiss.dbeaver.model.sql.SQLConstants;
import org.jkiss.dbeaver.model.sql.SQLDialect;

/**
 * Base dialect of the document databases: the standard SQL keywords, changed by each dialect.
 */
public abstract class NoSQLDialect implements SQLDialect {

    private final Set<String> keywords = new TreeSet<>(Arrays.asList(SQLConstants.SQL_KEYWORDS));
    private final Set<String> completionStatementKeywords = new TreeSet<>();

    protected void removeSQLKeyword(String keyword) {
        // Upper-cased with the English locale, so the result does not depend on the default
        // locale. removeSQLKeyword("select") therefore removes "SELECT".
        keywords.remove(keyword.toUpperCase(Locale.ENGLISH));
    }

    protected void addSQLKeywords(Collection<String> words) {
        words.forEach(word -> keywords.add(word.toUpperCase(Locale.ENGLISH)));
    }

    protected void addCompletionStatementKeywords(String... words) {
        // Unlike SQL keywords, completion words are stored exactly as given, without case
        // conversion.
        completionStatementKeywords.addAll(Arrays.asList(words));
    }

    @Override
    public Set<String> getSQLKeywords() {
        return Collections.unmodifiableSet(keywords);
    }

    @Override
    public Set<String> getCompletionStatementKeywords() {
        return Collections.unmodifiableSet(completionStatementKeywords);
    }

    @Override
    public boolean validIdentifierStart(char c) {
        // Identifiers must start with a letter, so one that begins with a digit or an underscore
        // is rejected.
        return Character.isLetter(c);
    }
}
