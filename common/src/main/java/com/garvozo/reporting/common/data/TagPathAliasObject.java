package com.garvozo.reporting.common.data;

import com.garvozo.ignition.common.QualifiedPath;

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

    public TagPathAliasObject(String tagPath, String dataKeyAlias) {
        this.tagPath = tagPath;
        this.dataKeyAlias = dataKeyAlias;
    }

    /**
     * A selected history tag: the path in its qualified text form, and as alias the last part of its tag path
     * with every character that cannot stand in a data key replaced by '_'.
     */
    public TagPathAliasObject(QualifiedPath path) {
        this.tagPath = path.toString();
        String tag = path.getPathComponent("tag");
        String name = tag == null ? tagPath : tag.substring(tag.lastIndexOf('/') + 1);
        this.dataKeyAlias = name.replaceAll("[^A-Za-z0-9_]", "_");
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
