// Stand-in for the query builder com.adbs.syntax: the DB2 dialect (standard quoting of names).
package com.adbs.syntax;

public class DB2SyntaxProvider extends BaseSyntaxProvider {
}
