// Stand-in for the host's status overview entry: a name, one info line and a link.
package com.garvozo.ignition.gateway.web.pages.status.overviewmeta;

public record SystemsEntry(String name, InfoLine info, String link) {
}
