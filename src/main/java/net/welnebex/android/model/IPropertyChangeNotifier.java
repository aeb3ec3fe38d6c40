package net.welnebex.android.model;

/**
 * An object whose property changes can be observed.
 */
public interface IPropertyChangeNotifier {

	void addNotifyPropertyListener(INotifyPropertyChangedCallback callback);

	void removeNotifyPropertyListener(INotifyPropertyChangedCallback callback);
}
