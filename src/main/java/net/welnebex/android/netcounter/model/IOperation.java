package net.welnebex.android.netcounter.model;

/** Told when a model operation (such as a counter update) starts and ends. */
public interface IOperation {

	void operationStarted();

	void operationEnded();
}
