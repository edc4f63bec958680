// Stand-in for the query builder com.adbs.syntax: the MSSQL dialect (names quoted in square brackets).
package com.adbs.syntax;

public class MSSQLSyntaxProvider extends BaseSyntaxProvider {
    @Override
    protected String quote(String name) {
        return "[" + name.replace("]", "]]") + "]";
    }
}
