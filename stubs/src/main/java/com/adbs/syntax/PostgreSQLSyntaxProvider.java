// Stand-in for the query builder com.adbs.syntax: the PostgreSQL dialect (standard quoting of names).
package com.adbs.syntax;

public class PostgreSQLSyntaxProvider extends BaseSyntaxProvider {
}
