// Stand-in for the host platform's e-mail profile manager: SMTP servers defined in the settings.
//
// Settings:
//   smtp.<profile>.host      the SMTP server's host name (a profile exists when this is set)
//   smtp.<profile>.port      its port (default 25)
//   smtp.<profile>.username  login name (optional)
//   smtp.<profile>.password  login password (optional)
package com.garvozo.ignition.gateway.mail;

import java.util.Optional;
import java.util.Properties;

public class EmailProfileManager {

    private final Properties settings;

    public EmailProfileManager(Properties settings) {
        this.settings = settings;
    }

    public Optional<EmailProfile> getProfile(String name) {
        String host = name == null ? null : settings.getProperty("smtp." + name + ".host");
        if (host == null || host.isBlank()) {
            return Optional.empty();
        }
        String prefix = "smtp." + name;
        return Optional.of(new EmailProfile(name, host.trim(),
            Integer.parseInt(settings.getProperty(prefix + ".port", "25").trim()),
            settings.getProperty(prefix + ".username"), settings.getProperty(prefix + ".password")));
    }
}
