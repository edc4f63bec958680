// Stand-in for the host platform's EmailMessage: an e-mail to send through an EmailProfile.
// Attachments come as names with Base64 data, index for index.
package com.garvozo.ignition.gateway.mail;

import java.util.List;

public final class EmailMessage {

    private final String from;
    private final String subject;
    private final String body;
    private final String contentType;
    private final List<String> toRecipients;
    private final List<String> ccRecipients;
    private final List<String> bccRecipients;
    private final List<String> replyTo;
    private final List<String> attachNames;
    private final List<String> attachData;
    private final int timeout;
    private final int retries;
    private final String priority;

    private EmailMessage(Builder b) {
        from = b.from;
        subject = b.subject;
        body = b.body;
        contentType = b.contentType;
        toRecipients = copy(b.toRecipients);
        ccRecipients = copy(b.ccRecipients);
        bccRecipients = copy(b.bccRecipients);
        replyTo = copy(b.replyTo);
        attachNames = copy(b.attachNames);
        attachData = copy(b.attachData);
        timeout = b.timeout;
        retries = b.retries;
        priority = b.priority;
    }

    private static List<String> copy(List<String> list) {
        return list == null ? List.of() : List.copyOf(list);
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getFrom() {
        return from;
    }

    public String getSubject() {
        return subject;
    }

    public String getBody() {
        return body;
    }

    public String getContentType() {
        return contentType;
    }

    public List<String> getToRecipients() {
        return toRecipients;
    }

    public List<String> getCcRecipients() {
        return ccRecipients;
    }

    public List<String> getBccRecipients() {
        return bccRecipients;
    }

    public List<String> getReplyTo() {
        return replyTo;
    }

    public List<String> getAttachNames() {
        return attachNames;
    }

    public List<String> getAttachData() {
        return attachData;
    }

    /** Milliseconds to wait for the mail server. */
    public int getTimeout() {
        return timeout;
    }

    /** How often to try again after a failed send. */
    public int getRetries() {
        return retries;
    }

    /** The X-Priority header value, "1" (highest) to "5" (lowest). */
    public String getPriority() {
        return priority;
    }

    public static final class Builder {
        private String from;
        private String subject = "";
        private String body = "";
        private String contentType = "text/plain";
        private List<String> toRecipients;
        private List<String> ccRecipients;
        private List<String> bccRecipients;
        private List<String> replyTo;
        private List<String> attachNames;
        private List<String> attachData;
        private int timeout = 60000;
        private int retries;
        private String priority;

        private Builder() {
        }

        public Builder setFrom(String from) {
            this.from = from;
            return this;
        }

        public Builder setSubject(String subject) {
            this.subject = subject;
            return this;
        }

        public Builder setBody(String body) {
            this.body = body;
            return this;
        }

        public Builder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public Builder setToRecipients(List<String> toRecipients) {
            this.toRecipients = toRecipients;
            return this;
        }

        public Builder setCcRecipients(List<String> ccRecipients) {
            this.ccRecipients = ccRecipients;
            return this;
        }

        public Builder setBccRecipients(List<String> bccRecipients) {
            this.bccRecipients = bccRecipients;
            return this;
        }

        public Builder setReplyTo(List<String> replyTo) {
            this.replyTo = replyTo;
            return this;
        }

        public Builder setAttachNames(List<String> attachNames) {
            this.attachNames = attachNames;
            return this;
        }

        public Builder setAttachData(List<String> attachData) {
            this.attachData = attachData;
            return this;
        }

        public Builder setTimeout(int timeout) {
            this.timeout = timeout;
            return this;
        }

        public Builder setRetries(int retries) {
            this.retries = retries;
            return this;
        }

        public Builder setPriority(String priority) {
            this.priority = priority;
            return this;
        }

        public EmailMessage build() {
            if (copy(attachNames).size() != copy(attachData).size()) {
                throw new IllegalStateException("Each attachment needs a name and data");
            }
            return new EmailMessage(this);
        }
    }
}
