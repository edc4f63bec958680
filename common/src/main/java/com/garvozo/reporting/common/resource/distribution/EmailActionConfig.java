/*
 * Holds the email distribution action's settings as a mutable bean, with one getter and setter per
 * field and the fixed type id "email". Recipients are kept two ways, as address lists and as a
 * user source with roles, and reply-to has the same pair. Subject, body and attachment name hold
 * expression source, which is why their defaults are quoted string literals. List getters return
 * the live lists, so callers add addresses to them directly.
 */
package com.garvozo.reporting.common.resource.distribution;

import com.garvozo.reporting.common.resource.ReportFormat;

import java.util.ArrayList;
import java.util.List;

/**
 * Emails the report as an attachment through an email profile, either to the given addresses or to the users
 * of a user source holding given roles. Subject, body and attachment name are expressions.
 */
public class EmailActionConfig extends AbstractReportActionConfig {

    private static final long serialVersionUID = 1L;

    /**
     * PDF unless changed; any ReportFormat constant may be stored.
     */
    private ReportFormat format = ReportFormat.PDF;
    private String smtpServerName;
    private String fromAddress;
    /**
     * Holds expression source, so the default is the two-character text "" that evaluates to an
     * empty string, not an empty Java string.
     */
    private String subject = "\"\"";
    private String body = "\"\"";
    /**
     * Also expression source: the quoted literal evaluates to the name report, used unless
     * changed.
     */
    private String attachmentName = "\"report\"";
    /**
     * Zero by default, as Java starts int fields; no bound is enforced here, so a negative count
     * is stored as given.
     */
    private int retryCount;
    private boolean useUserRoles;
    /**
     * Each address list starts empty and non-null; a setter swaps in the given list, and null is
     * accepted.
     */
    private List<String> toAddresses = new ArrayList<>();
    private List<String> ccAddresses = new ArrayList<>();
    private List<String> bccAddresses = new ArrayList<>();
    private List<String> replyToAddresses = new ArrayList<>();
    /**
     * Null until set; names the user source whose users holding the roles in userRoles receive the
     * email.
     */
    private String userSource;
    private List<String> userRoles = new ArrayList<>();
    /**
     * The reply-to counterpart of userSource and userRoles, kept as separate fields so reply-to
     * recipients can come from a different user source than the main ones.
     */
    private String replyToUserSource;
    private List<String> replyToUserRoles = new ArrayList<>();

    public EmailActionConfig() {
        // Gives the action its default display name, which setName can change later while the type
        // id stays fixed.
        super("Email");
    }

    @Override
    public String getDistributionTypeId() {
        // A constant per class, unlike the name, so it stays the same when the action is renamed.
        return "email";
    }

    public ReportFormat getFormat() {
        return format;
    }

    public void setFormat(ReportFormat format) {
        this.format = format;
    }

    public String getSmtpServerName() {
        return smtpServerName;
    }

    public void setSmtpServerName(String smtpServerName) {
        this.smtpServerName = smtpServerName;
    }

    public String getFromAddress() {
        return fromAddress;
    }

    public void setFromAddress(String fromAddress) {
        this.fromAddress = fromAddress;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getAttachmentName() {
        return attachmentName;
    }

    public void setAttachmentName(String attachmentName) {
        this.attachmentName = attachmentName;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public boolean isUseUserRoles() {
        return useUserRoles;
    }

    public void setUseUserRoles(boolean useUserRoles) {
        this.useUserRoles = useUserRoles;
    }

    public List<String> getToAddresses() {
        return toAddresses;
    }

    public void setToAddresses(List<String> toAddresses) {
        this.toAddresses = toAddresses;
    }

    public List<String> getCcAddresses() {
        return ccAddresses;
    }

    public void setCcAddresses(List<String> ccAddresses) {
        this.ccAddresses = ccAddresses;
    }

    public List<String> getBccAddresses() {
        return bccAddresses;
    }

    public void setBccAddresses(List<String> bccAddresses) {
        this.bccAddresses = bccAddresses;
    }

    public List<String> getReplyToAddresses() {
        return replyToAddresses;
    }

    public void setReplyToAddresses(List<String> replyToAddresses) {
        this.replyToAddresses = replyToAddresses;
    }

    public String getUserSource() {
        return userSource;
    }

    public void setUserSource(String userSource) {
        this.userSource = userSource;
    }

    public List<String> getUserRoles() {
        return userRoles;
    }

    public void setUserRoles(List<String> userRoles) {
        this.userRoles = userRoles;
    }

    public String getReplyToUserSource() {
        return replyToUserSource;
    }

    public void setReplyToUserSource(String replyToUserSource) {
        this.replyToUserSource = replyToUserSource;
    }

    public List<String> getReplyToUserRoles() {
        return replyToUserRoles;
    }

    public void setReplyToUserRoles(List<String> replyToUserRoles) {
        this.replyToUserRoles = replyToUserRoles;
    }
}
