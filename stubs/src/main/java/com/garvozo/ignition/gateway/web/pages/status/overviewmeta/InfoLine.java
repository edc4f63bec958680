// Stand-in for the host's status overview info line: a text, flagged when it is a warning.
package com.garvozo.ignition.gateway.web.pages.status.overviewmeta;

public record InfoLine(String text, boolean warning) {
}
