/*
 * A concrete observer whose updated() hook does nothing, so it only persists.
 */
package de.jallefen.module.deviceserver.upload.observer;

public class FUploadObserver extends FAbstractUploadObserver {

	@Override
  protected void updated() {
		// do nothing
  }
	
}
