package com.garvozo.reporting.designer.api;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.garvozo.ignition.client.icons.SvgIconUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.reporting.common.api.shape.KeyBase;
import com.garvozo.reporting.common.api.shape.ShapeMeta;
import com.garvozo.reporting.designer.ReportingDesignerHook;
import com.garvozo.rm.shape.RMShape;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.swing.Icon;

import org.apache.commons.lang3.StringUtils;

/**
 * A registry of installed types of shapes, used when populating the Reporting Editor palette. Shapes are registered
 * with {@link com.garvozo.reporting.designer.ReportingDesignerHook#getShapeRegistry()} and their
 * registration is removed when the registering Designer module is unloaded.
 */
public final class DesignerShapeRegistry {

    private final Multimap<String, ShapeDescriptor> shapeClasses;

    public DesignerShapeRegistry() {
        // Each category maps to a list. Within a category, the list keeps registration order and
        // allows duplicates.
        shapeClasses = ArrayListMultimap.create();
    }

    /**
     * Retrieves the registry from the Designer, returning it for registration of shapes.
     *
     * @param context the Designer context.
     * @return a shape registry.
     */
    public static DesignerShapeRegistry get(DesignerContext context) {
        return ((ReportingDesignerHook) context.getModule("com.garvozo.reporting")).getShapeRegistry();
    }

    /**
     * Registers a shape class, using the meta from the shape's {@link ShapeMeta} annotation if one is present. If the
     * {@link ShapeMeta} annotation is not included, then default name from the class and a default icon based on the
     * class name will be assigned.
     *
     * @param shapeClass the shape class to register.
     */
    public void register(Class<? extends RMShape> shapeClass) {
        final ShapeDescriptor descriptor = new ShapeDescriptor(shapeClass);
        // Registering the same class twice adds a second descriptor. getDescriptor returns the
        // first one registered.
        shapeClasses.put(descriptor.category, descriptor);
    }

    /**
     * Returns all the category names for classes registered with this registry.
     *
     * @return an alphabetically sorted list of category names.
     */
    public List<String> getCategories() {
        final List<String> sortedKeys = new ArrayList<>(shapeClasses.keySet());
        // The keys are already-localized category names, so the order follows the text of the
        // active bundle.
        Collections.sort(sortedKeys);
        return sortedKeys;
    }

    /**
     * Returns all the registered {@link ShapeDescriptor} for the given category name.
     *
     * @param category the category to search for.
     * @return all registered descriptors.
     */
    public List<ShapeDescriptor> getShapes(String category) {
        // An unknown category gives an empty list. The copy keeps callers from changing the
        // multimap.
        return new ArrayList<>(shapeClasses.get(category));
    }

    /**
     * Locates the ShapeDescriptor that represents the given class.
     *
     * @param shapeClass the class to search for.
     * @return the descriptor, if one exists.
     */
    public Optional<ShapeDescriptor> getDescriptor(Class<? extends RMShape> shapeClass) {
        // This is a linear scan over every descriptor. It matches the exact class only, not
        // subclasses.
        return shapeClasses.values().stream()
                .filter(d -> d.shapeClass.equals(shapeClass)).findFirst();
    }

    /**
     * A descriptor for all the information relevant to installed {@link RMShape} implementations.
     */
    @SuppressWarnings("WeakerAccess")
    public static class ShapeDescriptor {
        /**
         * The category of the shape, alphabetically sorts when used in the Reporting Editor Palette.
         */
        public final String category;

        /**
         * The localized name of the shape, to be used as a label in the Reporting Editor Palette.
         */
        public final String name;

        /**
         * The localized description of the shape, to be displayed as tooltip in the Reporting Editor Palette.
         */
        public final String description;

        /**
         * Class of the object represented, implements {@link RMShape}.
         */
        public final Class<? extends RMShape> shapeClass;

        /**
         * Icon representing the shape in the Reporting Editor Palette.
         */
        public final Icon icon;

        /**
         * Create a new descriptor for the given class.
         *
         * @param shapeClass the class to create a descriptor for, should implement {@link RMShape}.
         */
        public ShapeDescriptor(Class<? extends RMShape> shapeClass) {
            this.shapeClass = shapeClass;

            ShapeMeta meta = shapeClass.getAnnotation(ShapeMeta.class);
            KeyBase baseAnnotation = shapeClass.getAnnotation(KeyBase.class);

            // KeyBase prefixes the bundle keys. For example, "shape.Foo" makes name lookups use
            // "shape.Foo.Name". Without a KeyBase, the bare keys are used.
            String base = (baseAnnotation == null) ? "" : baseAnnotation.value();
            if (StringUtils.isNotBlank(base)) {
                base = base + ".";
            }
            if (meta == null) {
                category = BundleUtil.i18n("reporting.Category.Components");
                // Without ShapeMeta, a null Name falls back to the simple class name and a null
                // Description falls back to "".
                name = StringUtils.defaultString(BundleUtil.get().getString(base + "Name"), shapeClass.getSimpleName());
                description = StringUtils.defaultString(BundleUtil.get().getString(base + "Description"), "");
                // The icon is looked up by the simple class name.
                icon = SvgIconUtil.getIcon(shapeClass.getSimpleName());

            } else {
                // The ShapeMeta category key is localized as written. Only the name and
                // description keys get the KeyBase prefix.
                this.category = BundleUtil.i18n(meta.category());
                this.name = BundleUtil.i18n(base + meta.name());
                this.description = BundleUtil.i18n(base + meta.description());
                // An empty or null iconPath leaves the shape with no icon.
                if (!TypeUtilities.isNullOrEmpty(meta.iconPath())) {
                    icon = SvgIconUtil.getIcon(meta.iconPath());
                } else {
                    icon = null;
                }
            }

        }
    }
}
