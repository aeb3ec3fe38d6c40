package net.welnebex.android.ui.survey;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;

/**
 * Editor for one survey section, driven by TakeSurvey. An instance may be reused for several
 * sections of the same type, so load must reset its state from the section's responses.
 */
public interface ISurveyUI {

	/**
	 * Returns the section's view; TakeSurvey adds it to parent unless it is already there.
	 */
	View load(ViewGroup parent, Context context, Survey survey, Section section);

	/**
	 * Writes the answers into the section. False keeps the user on the section and shows
	 * getValidationMessage when it is not empty.
	 */
	boolean save(Section section) throws Exception;

	/** True puts the view in the scrolling container. */
	boolean requiresScroll();

	/** Called on the back key. False consumes it and the section stays. */
	boolean goingBack();

	/** May be null or empty. */
	String getValidationMessage();
}
