// Stand-in for the query builder com.adbs.syntax: the Sybase dialect (names quoted in square brackets).
package com.adbs.syntax;

public class SybaseSyntaxProvider extends BaseSyntaxProvider {
    @Override
    protected String quote(String name) {
        return "[" + name.replace("]", "]]") + "]";
    }
}
