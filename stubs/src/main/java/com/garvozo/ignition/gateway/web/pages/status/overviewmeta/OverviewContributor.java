// Stand-in for the host's status overview contributor: a module adds entries to the gateway status overview.
package com.garvozo.ignition.gateway.web.pages.status.overviewmeta;

import com.garvozo.ignition.gateway.model.GatewayContext;

public interface OverviewContributor {
    Iterable<SystemsEntry> getSystemsEntries(GatewayContext context);
}
