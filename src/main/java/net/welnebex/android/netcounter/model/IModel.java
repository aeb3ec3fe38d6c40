package net.welnebex.android.netcounter.model;

/** Marker for netcounter models passed to IModelListener. */
public interface IModel {
}
