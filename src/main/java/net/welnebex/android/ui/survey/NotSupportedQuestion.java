/*
 * Placeholder screen for a section that has no dedicated UI. It inflates a fixed layout once,
 * always accepts on save, and reports a fixed error text as its validation message.
 */
package net.welnebex.android.ui.survey;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;
import net.welnebex.android.ui.out_smart_flu.R;

public class NotSupportedQuestion implements ISurveyUI {
    private View view;
    private Context context;

    @Override
    public View load(ViewGroup parent, final Context context, Survey survey, Section section) {
        this.context = context;
        LayoutInflater mInflater = LayoutInflater.from(context);
        // The view is inflated once and reused on later loads; the context is refreshed on every
        // call.
        if (view == null) {
            view = mInflater.inflate(R.layout.not_supported, parent, false);
        }
        return view;
    }

    @Override
    public boolean save(Section section) {
        return true;
    }

    @Override
    public boolean requiresScroll() {
        return true;
    }

    @Override
    public boolean goingBack() {
        return true;
    }

    public boolean needsScrollingContainer() {
        return true;
    }

    @Override
    public String getValidationMessage() {
        // Uses the context stored by load, so load must have run first or this throws.
        return context.getString(R.string.error_section_not_answered);
    }
}
