/*
 * Holds the FTP upload action's settings as a mutable bean with the fixed type id "ftp": server,
 * port, credentials, remote folder, file name expression, format and an SSL flag. Fields start at
 * usable defaults, except server address and credentials, which stay null until set.
 */
package com.garvozo.reporting.common.resource.distribution;

import com.garvozo.reporting.common.resource.ReportFormat;

/**
 * Uploads the report to an FTP server. The port is kept as text; the file name is an expression.
 */
public class FtpActionConfig extends AbstractReportActionConfig {

    private static final long serialVersionUID = 1L;

    private ReportFormat format = ReportFormat.PDF;
    private String serverAddress;
    /**
     * Text rather than a number, so no parsing or range check happens here; "21" is the standard
     * FTP control port.
     */
    private String port = "21";
    private String ftpUsername;
    private String ftpPassword;
    private String folderPath = ".";
    /**
     * Expression source: the quoted literal evaluates to the name report.
     */
    private String fileName = "\"report\"";
    /**
     * False by default, so SSL stays off unless switched on.
     */
    private boolean useSSL;

    public FtpActionConfig() {
        super("FTP");
    }

    /** The formats this action can deliver a report in. */
    public static ReportFormat[] getAvailableFormats() {
        // Enum values() returns a fresh array of every ReportFormat constant on each call, in
        // declaration order, so a caller may change it without affecting others.
        return ReportFormat.values();
    }

    @Override
    public String getDistributionTypeId() {
        return "ftp";
    }

    public ReportFormat getFormat() {
        return format;
    }

    public void setFormat(ReportFormat format) {
        this.format = format;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getFtpUsername() {
        return ftpUsername;
    }

    public void setFtpUsername(String ftpUsername) {
        this.ftpUsername = ftpUsername;
    }

    public String getFtpPassword() {
        return ftpPassword;
    }

    public void setFtpPassword(String ftpPassword) {
        this.ftpPassword = ftpPassword;
    }

    /** The remote folder; "." is the login folder. */
    public String getFolderPath() {
        return folderPath;
    }

    public void setFolderPath(String folderPath) {
        this.folderPath = folderPath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public boolean isUseSSL() {
        return useSSL;
    }

    public void setUseSSL(boolean useSSL) {
        this.useSSL = useSSL;
    }
}
