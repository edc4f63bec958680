// Stand-in for the Perspective module's designer interface: its component registry and suggestion sources, one set
// per designer.
package com.garvozo.perspective.designer.api;

import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.perspective.designer.DesignerComponentRegistry;

import java.util.Map;
import java.util.WeakHashMap;

public class PerspectiveDesignerInterface {

    public static final String MODULE_ID = "com.garvozo.perspective";

    private static final Map<DesignerContext, PerspectiveDesignerInterface> instances = new WeakHashMap<>();

    private final DesignerComponentRegistry componentRegistry = new DesignerComponentRegistry();
    private final SuggestionSourceRegistry suggestionSourceRegistry = new SuggestionSourceRegistry();

    /** The Perspective designer interface of the designer; fails when the Perspective module is absent. */
    public static PerspectiveDesignerInterface get(DesignerContext context) {
        Object module = context.getModule(MODULE_ID);
        if (module instanceof PerspectiveDesignerInterface perspective) {
            return perspective;
        }
        if (module == null) {
            throw new IllegalStateException("The Perspective module is not present in the designer");
        }
        synchronized (instances) {
            return instances.computeIfAbsent(context, c -> new PerspectiveDesignerInterface());
        }
    }

    public DesignerComponentRegistry getDesignerComponentRegistry() {
        return componentRegistry;
    }

    public SuggestionSourceRegistry getSuggestionSourceRegistry() {
        return suggestionSourceRegistry;
    }
}
