package de.jallefen.plugins.editor;

import java.util.Observer;

/**
 * Something observers can watch, like {@link java.util.Observable} but as an interface,
 * so that a view can offer it beside its base class.
 */
public interface Observable
{
	/**
	 * @param pO the observer to add.
	 */
	void addObserver(Observer pO);

	/**
	 * @return the number of observers.
	 */
	int countObservers();

	/**
	 * @param pO the observer to remove.
	 */
	void deleteObserver(Observer pO);

	/**
	 * Removes all observers.
	 */
	void deleteObservers();

	/**
	 * @return whether something changed since the observers were last told.
	 */
	boolean hasChanged();
}
