/*
 * Starts a gateway on an empty directory and checks that its started hook has registered every
 * expected data source and query source by id. Lookups go through the hook's registry, which
 * returns an Optional for each id.
 */
package com.garvozo.reporting.gateway;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.reporting.gateway.api.GatewayDataSourceRegistry;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GatewayStartTest {

    @Test
    void startedHookRegistersItsDataAndQuerySources(@TempDir Path dir) throws Exception {
        try (TestGateway gateway = TestGateway.start(dir)) {
            GatewayDataSourceRegistry registry = gateway.hook().getRegistry();
            // Three data source types: static, script and query.
            for (String id : List.of("com.ia.reporting.static-data-type", "com.ia.reporting.script-data-type",
                "com.ia.reporting.query-type")) {
                assertTrue(registry.findDataSource(id).isPresent(), id);
            }
            // Six query source types. The ReportDataTest queries use these same kinds.
            for (String id : List.of("com.ia.prepstmt", "com.ia.simple-query", "com.ia.reporting.named-query-type",
                "com.ia.reporting.taghistorian-data-type", "com.ia.reporting.tagcalc-data-type",
                "com.ia.reporting.alarmjournal-data-type")) {
                assertTrue(registry.findQuerySource(id).isPresent(), id);
            }
        }
    }
}
