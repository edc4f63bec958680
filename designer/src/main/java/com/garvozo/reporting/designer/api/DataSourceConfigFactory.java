/*
 * Describes one kind of report data source for the designer. It gives an id, display name and icon
 * for listing, creates new config objects, builds an editing panel for a config within a report
 * resource, and may derive a data key from a config.
 */
package com.garvozo.reporting.designer.api;

import com.google.common.base.Optional;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.reporting.common.resource.DataSourceConfig;
import com.garvozo.reporting.common.resource.DataSourceConfigObject;
import com.garvozo.reporting.common.resource.ReportResource;

import javax.swing.Icon;

public interface DataSourceConfigFactory {

    String getId();

    String getDisplayName();

    Icon getSmallIcon();

    DataSourceConfigObject newConfigObject();

    DataSourceConfigPanel createConfigPanel(
        DesignerContext context,
        ReportResource reportResource,
        DataSourceConfigObject configObject
    );

    /**
     * Guava's `Optional` is returned, so an absent value means the config yields no data key.
     */
    Optional<String> getDataKeyForConfigObject(DataSourceConfig configObject);
}
