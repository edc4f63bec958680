// Stand-in for the host designer's home-tab resource template: a labelled button that fills a new
// resource's builder.
package com.garvozo.ignition.designer.workspacewelcome;

import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;

import java.util.function.Consumer;

import javax.swing.Icon;

public final class ResourceBuilderDelegate {

    private final String key;
    private final Icon icon;
    private final Consumer<ResourceBuilder> builder;

    private ResourceBuilderDelegate(String key, Icon icon, Consumer<ResourceBuilder> builder) {
        this.key = key;
        this.icon = icon;
        this.builder = builder;
    }

    /** A template labelled by the bundle key. */
    public static ResourceBuilderDelegate build(String key, Icon icon, Consumer<ResourceBuilder> builder) {
        return new ResourceBuilderDelegate(key, icon, builder);
    }

    public String getKey() {
        return key;
    }

    public Icon getIcon() {
        return icon;
    }

    public Consumer<ResourceBuilder> getBuilder() {
        return builder;
    }
}
