// Stand-in for the query builder com.adbs.syntax: the Teradata dialect (standard quoting of names).
package com.adbs.syntax;

public class TeradataSyntaxProvider extends BaseSyntaxProvider {
}
