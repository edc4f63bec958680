// Stand-in for the query builder com.adbs.syntax: the Access dialect (names quoted in square brackets).
package com.adbs.syntax;

public class AccessSyntaxProvider extends BaseSyntaxProvider {
    @Override
    protected String quote(String name) {
        return "[" + name.replace("]", "]]") + "]";
    }
}
