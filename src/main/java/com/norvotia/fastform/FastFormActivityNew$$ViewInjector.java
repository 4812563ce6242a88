/*
 * Binds the views of FastFormActivityNew by id: six coloured LinearLayouts go into their own
 * fields, and three lists of six are filled in the same blue, green, black, red, orange, purple
 * order. The lists are the containers, their "not available" overlays and the overlay texts.
 * FastFormActivityNew indexes all three lists with one shared position, so one index always names
 * the same coloured panel. inject must run after the layout holding these ids is set. reset clears
 * every field inject assigns.
 */
package com.norvotia.fastform;

import android.view.View;

import butterknife.ButterKnife;

public class FastFormActivityNew$$ViewInjector {
    /**
     * Each id is looked up with findRequiredView. The string argument is the label the finder
     * reports when a required view is absent from source.
     */
    public static void inject(ButterKnife.Finder finder, final com.norvotia.fastform.FastFormActivityNew target, Object source) {
        View view;
        // Each found View is cast to the field's type, so an id that resolves to a different
        // widget class fails at this cast.
        view = finder.findRequiredView(source, R.id.fastform_blue_container, "field 'fastformBlueContainer'");
        target.fastformBlueContainer = (android.widget.LinearLayout) view;
        view = finder.findRequiredView(source, R.id.fastform_green_container, "field 'fastformGreenContainer'");
        target.fastformGreenContainer = (android.widget.LinearLayout) view;
        view = finder.findRequiredView(source, R.id.fastform_black_container, "field 'fastformBlackContainer'");
        target.fastformBlackContainer = (android.widget.LinearLayout) view;
        view = finder.findRequiredView(source, R.id.fastform_red_container, "field 'fastformRedContainer'");
        target.fastformRedContainer = (android.widget.LinearLayout) view;
        view = finder.findRequiredView(source, R.id.fastform_orange_container, "field 'fastformOrangeContainer'");
        target.fastformOrangeContainer = (android.widget.LinearLayout) view;
        view = finder.findRequiredView(source, R.id.fastform_purple_container, "field 'fastformPurpleContainer'");
        target.fastformPurpleContainer = (android.widget.LinearLayout) view;
        // The same six ids are looked up again, so each entry in containers is the same object as
        // the matching single field. For example, containers.get(0) is fastformBlueContainer.
        target.containers = finder.listOf((android.view.ViewGroup) finder.findRequiredView(source, R.id.fastform_blue_container, "containers"), (android.view.ViewGroup) finder.findRequiredView(source, R.id.fastform_green_container, "containers"), (android.view.ViewGroup) finder.findRequiredView(source, R.id.fastform_black_container, "containers"), (android.view.ViewGroup) finder.findRequiredView(source, R.id.fastform_red_container, "containers"), (android.view.ViewGroup) finder.findRequiredView(source, R.id.fastform_orange_container, "containers"), (android.view.ViewGroup) finder.findRequiredView(source, R.id.fastform_purple_container, "containers"));
        // The position order must match containers. Index 2 is the black panel's overlay, just as
        // containers.get(2) is the black panel.
        target.noDataContainers = finder.listOf((android.view.ViewGroup) finder.findRequiredView(source, R.id.fastform_blue_container_not_available, "noDataContainers"), (android.view.ViewGroup) finder.findRequiredView(source, R.id.fastform_green_container_not_available, "noDataContainers"), (android.view.ViewGroup) finder.findRequiredView(source, R.id.fastform_black_container_not_available, "noDataContainers"), (android.view.ViewGroup) finder.findRequiredView(source, R.id.fastform_red_container_not_available, "noDataContainers"), (android.view.ViewGroup) finder.findRequiredView(source, R.id.fastform_orange_container_not_available, "noDataContainers"), (android.view.ViewGroup) finder.findRequiredView(source, R.id.fastform_purple_container_not_available, "noDataContainers"));
        // These TextViews follow the same six-position order, so noDataTexts.get(h) is the label
        // inside noDataContainers.get(h).
        target.noDataTexts = finder.listOf((android.widget.TextView) finder.findRequiredView(source, R.id.text_fastform_blue_container_not_available, "noDataTexts"), (android.widget.TextView) finder.findRequiredView(source, R.id.text_fastform_green_container_not_available, "noDataTexts"), (android.widget.TextView) finder.findRequiredView(source, R.id.text_fastform_black_container_not_available, "noDataTexts"), (android.widget.TextView) finder.findRequiredView(source, R.id.text_fastform_red_container_not_available, "noDataTexts"), (android.widget.TextView) finder.findRequiredView(source, R.id.text_fastform_orange_container_not_available, "noDataTexts"), (android.widget.TextView) finder.findRequiredView(source, R.id.text_fastform_purple_container_not_available, "noDataTexts"));
    }

    /**
     * Reverses inject by nulling each field it set. Activity code that reads these fields
     * afterwards gets null until inject runs again.
     */
    public static void reset(com.norvotia.fastform.FastFormActivityNew target) {
        target.fastformBlueContainer = null;
        target.fastformGreenContainer = null;
        target.fastformBlackContainer = null;
        target.fastformRedContainer = null;
        target.fastformOrangeContainer = null;
        target.fastformPurpleContainer = null;
        target.containers = null;
        target.noDataContainers = null;
        target.noDataTexts = null;
    }
}
