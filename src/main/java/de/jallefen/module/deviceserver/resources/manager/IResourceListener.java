/*
 * Receives a resource when it is added or removed. Implementations register through the resource
 * manager.
 */
package de.jallefen.module.deviceserver.resources.manager;

import de.jallefen.module.deviceserver.resources.resource.FAbstractResource;

public interface IResourceListener {

	void onResourceAdded(FAbstractResource pResource);
	
	void onResourceRemoved(FAbstractResource pResource);
	
}
