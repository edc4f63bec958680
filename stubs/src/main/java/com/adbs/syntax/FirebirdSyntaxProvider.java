// Stand-in for the query builder com.adbs.syntax: the Firebird dialect (standard quoting of names).
package com.adbs.syntax;

public class FirebirdSyntaxProvider extends BaseSyntaxProvider {
}
