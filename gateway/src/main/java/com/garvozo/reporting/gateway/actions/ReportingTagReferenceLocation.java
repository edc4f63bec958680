/*
 * Gives a location made of four strings value semantics: two instances whose four fields match,
 * nulls included, are equal and hash alike, so repeated locations collapse in hash-based sets and
 * maps.
 */
package com.garvozo.reporting.gateway.actions;

import com.garvozo.ignition.common.tags.model.TagReferenceLocation;

import java.util.Objects;

/**
 * Where a tag read made by the report module comes from: a report's parameter default, or the
 * script of a run-script action, named as "project/report/kind/name".
 */
public class ReportingTagReferenceLocation implements TagReferenceLocation {

    private final String project;
    private final String reportPath;
    private final String kind;
    private final String name;

    public ReportingTagReferenceLocation(String project, String reportPath, String kind, String name) {
        this.project = project;
        this.reportPath = reportPath;
        this.kind = kind;
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        // The instanceof test also returns false for null, and it lets subclasses through to the
        // field-by-field comparison.
        if (!(o instanceof ReportingTagReferenceLocation)) {
            return false;
        }
        ReportingTagReferenceLocation other = (ReportingTagReferenceLocation) o;
        return Objects.equals(project, other.project) && Objects.equals(reportPath, other.reportPath)
            && Objects.equals(kind, other.kind) && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal instances always get equal
        // hash codes.
        return Objects.hash(project, reportPath, kind, name);
    }

    @Override
    public String toString() {
        // A null field appears as the text null; for example, a null kind gives "p/r/null/n".
        return project + "/" + reportPath + "/" + kind + "/" + name;
    }
}
