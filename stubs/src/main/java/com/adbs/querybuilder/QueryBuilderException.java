// Stand-in for the query builder com.adbs.querybuilder: a failure of the query builder.
package com.adbs.querybuilder;

public class QueryBuilderException extends RuntimeException {
    public QueryBuilderException(String message) {
        super(message);
    }
}
