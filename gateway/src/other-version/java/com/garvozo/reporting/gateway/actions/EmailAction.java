/*
 * Emails a generated report as a single attachment through the gateway's SMTP manager. The
 * six-argument perform does the work: it checks the config type and SMTP profile, renders the
 * report to bytes in the configured format, and evaluates subject, body and attachment name as
 * expressions against the report data. It then picks recipients either from the config lists or
 * from users of a user source who hold given roles, and sends. The seven-argument perform first
 * writes script-supplied values from configData onto the same config object and then calls the
 * six-argument one. Most failures are logged and recorded as action failures on the report
 * execution context.
 */
package com.garvozo.reporting.gateway.actions;

import com.garvozo.ignition.common.Base64;
import com.garvozo.ignition.common.project.ProjectNotFoundException;
import com.garvozo.ignition.common.user.ContactInfo;
import com.garvozo.ignition.common.user.ContactType;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.smtp.SmtpManager;
import com.garvozo.ignition.gateway.user.UserSourceProfile;
import com.garvozo.reporting.common.resource.ReportFormat;
import com.garvozo.reporting.common.resource.ReportResource;
import com.garvozo.reporting.common.resource.distribution.AbstractReportActionConfig;
import com.garvozo.reporting.common.resource.distribution.EmailActionConfig;
import com.garvozo.reporting.gateway.api.ReportExecutionContext;
import com.garvozo.rm.shape.RMDocument;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.python.core.PyList;
import org.slf4j.MDC;

/**
 * Reporting Action that can email out a new report
 */
public class EmailAction extends AbstractReportAction {

    /**
     * Timeout argument passed on every sendEmail call.
     */
    private static final int TIMEOUT = 60000;
    /**
     * Text recorded through addActionFailure on each failure path, so the execution context can
     * show that this action failed.
     */
    private static final String AUDIT_FAIL_MSG = "Report Email Action has logged a failure.";

    /**
     * Priority string passed to sendEmail unchanged.
     */
    private static final String PRIORITY = "3";

    public EmailAction (GatewayContext context, String projectName, ReportExecutionContext reportContext) {
        super(context, projectName, reportContext);
    }

    @Override
    public void perform(RMDocument report, ReportResource reportResource, AbstractReportActionConfig config, String reportPath, String dataSource, Map<String, Object> reportData) {

        // Report path and project name go into the logging MDC for this call and are removed in
        // the finally block, so later log lines from this thread do not carry them.
        MDC.put("report-path", reportPath);
        MDC.put("project-name", projectName);
        try {
        if (config instanceof EmailActionConfig) {
            EmailActionConfig emailActionConfig = (EmailActionConfig) config;
            ReportFormat reportFormat = emailActionConfig.getFormat();
            String smtpServerName = emailActionConfig.getSmtpServerName();

            reportContext.getLog().debug("Starting to parse data for email action");
            // The profile check comes before rendering, so an unknown SMTP server name causes no
            // report conversion; it only logs and records a failure.
            if (isValidProfileName(emailActionConfig.getSmtpServerName())) {
                // Rendered once; these bytes are Base64-encoded below as the only attachment.
                byte[] bytes = ReportActionUtils.getBytes(report, reportFormat);

                String from = emailActionConfig.getFromAddress();
                // parse the subject
                String subject = emailActionConfig.getSubject();
                try {
                    // The subject is treated as an expression: a literal must be quoted, as the
                    // seven-argument perform does, and {...} references are filled from
                    // reportData. If parsing or evaluation throws, the raw config text is kept as
                    // the subject.
                    subject = parseField(subject, reportData);
                    reportContext.getLog().debugf("Using subject of %s",subject);
                } catch (Exception ee) {
                    reportContext.getLog().warnf("Could not parse subject %s for Email Action %s.", emailActionConfig.getSubject(), emailActionConfig.getName());
                }

                // parse the Body
                String body = emailActionConfig.getBody();
                try {
                    // Same fallback as the subject: on failure the unevaluated body text is sent.
                    body = parseField(body, reportData);
                    reportContext.getLog().debugf("Using body of %s",body);
                } catch (Exception ee) {
                    reportContext.getLog().warnf("Could not parse body text %s for Email Action %s.", emailActionConfig.getBody(), emailActionConfig.getName());
                }

                // The body is always sent as HTML, whatever text it holds.
                String contentType = "text/html";
                // get email addresses
                List<String> toRecipients=null, ccRecipients, bccRecipients;
                List<String> replyToRecipients = null;
                // Config lists are used as they are and may be null or empty; an empty 'to' list
                // only draws a warning, and sending still goes ahead.
                if (!emailActionConfig.isUseUserRoles()) {
                    // use recipients from config
                    toRecipients = emailActionConfig.getToAddresses();
                    ccRecipients = emailActionConfig.getCcAddresses();
                    bccRecipients = emailActionConfig.getBccAddresses();
                    replyToRecipients = emailActionConfig.getReplyToAddresses();

                    if (toRecipients == null || toRecipients.isEmpty()) {
                        reportContext.getLog().warn("No 'to' addresses found for Email Action");
                    }
                } else {
                    // use recipients based on user source and roles
                    String userSource = emailActionConfig.getUserSource();
                    List<String> roles = emailActionConfig.getUserRoles();
                    // In role mode the 'to' addresses come from users of the user source who hold
                    // any listed role. Cc and bcc are empty, so the config's cc and bcc lists are
                    // not used. The set returned drops duplicate addresses.
                    toRecipients = new ArrayList<>(getEmailsFromRoles(userSource, roles));
                    ccRecipients = new LinkedList<>();
                    bccRecipients = new LinkedList<>();
                    if (toRecipients.isEmpty()) {

                        reportContext.getLog().warnf("No 'to' addresses found for Email Action with" +
                                "user source %s and roles %s", userSource, roles);
                    }

                    // Reply-to addresses are looked up the same way, with their own user source
                    // and roles; a blank source falls back to the project's auth profile.
                    userSource = emailActionConfig.getReplyToUserSource();
                    roles = emailActionConfig.getReplyToUserRoles();
                    replyToRecipients = new ArrayList<>(getEmailsFromRoles(userSource, roles));
                    if(replyToRecipients.isEmpty()) {
                        reportContext.getLog().warnf("No 'ReplyTo' addresses found for Email Action with " +
                                "user source %s and roles %s", userSource, roles);
                    }


                }

                reportContext.getLog().debugf("Using to addresses of %s", toRecipients);
                // replyToRecipients can only be null in config mode, when the config has no
                // reply-to list.
                reportContext.getLog().debugf("Using replyTo addresses of %s", replyToRecipients != null ? replyToRecipients : "");
                reportContext.getLog().debugf("Using cc addresses of %s", ccRecipients);
                reportContext.getLog().debugf("Using bcc addresses of %s", bccRecipients);

                // parse the attachment name because it could contain data columns
                String attachmentName = emailActionConfig.getAttachmentName();
                try {
                    // The attachment name is evaluated like the subject, but a failure here also
                    // records an action failure; the email is still sent using the raw name.
                    attachmentName = parseField(attachmentName, reportData);
                    reportContext.getLog().debugf("Using attachment name of %s",attachmentName);
                } catch (Exception ee) {
                    reportContext.getLog().warnf("Could not parse body text %s for Email Action %s.", emailActionConfig.getAttachmentName(), emailActionConfig.getName());

                    reportContext.addActionFailure(AUDIT_FAIL_MSG);
                }


                // Retry count from the config, passed to sendEmail together with TIMEOUT.
                int retries = emailActionConfig.getRetryCount();
                reportContext.getLog().debugf("Using retries of %s", retries);
                List<String> attachmentData = new ArrayList<>(1);
                attachmentData.add(Base64.encodeBytes(bytes));

                List<String> attachmentNames = new ArrayList<>(1);
                // addFileExtension builds the file name from the evaluated attachment name and the
                // report format.
                String fileName = ReportActionUtils.addFileExtension(attachmentName, reportFormat);
                attachmentNames.add(fileName);
                try {
                    // actually send email out
                    reportContext.getLog().tracef("Sending email for report %s to server name %s from %s with subject %s",
                            reportPath, smtpServerName, from, subject);
                    // Send errors are caught, logged with the config name and recorded as an
                    // action failure.
                    context.getSmtpManager().sendEmail(smtpServerName,from,subject,body, contentType,toRecipients,ccRecipients,bccRecipients, attachmentNames,
                            attachmentData,TIMEOUT,retries, PRIORITY, replyToRecipients);
                } catch (Exception ee) {
                    reportContext.getLog().warnf("Error in sending email for report config %s", config.getName(), ee );
                    reportContext.addActionFailure(AUDIT_FAIL_MSG);
                }


            } // invalid profile name
            else {
                reportContext.getLog().warnf("SMTP server name %s in %s does not exist.",emailActionConfig.getSmtpServerName(), config.getName());
                reportContext.addActionFailure(AUDIT_FAIL_MSG);
            }

        }  // wrong object type
        else {
            // A config of another type sends nothing; it is logged at debug level only but is
            // still recorded as an action failure.
            reportContext.getLog().debugf("In EmailAction, wrong config type received. Expected EmailActionConfig, received %s",config.getClass().toString());

            reportContext.addActionFailure(AUDIT_FAIL_MSG);
        }
        } finally {
        MDC.remove("report-path");
        MDC.remove("project-name");
        }
    }


    /**
     * Applies script arguments before sending. Each recognised key in configData with a non-null
     * value replaces the matching field on the config object itself; absent keys keep the stored
     * value. The six-argument perform then runs with the changed config.
     */
    @Override
    public void perform(RMDocument report, ReportResource reportResource, AbstractReportActionConfig config, String reportPath, String dataSource, Map<String, Object> reportData, Map<String, Object> configData) {

        // set the configuration params here
        EmailActionConfig emailActionConfig = (EmailActionConfig) config;
        try {
        // With null configData the stored config is sent unchanged.
        if (configData != null) {

            String quote = "\"";
            LoggerEx log = reportContext.getLog();
            // The MDC keys are set only when configData is present, but the finally block removes
            // them in both cases; the six-argument perform sets them again itself.
            MDC.put("report-path", reportPath);
            MDC.put("project-name", projectName);
            log.debug("Starting to parse config data for execute and distribute");
            Object objParam = configData.get("smtpServerName");
            if (objParam != null) {
                emailActionConfig.setSmtpServerName(objParam.toString());
                log.tracef("SMTP server name set to %s",objParam.toString());
            }

            objParam = configData.get("from");
            if (objParam != null) {
                emailActionConfig.setFromAddress(objParam.toString());
                log.tracef("From address set to %s", objParam.toString());
            }

            objParam = configData.get("replyTo");
            if (objParam != null) {
                List<String> tempList = new LinkedList<>();
                // List-valued keys (replyTo, roles, replyToRoles, to, cc, bcc) must hold a Jython
                // PyList; each element is converted with toString.
                PyList listAddr = (PyList) objParam;
                for (Object obj : listAddr) {
                    tempList.add(obj.toString());
                }
                emailActionConfig.setReplyToAddresses(tempList);
                log.tracef("ReplyTo addresses set to %s", tempList);
            }

            objParam = configData.get("subject");
            if (objParam != null) {
                // Subject, body and attachment name are wrapped in double quotes with inner quotes
                // escaped, so the later parseField reads them as string literals. For example, the
                // text He said "hi" becomes "He said \"hi\"", which evaluates back to the original
                // text.
                emailActionConfig.setSubject(quote + objParam.toString().replace(quote, "\\\"") + quote);
                log.tracef("Subject set to %s", objParam.toString());
            }

            objParam = configData.get("body");
            if (objParam != null) {
                emailActionConfig.setBody(quote + objParam.toString().replace(quote, "\\\"") + quote);
                log.tracef("Body set to %s",objParam.toString());
            }

            objParam = configData.get("attachmentName");
            if (objParam != null) {
                emailActionConfig.setAttachmentName(quote + objParam.toString().replace(quote, "\\\"") + quote);
                log.tracef("Attachment name set to %s",objParam.toString());
            }

            objParam = configData.get("retries");
            if (objParam != null) {
                try {
                    // A value that is not an integer, such as 3.5 or abc, is logged and the stored
                    // retry count is kept.
                    emailActionConfig.setRetryCount(Integer.parseInt(objParam.toString()));
                    log.tracef("Retries set to %s",objParam.toString());
                } catch (NumberFormatException exception) {
                    reportContext.getLog().warnf("Can not parse value of retries argument %s", new String[]{objParam.toString()}, exception);
                }
            }

            objParam = configData.get("useRoles");
            if (objParam != null) {
                // Boolean.parseBoolean gives true only for the text true, ignoring case, so a
                // Python True (printed as True) turns role mode on, while 1 or yes turns it off.
                emailActionConfig.setUseUserRoles(Boolean.parseBoolean(objParam.toString()));
                log.tracef("Use roles set to %s with input %s",
                        Boolean.parseBoolean(objParam.toString()), objParam.toString());
            }

            objParam = configData.get("roles");
            if (objParam != null) {
                List<String> tempList = new LinkedList<>();
                PyList listRole = (PyList) objParam;
                for (Object obj : listRole) {
                    tempList.add(obj.toString());
                }
                emailActionConfig.setUserRoles(tempList);
                log.tracef("User roles set to %s", tempList);
            }

            objParam = configData.get("userSource");
            if (objParam != null) {
                emailActionConfig.setUserSource(objParam.toString());
                log.tracef("User source set to %s", objParam.toString());
            }

            objParam = configData.get("replyToRoles");
            if (objParam != null) {
                List<String> tempList = new LinkedList<>();
                PyList listRole = (PyList) objParam;
                for (Object obj : listRole) {
                    tempList.add(obj.toString());
                }
                emailActionConfig.setReplyToUserRoles(tempList);
                log.tracef("ReplyTo User roles set to %s", tempList);
            }

            objParam = configData.get("replyToUserSource");
            if (objParam != null) {
                emailActionConfig.setReplyToUserSource(objParam.toString());
                log.tracef("ReplyTo User source set to %s", objParam.toString());
            }

            objParam = configData.get("to");
            if (objParam != null) {
                List<String> tempList = new LinkedList<>();
                PyList listAddr = (PyList) objParam;
                for (Object obj : listAddr) {
                    tempList.add(obj.toString());
                }
                emailActionConfig.setToAddresses(tempList);
                log.tracef("To addresses set to %s", tempList);
            }

            objParam = configData.get("cc");
            if (objParam != null) {
                List<String> tempList = new LinkedList<>();
                PyList listAddr = (PyList) objParam;
                for (Object obj : listAddr) {
                    tempList.add(obj.toString());
                }
                emailActionConfig.setCcAddresses(tempList);
                log.tracef("CC addresses set to %s", tempList);
            }

            objParam = configData.get("bcc");
            if (objParam != null) {
                List<String> tempList = new LinkedList<>();
                PyList listAddr = (PyList) objParam;
                for (Object obj : listAddr) {
                    tempList.add(obj.toString());
                }
                emailActionConfig.setBccAddresses(tempList);
                log.tracef("BCC addresses set to %s", tempList);
            }

            objParam = configData.get("fileType");
            if (objParam != null) {
                // Unknown extensions map to PDF in getReportFormat: docx gives PDF, while xlsx
                // gives EXCEL and htm gives HTML.
                ReportFormat format = getReportFormat(objParam.toString());
                emailActionConfig.setFormat(format);
                log.tracef("Format set to %s", format.toString());
            }

        } // end of null checking the configData
        } finally {
        MDC.remove("report-path");
        MDC.remove("project-name");
        }
        // sent to the catch all
        perform(report, reportResource, emailActionConfig, reportPath, dataSource, reportData);
    }


    /**
     * Check if the string matches an SMTP profile for this Server
     */
    private boolean isValidProfileName(String name) {
        SmtpManager smtpManager = context.getSmtpManager();
        List<String> values = smtpManager.getProfileNames();

        // A name is valid only when it equals one of the SMTP manager's current profile names.
        if (values.contains(name)) {
            return true;
        }

        return false;
    }

    /**
     * get list of email addresses from list of roles and a user source
     */
    @Nonnull
    private Collection<String> getEmailsFromRoles(final String name, List<String> roles) {
        Collection<String> toReturn = new HashSet<>();
        // A blank source name is replaced by the project's auth profile before the lookup.
        UserSourceProfile profile = context.getUserSourceManager().getProfile(wrapProjectProfile(name));
        // Any exception while reading users is logged, and the addresses gathered so far are
        // returned; the result is never null.
        try {
            for (User user : profile.getUsers()) {
                if (userHasRole(user, roles)) {
                    for (ContactInfo info : user.getContactInfo()) {
                        // Only contact entries of the email type are kept; a user with several
                        // email entries adds each of them.
                        if (ContactType.EMAIL.getContactType().equals(info.getContactType())) {
                            toReturn.add(info.getValue());
                        }
                    }
                }
            }
        } catch (Exception ee) {
            reportContext.getLog().warnf("Can not get emails from user roles %s for user source %s", roles, name);
        }
        return toReturn;
    }

    @Nullable
    private String wrapProjectProfile(String name) {
        // Blank means null, empty or whitespace only. If the project is not found, an empty name
        // is returned for the profile lookup.
        if (StringUtils.isBlank(name)) {
            try {
                name = context.getProjectManager().getProjectProps(projectName).getAuthProfileName();
            } catch (ProjectNotFoundException e) {
                return "";
            }
        }
        return name;
    }

    /**
     * Check if a user has a specific role or roles
     */
    private boolean userHasRole(User user, List<String> userRoles) {

        // A null or empty role list matches every user, so role mode with no roles emails every
        // user in the source who has an email contact.
        if (userRoles == null ||  userRoles.isEmpty()) {
            return true;
        } else {
            boolean found=false;
            Collection<String> allowedRoles = user.getRoles();
            // One matching role is enough; the loop stops at the first role found in the user's
            // roles.
            for (String role : userRoles) {
                if (allowedRoles.contains(role)) {
                    found = true;
                    break;
                }
            }
            return found;
        }

    }
}
