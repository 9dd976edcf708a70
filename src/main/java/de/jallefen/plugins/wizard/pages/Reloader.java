/*
 * Makes the telematics profile file in the app's "data" directory the default profile, then
 * reloads the workbench. It returns the display that was current on the calling thread before the
 * reload.
 */
package de.jallefen.plugins.wizard.pages;

import de.jallefen.app.FApp;
import de.jallefen.app.FAppProfile;
import de.jallefen.project.workbench.app.FWorkbench2;
import de.jallefen.project.workbench.app.profile.FProfileManager;

import java.io.File;

import org.eclipse.swt.widgets.Display;

public class Reloader {
	public Display loadTelematicsProfile() {
		// Captured before the reload; SWT returns null here when the calling thread has no
		// display.
		Display firstDisplay = Display.getCurrent();

		FProfileManager tProfileManager = FProfileManager.getInstance();

		FAppProfile tTelematicsProfile = FAppProfile.createFromFile(
				new File(FApp.App.getPath("data") + "/defaults/profiles/Default-Telematics.xml"));
		tProfileManager.setDefaultProfile(tTelematicsProfile);

		FWorkbench2.reload();

		return firstDisplay;
	}

	public static void main(String[] pArgs) {
		Reloader tReloader = new Reloader();
		tReloader.loadTelematicsProfile();
	}
}
