// Stand-in for the query builder com.adbs.syntax: the MySQL dialect (names quoted in backticks).
package com.adbs.syntax;

public class MySQLSyntaxProvider extends BaseSyntaxProvider {
    @Override
    protected String quote(String name) {
        return "`" + name.replace("`", "``") + "`";
    }
}
