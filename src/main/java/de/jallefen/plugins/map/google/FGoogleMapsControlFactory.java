/*
 * Creates Google Maps controls for a plugin, either fresh or restored from a saved tree node; the
 * one-argument form delegates with a null node, so both paths share one constructor call.
 */
package de.jallefen.plugins.map.google;

import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FPlugin;
import de.jallefen.plugins.IControlFactory;

public class FGoogleMapsControlFactory implements IControlFactory {

    @Override
    public FGoogleMapsControl getControl(FPlugin pPlugin) {
        return getControl(pPlugin, null);
    }

    @Override
    synchronized public FGoogleMapsControl getControl(FPlugin pPlugin,
                                                      FNode pSaved) {
        return new FGoogleMapsControl(pPlugin, pSaved);
    }
}
