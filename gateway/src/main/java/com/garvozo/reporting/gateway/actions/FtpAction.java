/*
 * Uploads a rendered report to a remote FTP server on a background thread. The map-based perform
 * builds an FtpActionConfig from its entries and hands it to the config-based perform. That method
 * checks the port, file name and server, renders the report bytes and starts a named thread that
 * connects, logs in, changes to or creates the folder, uploads and disconnects. The client field
 * is shared between that thread and a status listener registered in the constructor, which aborts
 * and disconnects the client when the report execution is canceled. Failures inside perform are
 * logged and recorded with addActionFailure rather than thrown.
 */
package com.garvozo.reporting.gateway.actions;

import com.garvozo.ignition.common.execution.TPC;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.reporting.common.resource.ReportFormat;
import com.garvozo.reporting.common.resource.ReportResource;
import com.garvozo.reporting.common.resource.distribution.AbstractReportActionConfig;
import com.garvozo.reporting.common.resource.distribution.FtpActionConfig;
import com.garvozo.reporting.gateway.api.ReportExecutionContext;
import com.garvozo.rm.shape.RMDocument;

import it.sauronsoftware.ftp4j.FTPAbortedException;
import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPDataTransferException;
import it.sauronsoftware.ftp4j.FTPException;
import it.sauronsoftware.ftp4j.FTPIllegalReplyException;

import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.MDC;

/**
 * A report action which FTPs a copy of the report to a remote location.
 */
public class FtpAction extends AbstractReportAction {

    /**
     * Null until perform runs; each perform call replaces it, so the cancel listener only ever
     * reaches the most recently created client, possibly while its upload thread is still using
     * it.
     */
    FTPClient client;
    /**
     * Audit text passed to addActionFailure on each failure path in perform and in the upload
     * thread.
     */
    public static final String AUDIT_FAIL_MSG = "Report FTP Action has logged a failure.";

    /**
     * Registers the cancel listener once per action instance, so cancellation can reach a transfer
     * started later by perform.
     */
    public FtpAction(final GatewayContext context, String projectName, ReportExecutionContext reportContext) {
        super(context, projectName, reportContext);

        PropertyChangeListener listener = evt -> {

            // Acts only on execution-status changes after the report context is canceled, and only
            // once perform has created a client.
            if ("execution_status_prop" == evt.getPropertyName() && reportContext.isCanceled() && client != null) {
                try {
                    //abort connection and data transfer
                    client.abortCurrentConnectionAttempt();
                    // Aborting both a pending connect and a running transfer covers either stage
                    // the upload thread may be in; an aborted upload makes the thread's upload
                    // call fail with FTPAbortedException.
                    client.abortCurrentDataTransfer(true);

                    //close connection if connected
                    try {
                        // The disconnect has its own catch so that an FTP error here still lets
                        // the trace lines below run.
                        if (client.isConnected()) {
                            client.disconnect(true);
                        }

                    } catch (FTPException e) {
                        e.printStackTrace();
                    }

                    reportContext.getLog().tracef("Status changed from %s to %s", evt.getOldValue(), evt.getNewValue());
                    reportContext.getLog().trace("FTP upload aborted");

                } catch (IOException e) {
                    // Errors while canceling are only logged here; they are not added as action
                    // failures.
                    reportContext.getLog().warn("Error while canceling FTP transfer.", e);
                } catch (FTPIllegalReplyException e) {
                    reportContext.getLog().warn("Illegal reply from server while canceling FTP transfer.", e);
                }
            }
        };

        reportContext.addStatusChangeListener(listener);
    }

    /**
     * Send report to a remote directory using the given ftp action configuration.
     */
    @Override
    public void perform(RMDocument report, ReportResource reportResource, AbstractReportActionConfig config, String reportPath, String reportName, Map<String, Object> reportData) {
        // Configs of any other type are ignored without logging or recording a failure.
        if(config instanceof FtpActionConfig) {
            final LoggerEx log = reportContext.getLog();

            //put report and project info in MDC
            MDC.put("report-path", reportPath);
            // MDC keys tag log lines on the calling thread; every early return below removes them
            // again.
            MDC.put("project-name", projectName);
            reportContext.getLog().debug("Starting to parse data for ftp action");

            FtpActionConfig ftpActionConfig = ((FtpActionConfig)config);
            final ReportFormat format = ftpActionConfig.getFormat();
            // The report is rendered before any validation, so it is rendered even when the port
            // or server is invalid.
            byte[] reportBytes = ReportActionUtils.getBytes(report, format);
            final String serverName = ftpActionConfig.getServerAddress() ;
            final String ftpUserName = ftpActionConfig.getFtpUsername();
            final String ftpPassword = ftpActionConfig.getFtpPassword();
            final String folderpath = ftpActionConfig.getFolderPath();
            boolean useSsl = ftpActionConfig.isUseSSL();
            final int port;
            try {
                // For example "21" gives 21, while "", "ftp" or a null port throws
                // NumberFormatException, which records a failure and returns without connecting.
                port = Integer.parseInt(ftpActionConfig.getPort());
            } catch (NumberFormatException e) {
                log.warnf("Can not parse port number %s. Will not try ftp connection.", ftpActionConfig.getPort(), e);
                //clear MDC
                MDC.remove("report-path");
                MDC.remove("project-name");
                reportContext.addActionFailure( AUDIT_FAIL_MSG);
                return;
            }
            // Starts as the raw configured name; if parseField throws, this raw value is kept and
            // the upload still goes ahead, with a failure already recorded.
            String filename = ftpActionConfig.getFileName();
            try {
                filename = parseField(ftpActionConfig.getFileName(), reportData);
            } catch (Exception e) {
                log.warnf("Could not parse filename %s for FTP Action %s.", ftpActionConfig.getFileName(), ftpActionConfig.getName());
                this.reportContext.addActionFailure( AUDIT_FAIL_MSG);
            }
            // Blank means null, empty or whitespace only; both problems are gathered into one
            // warning before giving up.
            if(StringUtils.isBlank(serverName) || StringUtils.isBlank(filename) ) {
                StringBuilder sb = new StringBuilder("Error with ftp action configuration. ");
                if(StringUtils.isBlank(serverName)) {
                    sb.append("FTP server name can not be blank. ");
                }
                if(StringUtils.isBlank(filename)) {
                    sb.append("File name can not be blank. ");
                }
                sb.append("Will not attempt ftp action.");
                log.warn(sb.toString());
                //clear MDC
                MDC.remove("report-path");
                MDC.remove("project-name");
                reportContext.addActionFailure( AUDIT_FAIL_MSG);
                return;
            }
            // Wraps the rendered bytes so the upload thread can stream them; it is built here and
            // read only by that thread.
            final InputStream inputStream = new ByteArrayInputStream(reportBytes);
            //prep ftp connection
            client = new FTPClient();

            // FTPES makes the client upgrade the plain control connection to TLS after connecting,
            // on the same port.
            if (useSsl) {
                client.setSecurity(FTPClient.SECURITY_FTPES);
                log.trace("Security set to FTPES.");
             }

            // An extension is added only when the name has no dot anywhere, so "daily" gets the
            // format's extension while "daily.v2" is uploaded unchanged.
            if (!filename.contains(".")) {
                filename = filename + ReportActionUtils.getFileExtension(format);
            }
            // Copy kept because the anonymous Runnable can only capture an effectively final
            // variable.
            final String finalFilename = filename;
            // perform returns as soon as this thread starts; the outcome is reported only through
            // logs and addActionFailure.
            Thread t = new Thread(new Runnable() {

                @Override
                public void run() {
                    TPC.setSystem("Reporting");
                    try {
                        // Connect errors are recorded here and then fall through to the connection
                        // check below, which stops the thread.
                        client.connect(serverName, port);
                        log.tracef("Connected to server %s", serverName);
                    } catch (IOException e) {
                        log.warnf("I/O error during connection.", e);
                        reportContext.addActionFailure( AUDIT_FAIL_MSG);
                    } catch (FTPIllegalReplyException e) {
                        log.warnf("Unexpected reply from remote ftp server during connection.", e);
                        reportContext.addActionFailure( AUDIT_FAIL_MSG);
                    } catch (FTPException e) {
                        log.warnf("Received error from remote server during connection: %s", e.getMessage(), e);
                        reportContext.addActionFailure( AUDIT_FAIL_MSG);
                    }
                    // Also stops when the cancel listener has already disconnected the client.
                    if (!client.isConnected()) {
                        //clear MDC
                        MDC.remove("report-path");
                        MDC.remove("project-name");
                        return;
                    }
                    try {
                        client.login(ftpUserName, ftpPassword);
                        log.tracef("Logged in as user %s", ftpUserName);

                        // enable MODE Z compression if supported
                        if (client.isCompressionSupported()) {
                            client.setCompressionEnabled(true);
                            log.trace("Enabled MODE Z compression for ftp distribution.");
                        }

                        try {
                            // The cancel listener can disconnect at any moment, so the state is
                            // rechecked; the thrown FTPDataTransferException is not an
                            // FTPException, so it skips the inner catch and is handled by the
                            // outer one.
                            if (client.isConnected()) {
                                client.changeDirectory(folderpath);
                                log.tracef("Changed ftp directory to %s", folderpath);
                            } else {
                                throw new FTPDataTransferException("Client is no longer connected.");
                            }
                        } catch (FTPException e) {
                            // 550 is the standard FTP reply for an unavailable file or directory,
                            // taken here to mean the folder is missing; errors from creating or
                            // entering it escape to the outer catches.
                            if (e.getCode() == 550) {
                                log.infof("Could not find directory %s on remote ftp server. Attempting to create directory.", folderpath);
                                // When a cancel has disconnected the client, the folder is neither
                                // created nor entered and the upload below is skipped too.
                                if (client.isConnected()) {
                                    client.createDirectory(folderpath);
                                    log.tracef("Created directory %s", folderpath);
                                    client.changeDirectory(folderpath);
                                    log.tracef("Changed ftp directory to %s", folderpath);
                                }
                            } else {
                                log.warnf("Could not change directory on ftp server to %s because of %s", folderpath, e.getMessage(), e);
                                reportContext.addActionFailure( AUDIT_FAIL_MSG);
                            }
                        }

                        // Offsets of zero upload the whole stream from its start with no progress
                        // listener; the file lands in whatever directory is current.
                        if (client.isConnected()) {
                            log.tracef("Starting upload of file %s to ftp server %s", finalFilename, serverName);
                            client.upload(finalFilename, inputStream, 0, 0, null);
                            log.tracef("Finished file upload of %s to ftp server %s", finalFilename, serverName);
                        }
                    } catch (IOException e) {
                        log.warnf("I/O error.", e);
                        reportContext.addActionFailure( AUDIT_FAIL_MSG);
                    } catch (FTPIllegalReplyException e) {
                        log.warnf("Unexpected reply from remote ftp server.", e);
                        reportContext.addActionFailure( AUDIT_FAIL_MSG);
                    } catch (FTPDataTransferException e) {
                        log.warnf("I/O error during ftp data transfer.", e);
                        reportContext.addActionFailure( AUDIT_FAIL_MSG);
                    } catch (FTPAbortedException e) {
                        log.warnf("I/O aborted during ftp data transfer.", e);
                        reportContext.addActionFailure( AUDIT_FAIL_MSG);
                    } catch (FTPException e) {
                        log.warnf("Received error from remote server: %s", e.getMessage(), e);
                        reportContext.addActionFailure( AUDIT_FAIL_MSG);
                    } finally {
                        // Runs after success or any failure once connected, so the server
                        // connection is closed either way; errors while disconnecting are recorded
                        // too.
                        try {
                            if (client.isConnected())
                                client.disconnect(true);

                            // Logged even when the client was no longer connected and no
                            // disconnect was sent.
                            log.trace("Disconnected from ftp server.");
                        } catch (IOException e) {
                            log.warnf("I/O error.", e);
                            reportContext.addActionFailure( AUDIT_FAIL_MSG);
                        } catch (FTPIllegalReplyException e) {
                            log.warnf("Unexpected reply from remote ftp server.", e);
                            reportContext.addActionFailure( AUDIT_FAIL_MSG);
                        } catch (FTPException e) {
                            log.warnf("Received error %s from remote ftp server.", e.getMessage(), e);
                            reportContext.addActionFailure( AUDIT_FAIL_MSG);
                        } finally {
                            //clear MDC
                            MDC.remove("report-path");
                            MDC.remove("project-name");
                        }
                    }
                }
            }, String.format("reporting-%s-ftp", reportName));
            //kick off the thread
            t.start();
            //clear MDC
            MDC.remove("report-path");
            // Cleared right after starting the thread, without waiting for the upload to finish.
            MDC.remove("project-name");
        }
    }

    /**
     * Send report to a remote directory using an ftp configuration built from the given config data map.
     */
    @Override
    public void perform(RMDocument report, ReportResource reportResource, AbstractReportActionConfig config, String reportPath, String reportName, Map<String, Object> parameterData, Map<String,Object> configData) {
        // A fresh config is built each time; the config argument is not read, and keys missing
        // from configData keep the defaults of a new FtpActionConfig.
        FtpActionConfig ftpActionConfig = new FtpActionConfig();

        //now start parsing config data if it exists
        if(configData != null) {
            //put report and project info in MDC
            MDC.put("report-path", reportPath);
            MDC.put("project-name", projectName);

            LoggerEx log = reportContext.getLog();
            log.debug("Starting to parse config data for execute and distribute");

            // Each key is read on its own and converted with toString, so any value type is
            // accepted and validated later by the delegated perform.
            Object serverAddress = configData.get("server");
            if(serverAddress != null) {
                log.tracef("Setting server address to %s", serverAddress.toString());
                ftpActionConfig.setServerAddress(serverAddress.toString());
            }
            Object port = configData.get("port");
            if(port != null) {
                log.tracef("Setting port to %s", port.toString());
                ftpActionConfig.setPort(port.toString());
            }
            Object username = configData.get("username");
            if(username != null) {
                log.tracef("Setting username to %s", username.toString());
                ftpActionConfig.setFtpUsername(username.toString());
            }
            Object password = configData.get("password");
            if(password != null) {
                // The password value itself is kept out of the log.
                log.trace("Setting password");
                ftpActionConfig.setFtpPassword(password.toString());
            }
            Object useSsl = configData.get("useSSL");
            if (useSsl != null) {
                log.tracef("Setting useSSL to %s", useSsl.toString());
                // Boolean.parseBoolean gives true only for "true" in any letter case; "yes" or "1"
                // give false.
                ftpActionConfig.setUseSSL(Boolean.parseBoolean(useSsl.toString()));
            }
            Object path = configData.get("path");
            if(path != null) {
                log.tracef("Setting folder path to %s", path.toString());
                ftpActionConfig.setFolderPath(path.toString());
            }
            Object fileName = configData.get("fileName");
            if(fileName != null) {
                log.tracef("Setting fileName to %s", fileName.toString());
                // Unlike the other fields, the file name goes through quoted before it is stored;
                // the delegated perform then evaluates it with parseField against the parameter
                // data.
                ftpActionConfig.setFileName(quoted(fileName));
            }
            Object format = configData.get("format");
            if(format != null) {
                log.tracef("Setting report format to %s", format.toString());
                // The format text is mapped to a ReportFormat, which later picks both the
                // rendering and the file extension.
                ftpActionConfig.setFormat(getReportFormat(format.toString()));
            }
            //clear MDC
            MDC.remove("report-path");
            // Cleared before delegating; the delegated perform puts the same keys again for its
            // own run.
            MDC.remove("project-name");
        }
        //now run perform with a pseudo config
        perform(report, reportResource, ftpActionConfig, reportPath, reportName, parameterData);
    }
}
