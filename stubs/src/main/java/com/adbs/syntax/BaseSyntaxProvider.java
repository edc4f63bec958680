// Stand-in for the query builder com.adbs.syntax: the SQL dialect of a query builder (how it quotes names).
package com.adbs.syntax;

import java.util.regex.Pattern;

public abstract class BaseSyntaxProvider {
    private static final Pattern PLAIN_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    /** The name as it is written in SQL: as it is when plain, else quoted for the dialect. */
    public String quoteIdentifier(String name) {
        return PLAIN_NAME.matcher(name).matches() ? name : quote(name);
    }

    /** Quotes a name the standard SQL way; dialects with other quotes override this. */
    protected String quote(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }
}
