/*
 * Callback told when an FCompoundGroup is expanded or collapsed.
 */
package de.jallefen.view.widgets;

public interface ICollapsedListener {

	void expanded(FCompoundGroup line);

	void collapsed(FCompoundGroup line);

}
