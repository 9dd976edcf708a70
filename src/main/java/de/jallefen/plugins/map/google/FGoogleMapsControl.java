/*
 * Google Maps map control: it hands the plugin and saved tree node to the base control and
 * supplies the Google-specific map view.
 */
package de.jallefen.plugins.map.google;

import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FPlugin;
import de.jallefen.plugins.map.FMapControl;
import de.jallefen.plugins.map.FMapView;

public class FGoogleMapsControl extends FMapControl {

    // == public constructor ==
    public FGoogleMapsControl(FPlugin pPlugin, FNode pSaved) {
        super(pPlugin, pSaved);
    }

    @Override
    protected FMapView getMapView(FNode pSaved) {
        // Each call builds a new view, owned by this control and tied to the given saved node.
        return new FGoogleMapsView(this, pSaved);
    }
}
