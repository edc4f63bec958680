package com.garvozo.reporting.common.scripting;

import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.rpc.proto.ProtoRpcSerializer;
import com.garvozo.ignition.common.util.DatasetBuilder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.python.core.PyDictionary;

/**
 * The {@code system.report} functions. The report-name functions have two forms: {@link #getReportNames(String)},
 * and the dataset and list forms. Each form has a default built from the other, so an implementation overrides
 * one of them (or both): the gateway implements the dataset and list forms, the RPC side {@code getReportNames}.
 */
public interface ReportScriptingFunctions {

    ProtoRpcSerializer SERIALIZER = ProtoRpcSerializer.DEFAULT_INSTANCE;

    /** Runs a report and returns it rendered in the file type (pdf, html, csv, rtf, jpeg, png, xml, xlsx, xls). */
    byte[] executeReport(String path, String fileType, PyDictionary parameters, String project) throws Exception;

    /** Runs a report and hands it to a distribution action (print, save, email, ftp, runscript). */
    void executeAndDistribute(String path, PyDictionary parameters, String project, String action,
                              PyDictionary actionSettings) throws Exception;

    /** The project's reports, from {@link #getReportNamesAsDataset(String, boolean)} with names included. */
    default List<ReportNameInfo> getReportNames(String project) throws Exception {
        Dataset names = getReportNamesAsDataset(project, true);
        List<ReportNameInfo> infos = new ArrayList<>(names.getRowCount());
        for (int row = 0; row < names.getRowCount(); row++) {
            infos.add(new ReportNameInfo((String) names.getValueAt(row, "Path"), (String) names.getValueAt(row, "Text")));
        }
        return infos;
    }

    default Dataset getReportNamesAsDataset(String project) throws Exception {
        return getReportNamesAsDataset(project, true);
    }

    /**
     * The project's reports as a dataset of Path, Text and SelectedText (the latter two the report name). Without
     * the report name, Path is the report's folder.
     */
    default Dataset getReportNamesAsDataset(String project, boolean includeReportName) throws Exception {
        DatasetBuilder builder = DatasetBuilder.newBuilder()
                .colNames("Path", "Text", "SelectedText")
                .colTypes(String.class, String.class, String.class);
        for (ReportNameInfo info : getReportNames(project)) {
            String path = info.path();
            if (!includeReportName && path.endsWith(info.name())) {
                path = path.substring(0, path.length() - info.name().length());
            }
            builder.addRow(path, info.name(), info.name());
        }
        return builder.build();
    }

    /** The paths of the project's reports. */
    default List<String> getReportNamesAsList(String project) throws Exception {
        return getReportNames(project).stream().map(ReportNameInfo::path).toList();
    }

    /** A report of a project: its path (including its name) and its name. */
    record ReportNameInfo(String path, String name) implements Serializable {
    }
}
