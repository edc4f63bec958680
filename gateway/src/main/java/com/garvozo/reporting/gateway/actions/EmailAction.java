/*
 * Sends a rendered report as one base64-encoded email attachment through a named gateway email
 * profile. The seven-argument perform copies script-supplied overrides from configData onto the
 * EmailActionConfig, then hands off to the six-argument perform. That method checks that the
 * profile exists and expands subject, body and attachment name against reportData. It takes
 * recipients either from the config's address lists or from users in a user source who hold the
 * given roles, then builds and sends the message. Failures are logged through the report context
 * and recorded with addActionFailure rather than thrown. Both perform methods put the report path
 * and project name into the thread-local SLF4J MDC and remove them in finally blocks.
 */
package com.garvozo.reporting.gateway.actions;

import com.garvozo.ignition.common.Base64;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionNotFoundException;
import com.garvozo.ignition.common.user.ContactInfo;
import com.garvozo.ignition.common.user.ContactType;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.mail.EmailMessage;
import com.garvozo.ignition.gateway.mail.EmailProfile;
import com.garvozo.ignition.gateway.model.GatewayContext;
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
import java.util.NoSuchElementException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.python.core.PyList;
import org.slf4j.MDC;

public class EmailAction extends AbstractReportAction
{
    /**
     * Passed unchanged to the message builder's setTimeout for every email this action sends.
     */
    private static final int TIMEOUT = 60000;
    /**
     * Recorded through addActionFailure on every failure path, so the report context sees a
     * failure without an exception reaching the caller.
     */
    private static final String AUDIT_FAIL_MSG = "Report Email Action has logged a failure.";
    /**
     * Passed as-is to setPriority on each message.
     */
    private static final String PRIORITY = "3";

    public EmailAction(GatewayContext context, String projectName, ReportExecutionContext reportContext) {
        super(context, projectName, reportContext);
    }

    @SuppressWarnings("WeakerAccess")
    @Override
    public void perform(
        RMDocument report,
        ReportResource reportResource,
        AbstractReportActionConfig config,
        String reportPath,
        String reportName,
        Map<String, Object> reportData
    ) {
        // These MDC keys tag every log line written during the send, and the finally block at the
        // end of this method removes them again.
        MDC.put("report-path", reportPath);
        MDC.put("project-name", projectName);
        try {

        // Any other config type skips all email work and falls through to the else branch near the
        // end, which logs and records a failure.
        if (config instanceof EmailActionConfig) {
            EmailActionConfig emailActionConfig = (EmailActionConfig) config;
            ReportFormat format = emailActionConfig.getFormat();
            // The same name is used for the existence check below and again for the profile lookup
            // just before sending.
            String serverName = emailActionConfig.getSmtpServerName();
            reportContext
                .getLog()
                .debug("Starting to parse data for email action");

            // The profile must exist before the report is rendered. If it does not, the else
            // branch logs and records a failure, and no bytes are produced.
            if (isValidProfileName(emailActionConfig.getSmtpServerName())) {
                // This call sits outside any catch in this method, so an exception from rendering
                // leaves perform uncaught; only the MDC cleanup in finally still runs.
                byte[] reportBytes = ReportActionUtils.getBytes(report, format);
                String from = emailActionConfig.getFromAddress();

                String subject = emailActionConfig.getSubject();
                try {
                    // If expansion throws, subject keeps the raw configured text, and only a
                    // warning is logged with no action failure recorded. Body expansion below
                    // behaves the same way.
                    subject = parseField(subject, reportData);
                    reportContext
                        .getLog()
                        .debugf("Using subject of %s", subject);
                } catch (Exception ex) {
                    reportContext
                        .getLog()
                        .warnf("Could not parse subject %s for Email Action %s.",
                            emailActionConfig.getSubject(),
                            emailActionConfig.getName()
                        );
                }

                String body = emailActionConfig.getBody();
                try {
                    body = parseField(body, reportData);
                    reportContext
                        .getLog()
                        .debugf("Using body of %s", body);
                } catch (Exception ex) {
                    reportContext
                        .getLog()
                        .warnf("Could not parse body text %s for Email Action %s.",
                            emailActionConfig.getBody(),
                            emailActionConfig.getName()
                        );
                }

                // The content type is fixed, whatever the body contains.
                String contentType = "text/html";
                List<String> toRecipients;
                List<String> ccRecipients;
                List<String> bccRecipients;
                List<String> replyTo;
                // Two recipient modes exist: literal address lists from the config, or addresses
                // looked up from users by role.
                if (!emailActionConfig.isUseUserRoles()) {
                    // These lists come straight from the config and may be null. A missing 'to'
                    // list produces only a warning, and sending is still attempted.
                    toRecipients = emailActionConfig.getToAddresses();
                    ccRecipients = emailActionConfig.getCcAddresses();
                    bccRecipients = emailActionConfig.getBccAddresses();
                    replyTo = emailActionConfig.getReplyToAddresses();
                    // To addresses are required.
                    if (toRecipients == null || toRecipients.isEmpty()) {
                        reportContext
                            .getLog()
                            .warn("No 'to' addresses found for Email Action");
                    }
                } else {
                    // Get the emails based on user sources and roles.
                    String userSource = emailActionConfig.getUserSource();
                    List<String> userRoles = emailActionConfig.getUserRoles();
                    // getEmailsFromRoles returns a HashSet, so an address shared by several
                    // matched users appears once, in no defined order. In this mode cc and bcc are
                    // always empty, whatever the config holds.
                    toRecipients = new ArrayList<>(getEmailsFromRoles(userSource, userRoles));
                    ccRecipients = new LinkedList<>();
                    bccRecipients = new LinkedList<>();
                    if (toRecipients.isEmpty()) {
                        reportContext
                            .getLog()
                            .warnf(
                                "No 'to' addresses found for Email Action with" +
                                    "user source %s and roles %s",
                                userSource,
                                userRoles
                            );
                    }

                    // Do the same for the replyTo addresses, which may be empty
                    userSource = emailActionConfig.getReplyToUserSource();
                    userRoles = emailActionConfig.getReplyToUserRoles();
                    // Reply-to uses its own user source and roles. Because userHasRole matches
                    // everyone when the role list is null or empty, an empty reply-to role list
                    // makes every user with an email contact in that source a reply-to address.
                    replyTo = new ArrayList<>(getEmailsFromRoles(userSource, userRoles));

                    if (replyTo.isEmpty()) {
                        reportContext
                            .getLog()
                            .warnf(
                                "No 'ReplyTo' addresses found for Email Action with " +
                                    "user source %s and roles %s",
                                userSource,
                                userRoles
                            );
                    }

                }
                reportContext
                    .getLog()
                    .debugf("Using to addresses of %s", toRecipients);
                reportContext
                    .getLog()
                    .debugf("Using replyTo addresses of %s", replyTo != null ? replyTo : "");
                reportContext
                    .getLog()
                    .debugf("Using cc addresses of %s", ccRecipients);
                reportContext
                    .getLog()
                    .debugf("Using bcc addresses of %s", bccRecipients);

                String attachmentName = emailActionConfig.getAttachmentName();
                try {
                    attachmentName = parseField(attachmentName, reportData);
                    reportContext
                        .getLog()
                        .debugf("Using attachment name of %s", attachmentName);
                } catch (Exception ex) {
                    reportContext
                        .getLog()
                        .warnf("Could not parse body text %s for Email Action %s.",
                            emailActionConfig.getAttachmentName(),
                            emailActionConfig.getName()
                        );
                    // Unlike subject and body, a failed attachment-name expansion records an
                    // action failure. The email is still sent, using the unexpanded name.
                    reportContext.addActionFailure(AUDIT_FAIL_MSG);

                }

                // The configured count is passed to setRetries; this method itself never loops.
                int retries = emailActionConfig.getRetryCount();
                reportContext
                    .getLog()
                    .debugf("Using retries of %s", retries);


                // There is exactly one attachment, and the builder takes attachment data as
                // strings, so the report bytes are base64-encoded first.
                List<String> attachData = new ArrayList<>(1);
                attachData.add(Base64.encodeBytes(reportBytes));

                List<String> attachNames = new ArrayList<>(1);
                // The extension is added through ReportActionUtils.addFileExtension from the same
                // format used to render the bytes, so the name matches the content.
                attachNames.add(ReportActionUtils.addFileExtension(attachmentName, format));

                try {
                    reportContext
                        .getLog()
                        .tracef(
                            "Sending email for report %s to server name %s from %s with subject %s",
                            reportPath,
                            serverName,
                            from,
                            subject
                        );

                    // The profile is looked up again rather than reused from the earlier check. If
                    // it has disappeared in between, orElseThrow raises NoSuchElementException,
                    // which the catch below turns into a logged action failure.
                    EmailProfile profile = context
                        .getEmailProfileManager()
                        .getProfile(serverName)
                        .orElseThrow(() -> new NoSuchElementException(
                            String.format("Email profile named '%s' does not exist", serverName)));

                    EmailMessage message = EmailMessage
                        .builder()
                        .setFrom(from)
                        .setSubject(subject)
                        .setBody(body)
                        .setContentType(contentType)
                        .setToRecipients(toRecipients)
                        .setCcRecipients(ccRecipients)
                        .setBccRecipients(bccRecipients)
                        .setAttachNames(attachNames)
                        .setAttachData(attachData)
                        .setTimeout(TIMEOUT)
                        .setRetries(retries)
                        .setPriority(PRIORITY)
                        .setReplyTo(replyTo)
                        .build();

                    // Any exception from building or sending is caught below and recorded as a
                    // failure; none propagates to the caller.
                    profile.sendEmail(message);
                } catch (Exception ex) {
                    reportContext
                        .getLog()
                        .warnf("Error in sending email for report config %s", config.getName(), ex);
                    reportContext.addActionFailure(AUDIT_FAIL_MSG);
                }
            } else {
                reportContext
                    .getLog()
                    .warnf("SMTP server name %s in %s does not exist.",
                        emailActionConfig.getSmtpServerName(),
                        config.getName()
                    );
                reportContext.addActionFailure(AUDIT_FAIL_MSG);
            }
        } else {
            // A wrong config type is logged only at debug level, yet it still counts as an action
            // failure.
            reportContext
                .getLog()
                .debugf(
                    "In EmailAction, wrong config type received. Expected EmailActionConfig, received %s",
                    config.getClass().toString()
                );
            reportContext.addActionFailure(AUDIT_FAIL_MSG);
        }

        } finally {
            // These removals run even when the body above throws.
            MDC.remove("report-path");
            MDC.remove("project-name");
        }
    }


    /**
     * Executes this report action.
     *
     * @param report         The RMDocument used to generate the source report.
     * @param reportResource Metadata for the source report.
     * @param config         The action config to use for the execution of this action.
     * @param reportPath     The database path for the source report.
     * @param reportName     The name of the source report.
     */
    @SuppressWarnings("WeakerAccess")
    @Override
    public void perform(
        RMDocument report,
        ReportResource reportResource,
        AbstractReportActionConfig config,
        String reportPath,
        String reportName,
        Map<String, Object> parameterData,
        Map<String, Object> configData
    ) {

        // Callers must pass an EmailActionConfig. The cast runs before any check, so another type
        // throws ClassCastException here instead of reaching the type check in the six-argument
        // perform.
        EmailActionConfig emailActionConfig = (EmailActionConfig) config;

        // With null configData no overrides are applied, and the stored config is sent as-is.
        if (configData != null) {
            LoggerEx log = reportContext.getLog();

            // The keys are removed before delegating, and the six-argument perform puts them back
            // for the send itself.
            MDC.put("report-path", reportPath);
            MDC.put("project-name", projectName);
            try {

            log.debug("Starting to parse config data for execute and distribute");
            // Each key is applied only when present and non-null, so absent keys keep the config's
            // value. The setters change the passed config object itself, so overrides stay on it
            // after this call returns.
            Object smtpServerName = configData.get("smtpServerName");
            if (smtpServerName != null) {
                emailActionConfig.setSmtpServerName(smtpServerName.toString());
                log.tracef("SMTP server name set to %s", smtpServerName.toString());
            }
            Object fromAddress = configData.get("from");
            if (fromAddress != null) {
                emailActionConfig.setFromAddress(fromAddress.toString());
                log.tracef("From address set to %s", fromAddress.toString());
            }
            Object replyToAddresses = configData.get("replyTo");
            if (replyToAddresses != null) {
                List<String> replyList = new LinkedList<>();
                // Since replyTo is optional, allow user to pass a list of 0
                PyList incomingList = (PyList) replyToAddresses;
                for (Object address : incomingList) {
                    replyList.add(address.toString());
                }
                emailActionConfig.setReplyToAddresses(replyList);
                log.tracef("ReplyTo addresses set to %s", replyList);
            }
            Object subject = configData.get("subject");
            if (subject != null) {
                // Subject, body and attachment name pass through quoted before being stored,
                // because the six-argument perform later runs them through parseField. The server
                // name and addresses are stored as plain strings.
                emailActionConfig.setSubject(quoted(subject));
                log.tracef("Subject set to %s", subject.toString());
            }
            Object body = configData.get("body");
            if (body != null) {
                emailActionConfig.setBody(quoted(body));
                log.tracef("Body set to %s", body.toString());
            }
            Object attachmentName = configData.get("attachmentName");
            if (attachmentName != null) {
                emailActionConfig.setAttachmentName(quoted(attachmentName));
                log.tracef("Attachment name set to %s", attachmentName.toString());
            }
            Object retries = configData.get("retries");
            if (retries != null) {
                try {
                    // The value's string form must be an integer. For example, "3" sets 3 retries,
                    // while "3.5" or "abc" throws NumberFormatException, which is logged and
                    // leaves the retry count unchanged.
                    emailActionConfig.setRetryCount(Integer.parseInt(retries.toString()));
                    log.tracef("Retries set to %s", retries.toString());
                } catch (NumberFormatException exception) {
                    String[] args = { retries.toString() };
                    reportContext.getLog().warnf("Can not parse value of retries argument %s", args, exception);
                }
            }
            Object useRoles = configData.get("useRoles");
            if (useRoles != null) {
                // Boolean.parseBoolean yields true only for "true" in any letter case. Inputs such
                // as "yes" or "1" give false and select address mode.
                emailActionConfig.setUseUserRoles(Boolean.parseBoolean(useRoles.toString()));
                log.tracef("Use roles set to %s with input %s", Boolean.parseBoolean(useRoles.toString()), useRoles.toString());
            }
            Object roles = configData.get("roles");
            if (roles != null) {
                List<String> roleList = new LinkedList<>();
                PyList incomingList = (PyList) roles;
                for (Object role : incomingList) {
                    roleList.add(role.toString());
                }
                emailActionConfig.setUserRoles(roleList);
                log.tracef("User roles set to %s", roleList);
            }
            Object userSource = configData.get("userSource");
            if (userSource != null) {
                emailActionConfig.setUserSource(userSource.toString());
                log.tracef("User source set to %s", userSource.toString());
            }
            Object replyToRoles = configData.get("replyToRoles");
            if (replyToRoles != null) {
                List<String> roleList = new LinkedList<>();
                PyList incomingList = (PyList) replyToRoles;
                for (Object role : incomingList) {
                    roleList.add(role.toString());
                }
                emailActionConfig.setReplyToUserRoles(roleList);
                log.tracef("ReplyTo User roles set to %s", roleList);
            }
            Object replyToUserSource = configData.get("replyToUserSource");
            if (replyToUserSource != null) {
                emailActionConfig.setReplyToUserSource(replyToUserSource.toString());
                log.tracef("ReplyTo User source set to %s", replyToUserSource.toString());
            }
            Object toAddresses = configData.get("to");
            if (toAddresses != null) {
                List<String> recipList = new LinkedList<>();
                PyList incomingList = (PyList) toAddresses;
                for (Object address : incomingList) {
                    recipList.add(address.toString());
                }
                emailActionConfig.setToAddresses(recipList);
                log.tracef("To addresses set to %s", recipList);
            }
            Object ccAddresses = configData.get("cc");
            if (ccAddresses != null) {
                List<String> recipList = new LinkedList<>();
                PyList incomingList = (PyList) ccAddresses;
                for (Object address : incomingList) {
                    recipList.add(address.toString());
                }
                emailActionConfig.setCcAddresses(recipList);
                log.tracef("CC addresses set to %s", recipList);
            }
            Object bccAddresses = configData.get("bcc");
            if (bccAddresses != null) {
                List<String> recipList = new LinkedList<>();
                PyList incomingList = (PyList) bccAddresses;
                for (Object address : incomingList) {
                    recipList.add(address.toString());
                }
                emailActionConfig.setBccAddresses(recipList);
                log.tracef("BCC addresses set to %s", recipList);
            }
            Object fileType = configData.get("fileType");
            if (fileType != null) {
                // The file type string is converted through getReportFormat, and that format is
                // later used both to render the bytes and to name the attachment.
                ReportFormat format = getReportFormat(fileType.toString());
                emailActionConfig.setFormat(format);
                log.tracef("Format set to %s", format.toString());
            }
            } finally {
            MDC.remove("report-path");
            MDC.remove("project-name");
            }
        }

        // Delegation happens whether or not configData was null. parameterData becomes the
        // reportData used to expand subject, body and attachment name.
        perform(report, reportResource, emailActionConfig, reportPath, reportName, parameterData);
    }


    /**
     * True only when the email profile manager holds a profile under exactly this name.
     */
    private boolean isValidProfileName(String name) {
        return context.getEmailProfileManager().getProfile(name).isPresent();
    }

    @Nonnull
    private Collection<String> getEmailsFromRoles(String userSource, List<String> roles) {
        // A set keeps each address once, even when several matched users list the same one.
        Collection<String> emails = new HashSet<>();
        // A blank user source is replaced by the project's auth profile name through
        // wrapProjectProfile.
        UserSourceProfile profile =
            context.getUserSourceManager().getProfile(wrapProjectProfile(userSource));
        // Any exception while reading users is logged and swallowed. Addresses already collected
        // before the failure are still returned, so the result can be partial.
        try {
            Collection<User> users = profile.getUsers();
            for (User user : users) {
                if(userHasRole(user, roles)) {
                    List<ContactInfo> contactInfoList = user.getContactInfo();
                    for(ContactInfo contactInfo : contactInfoList) {
                        // Only contact entries whose type string equals the EMAIL contact type are
                        // collected; other contact types are ignored.
                        if(ContactType.EMAIL.getContactType().equals(contactInfo.getContactType())) {
                            emails.add(contactInfo.getValue());
                        }
                    }
                }
            }
        } catch (Exception e) {
            reportContext
                .getLog()
                .warnf(
                    "Can not get emails from user roles %s for user source %s",
                    roles,
                    userSource
                );
        }
        return emails;
    }

    @Nullable
    private String wrapProjectProfile(String userProfile) {
        // StringUtils.isBlank treats null, empty and whitespace-only names alike, so all three
        // fall back to the project's auth profile.
        if (StringUtils.isBlank(userProfile)) {
            try {
                userProfile = context.getProjectManager()
                    .getProjectProps(projectName)
                    .getAuthProfileName();
            } catch (ResourceCollectionNotFoundException e) {
                // If the project's properties cannot be found, an empty name is returned and
                // passed to the user source lookup as-is.
                return "";
            }
        }
        return userProfile;
    }

    private boolean userHasRole(User user, List<String> roles) {
        // Matching is any-of with exact comparison through contains. For example, roles ["Admin",
        // "Operator"] and a user with ["Operator"] returns true on the second role, while a user
        // with ["operator"] gets false.
        if (roles == null || roles.isEmpty()) {
            // No roles specified matches everyone
            return true;
        }
        Collection<String> userRoles = user.getRoles();
        for (String role : roles) {
            if (userRoles.contains(role)) {
                return true;
            }
        }
        return false;
    }
}
