// Stand-in for the host platform's EmailProfile: sends e-mail through one SMTP server with
// jakarta.mail.
package com.garvozo.ignition.gateway.mail;

import jakarta.activation.DataHandler;
import jakarta.mail.Authenticator;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.net.URLConnection;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Properties;

public class EmailProfile {

    private final String name;
    private final String host;
    private final int port;
    private final String username;
    private final String password;

    /** {@code username} null or blank: the server needs no login. */
    public EmailProfile(String name, String host, int port, String username, String password) {
        this.name = name;
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
    }

    public String getName() {
        return name;
    }

    /** Sends the message, trying again as often as its retries say; the last failure is thrown. */
    public void sendEmail(EmailMessage message) throws Exception {
        Properties props = new Properties();
        props.setProperty("mail.smtp.host", host);
        props.setProperty("mail.smtp.port", String.valueOf(port));
        props.setProperty("mail.smtp.connectiontimeout", String.valueOf(message.getTimeout()));
        props.setProperty("mail.smtp.timeout", String.valueOf(message.getTimeout()));
        props.setProperty("mail.smtp.writetimeout", String.valueOf(message.getTimeout()));
        Authenticator authenticator = null;
        if (username != null && !username.isBlank()) {
            props.setProperty("mail.smtp.auth", "true");
            authenticator = new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(username, password == null ? "" : password);
                }
            };
        }
        MimeMessage mime = toMime(Session.getInstance(props, authenticator), message);
        MessagingException failure = null;
        for (int attempt = 0; attempt <= Math.max(0, message.getRetries()); attempt++) {
            try {
                Transport.send(mime);
                return;
            } catch (MessagingException e) {
                failure = e;
            }
        }
        throw failure;
    }

    private static MimeMessage toMime(Session session, EmailMessage message) throws MessagingException {
        MimeMessage mime = new MimeMessage(session);
        mime.setFrom(new InternetAddress(message.getFrom()));
        mime.setRecipients(Message.RecipientType.TO, addresses(message.getToRecipients()));
        mime.setRecipients(Message.RecipientType.CC, addresses(message.getCcRecipients()));
        mime.setRecipients(Message.RecipientType.BCC, addresses(message.getBccRecipients()));
        if (!message.getReplyTo().isEmpty()) {
            mime.setReplyTo(addresses(message.getReplyTo()));
        }
        mime.setSubject(message.getSubject(), "UTF-8");
        if (message.getPriority() != null) {
            mime.setHeader("X-Priority", message.getPriority());
        }
        mime.setSentDate(new Date());

        MimeMultipart content = new MimeMultipart();
        MimeBodyPart text = new MimeBodyPart();
        String contentType = message.getContentType() == null ? "text/plain" : message.getContentType();
        text.setContent(message.getBody() == null ? "" : message.getBody(),
            contentType.contains("charset") ? contentType : contentType + "; charset=UTF-8");
        content.addBodyPart(text);
        for (int i = 0; i < message.getAttachNames().size(); i++) {
            String fileName = message.getAttachNames().get(i);
            String type = URLConnection.guessContentTypeFromName(fileName);
            MimeBodyPart attachment = new MimeBodyPart();
            attachment.setDataHandler(new DataHandler(new ByteArrayDataSource(
                Base64.getMimeDecoder().decode(message.getAttachData().get(i)),
                type == null ? "application/octet-stream" : type)));
            attachment.setFileName(fileName);
            content.addBodyPart(attachment);
        }
        mime.setContent(content);
        return mime;
    }

    private static InternetAddress[] addresses(List<String> list) throws MessagingException {
        InternetAddress[] addresses = new InternetAddress[list.size()];
        for (int i = 0; i < list.size(); i++) {
            addresses[i] = new InternetAddress(list.get(i).trim());
        }
        return addresses;
    }
}
