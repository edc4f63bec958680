// Stand-in for the query builder com.adbs.syntax: the SQLite dialect (standard quoting of names).
package com.adbs.syntax;

public class SQLiteSyntaxProvider extends BaseSyntaxProvider {
}
