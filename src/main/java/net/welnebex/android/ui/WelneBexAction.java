package net.welnebex.android.ui;

import com.markupartist.android.widget.ActionBar;

/**
 * Action-bar action that carries a tag, e.g. the screen or handler it acts on; subclasses read it
 * back with getTag in performAction.
 */
public abstract class WelneBexAction extends ActionBar.AbstractAction {

	private final Object tag;

	public WelneBexAction(Object tag, int drawable) {
		super(drawable);
		this.tag = tag;
	}

	public Object getTag() {
		return tag;
	}
}
