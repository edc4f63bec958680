// Stand-in for the Vision module's adapter that can hand out its binding as a configuration (to copy it).
package com.garvozo.factorypmi.application.binding.interchange;

import com.garvozo.factorypmi.application.binding.PropertyAdapter;

public interface SearchablePropertyAdapter extends PropertyAdapter {
    BindingConfiguration getBindingConfiguration();
}
