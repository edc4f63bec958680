package com.garvozo.reporting.common.data;

import java.io.Serializable;

/**
 * A tag selected in a tag query, and the column name (data key alias) its values get. Both are expressions.
 */
public class TagPathAliasObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private String tagPath;
    private String dataKeyAlias;

    public TagPathAliasObject() {
    }

    public String getTagPath() {
        return tagPath;
    }

    public void setTagPath(String tagPath) {
        this.tagPath = tagPath;
    }

    public String getDataKeyAlias() {
        return dataKeyAlias;
    }

    public void setDataKeyAlias(String dataKeyAlias) {
        this.dataKeyAlias = dataKeyAlias;
    }
}
