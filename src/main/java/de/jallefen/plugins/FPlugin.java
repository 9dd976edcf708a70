/*
 * Abstract plugin base that keeps the configuration tree passed to init. getName and getCaption
 * read its "name" and "caption" properties, so init must run before they are called. Subclasses
 * supply loadView, start and stop.
 */
package de.jallefen.plugins;

import de.jallefen.logging.FLogger;
import de.jallefen.logging.FLoggerFactory;
import de.jallefen.object.tree.FNode;
import de.jallefen.view.widgets.FView;

public abstract class FPlugin implements IPlugin {
    private final FLogger mLogger = FLoggerFactory.getLogger(this.getClass());

    private FNode mTree;

    public FPlugin() {
	super();
    }

    @Override
    public boolean init(FNode pTree) {
	mTree = pTree;
	return (true);
    }

    public String getName() {
	return (mTree.property("name"));
    }

    public FNode getNode() {
	return (mTree);
    }

    public String getCaption() {
	return (mTree.property("caption"));
    }

    public abstract FView loadView(FNode pNode);
    
    public final synchronized FLogger getLogger() {
  		return mLogger;
  	}

    @Override
    public abstract boolean start();

    @Override
    public abstract boolean stop();

}
