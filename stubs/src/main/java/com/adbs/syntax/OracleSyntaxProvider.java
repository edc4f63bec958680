// Stand-in for the query builder com.adbs.syntax: the Oracle dialect (standard quoting of names).
package com.adbs.syntax;

public class OracleSyntaxProvider extends BaseSyntaxProvider {
}
