// Stand-in for the query builder com.adbs.syntax: the SQL2003 dialect (standard quoting of names).
package com.adbs.syntax;

public class SQL2003SyntaxProvider extends BaseSyntaxProvider {
}
