// Stand-in for the query builder com.adbs.syntax: the Universal dialect (standard quoting of names).
package com.adbs.syntax;

public class UniversalSyntaxProvider extends BaseSyntaxProvider {
}
