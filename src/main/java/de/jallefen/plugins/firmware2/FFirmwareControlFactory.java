/*
 * Creates a new FFirmwareControl on each call. The one-argument form passes a null node, so the
 * view opens fresh instead of at saved bounds.
 */
package de.jallefen.plugins.firmware2;

import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FPlugin;
import de.jallefen.plugins.IControlFactory;

public class FFirmwareControlFactory implements IControlFactory {
    @Override
    public FFirmwareControl getControl(FPlugin pPlugin) {
        return getControl(pPlugin, null);
    }

    @Override
    public synchronized FFirmwareControl getControl(FPlugin pPlugin, FNode pNode) {
        return new FFirmwareControl(pPlugin, pNode);
    }
}
