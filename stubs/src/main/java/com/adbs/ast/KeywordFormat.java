// Stand-in for the query builder com.adbs.ast: how SQL keywords are written.
package com.adbs.ast;

public enum KeywordFormat {
    UpperCase,
    LowerCase
}
