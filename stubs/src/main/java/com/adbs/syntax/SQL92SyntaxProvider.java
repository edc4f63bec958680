// Stand-in for the query builder com.adbs.syntax: the SQL92 dialect (standard quoting of names).
package com.adbs.syntax;

public class SQL92SyntaxProvider extends BaseSyntaxProvider {
}
