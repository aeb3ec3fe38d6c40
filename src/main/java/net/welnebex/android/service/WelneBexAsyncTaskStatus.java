package net.welnebex.android.service;

/** State of a WelneBexAsyncTask. */
public enum WelneBexAsyncTaskStatus {
	StateNotStarted, StateLoading
}
