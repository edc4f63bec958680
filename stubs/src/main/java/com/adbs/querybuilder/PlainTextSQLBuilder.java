// Stand-in for the query builder com.adbs.querybuilder: the SQL text of a QueryBuilder, read, written and watched.
package com.adbs.querybuilder;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import com.adbs.ast.KeywordFormat;

/**
 * Reads and writes the SQL of the attached {@link QueryBuilder} and tells its listeners each time that SQL changes.
 * {@link #getSQL()} writes the SQL keywords in the keyword format (as typed when none is set).
 */
public class PlainTextSQLBuilder {
    private static final Set<String> KEYWORDS = Set.of("SELECT", "FROM", "WHERE", "AND", "OR", "NOT", "IN", "IS",
        "NULL", "AS", "ON", "JOIN", "INNER", "LEFT", "RIGHT", "FULL", "OUTER", "CROSS", "GROUP", "BY", "ORDER",
        "HAVING", "LIMIT", "OFFSET", "TOP", "DISTINCT", "UNION", "ALL", "CASE", "WHEN", "THEN", "ELSE", "END",
        "LIKE", "BETWEEN", "EXISTS", "ASC", "DESC", "INSERT", "INTO", "VALUES", "UPDATE", "SET", "DELETE");
    /** Quoted text and comments (left as they are), or a word. */
    private static final Pattern TOKEN = Pattern.compile(
        "('(?:[^']|'')*'|\"[^\"]*\"|\\[[^\\]]*]|`[^`]*`|--[^\\n]*|/\\*.*?\\*/)|([A-Za-z_]+)", Pattern.DOTALL);

    private final List<SQLUpdatedEventListener> listeners = new CopyOnWriteArrayList<>();
    private QueryBuilder queryBuilder;
    private KeywordFormat keywordFormat;
    private boolean settingSQL;

    private final DocumentListener sqlListener = new DocumentListener() {
        public void insertUpdate(DocumentEvent e) {
            changed();
        }

        public void removeUpdate(DocumentEvent e) {
            changed();
        }

        public void changedUpdate(DocumentEvent e) {
        }
    };

    public void setQueryBuilder(QueryBuilder queryBuilder) {
        if (this.queryBuilder != null) {
            this.queryBuilder.sqlArea.getDocument().removeDocumentListener(sqlListener);
        }
        this.queryBuilder = queryBuilder;
        if (queryBuilder != null) {
            queryBuilder.sqlArea.getDocument().addDocumentListener(sqlListener);
        }
    }

    public void setKeywordFormat(KeywordFormat keywordFormat) {
        this.keywordFormat = keywordFormat;
    }

    public void addSQLUpdatedEventListener(SQLUpdatedEventListener listener) {
        listeners.add(listener);
    }

    /** The builder's SQL with its keywords in the keyword format; "" without a builder. */
    public String getSQL() {
        String sql = queryBuilder == null ? "" : queryBuilder.sqlArea.getText();
        if (keywordFormat == null) {
            return sql;
        }
        Matcher m = TOKEN.matcher(sql);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String word = m.group(2);
            String replacement = m.group();
            if (word != null && KEYWORDS.contains(word.toUpperCase(Locale.ROOT))) {
                replacement = keywordFormat == KeywordFormat.UpperCase
                    ? word.toUpperCase(Locale.ROOT) : word.toLowerCase(Locale.ROOT);
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** Puts the SQL into the builder; listeners are told once. */
    public void setSQL(String sql) throws QueryBuilderException {
        if (queryBuilder == null) {
            throw new QueryBuilderException("No query builder is set");
        }
        settingSQL = true;
        try {
            queryBuilder.sqlArea.setText(sql);
            queryBuilder.sqlArea.setCaretPosition(0);
        } finally {
            settingSQL = false;
        }
        changed();
    }

    private void changed() {
        if (!settingSQL) {
            SQLUpdatedEvent event = new SQLUpdatedEvent(this);
            for (SQLUpdatedEventListener l : listeners) {
                l.sqlUpdatedEventOccurred(event);
            }
        }
    }
}
