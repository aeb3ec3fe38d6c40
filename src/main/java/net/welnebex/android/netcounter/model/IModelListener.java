package net.welnebex.android.netcounter.model;

/** Told when a model has loaded or its data changed; may be called on any thread. */
public interface IModelListener {

	void modelChanged(IModel object);

	void modelLoaded(IModel object);
}
