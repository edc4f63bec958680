// Stand-in for the query builder com.adbs.syntax: the Informix dialect (standard quoting of names).
package com.adbs.syntax;

public class InformixSyntaxProvider extends BaseSyntaxProvider {
}
