package net.welnebex.android.model;

/**
 * Told when a property of an IPropertyChangeNotifier changes.
 */
public interface INotifyPropertyChangedCallback {

	void propertyChanged(String propertyName, Object newValue);
}
