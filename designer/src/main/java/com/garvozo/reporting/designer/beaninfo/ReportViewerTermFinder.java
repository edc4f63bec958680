/*
 * Extends the component property term finder so that a ReportViewer also yields its page
 * navigation, print and save-as controls as searchable terms. Each term pairs a fixed label with
 * the bundle text for the same control.
 */
package com.garvozo.reporting.designer.beaninfo;

import com.garvozo.factorypmi.designer.i18n.search.ComponentPropertyTermFinder;
import com.garvozo.factorypmi.designer.i18n.search.TermDescriptor;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.reporting.components.ReportViewer;

import java.util.List;

import javax.swing.JComponent;

public class ReportViewerTermFinder extends ComponentPropertyTermFinder {

    @Override
    public void getTermsFor( JComponent component, List<TermDescriptor> results ) {
        // The inherited property terms go into the list first, so the viewer control terms follow
        // them.
        super.getTermsFor(component, results);

        // Any other component gets only the inherited terms.
        if (component instanceof ReportViewer) {
            results.add(new TermDescriptor("Next Page", BundleUtil.i18n( "reporting.Viewer.controls.nav.forward" )));
            results.add(new TermDescriptor("Previous Page", BundleUtil.i18n( "reporting.Viewer.controls.nav.backward" )));
            results.add(new TermDescriptor("Final Page", BundleUtil.i18n( "reporting.Viewer.controls.nav.fast-forward" )));
            results.add(new TermDescriptor("First Page", BundleUtil.i18n( "reporting.Viewer.controls.nav.fast-backward" )));

            // The print and save-as terms use keys outside the nav group, one per output format.
            results.add(new TermDescriptor("Print", BundleUtil.i18n( "reporting.Viewer.print" )));

            results.add(new TermDescriptor("Save As PDF", BundleUtil.i18n( "reporting.Viewer.saveas.pdf" )));
            results.add(new TermDescriptor("Save As PNG", BundleUtil.i18n( "reporting.Viewer.saveas.png" )));
            results.add(new TermDescriptor("Save As HTML", BundleUtil.i18n( "reporting.Viewer.saveas.html" )));
        }
    }

}
