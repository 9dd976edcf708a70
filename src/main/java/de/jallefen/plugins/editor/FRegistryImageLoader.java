package de.jallefen.plugins.editor;

import de.jallefen.app.FApp;
import de.jallefen.util.FImageRegistry;

import java.io.File;

/**
 * Registers the tool bar images of the editor in the {@link FImageRegistry}.
 * Each key (and its hover variant <code>key_act</code>) is looked up as
 * <code>data/images/editor/&lt;key&gt;.png</code> or <code>.gif</code>; missing files leave the key without image.
 */
public final class FRegistryImageLoader
{
	private static final String[] KEYS = {
		"new_editor", "open_file", "send_config", "read_user", "read_all", "clear", "save", "save_as",
		"cut", "copy", "paste", "help_no", "help_act", "stop_loading"
	};

	private FRegistryImageLoader()
	{
	}

	/**
	 * Registers the editor images.
	 *
	 * @return the image registry.
	 */
	public static FImageRegistry loadImages()
	{
		final FImageRegistry tRegistry = FImageRegistry.getInstance();
		final String tDir = FApp.App.getPath("data") + "images/";
		for (String tKey : KEYS) {
			add(tRegistry, tKey, tDir + "editor/" + tKey);
			if (!tKey.startsWith("help_")) {
				add(tRegistry, tKey + "_act", tDir + "editor/" + tKey + "_act");
			}
		}
		add(tRegistry, "clear", tDir + "Clear");
		add(tRegistry, "clear_act", tDir + "Clear_highlight");
		return tRegistry;
	}

	private static void add(FImageRegistry pRegistry, String pKey, String pBase)
	{
		for (String tExtension : new String[] {".png", ".gif", ".bmp"}) {
			if (new File(pBase + tExtension).isFile()) {
				pRegistry.addImage(pKey, pBase + tExtension);
				return;
			}
		}
	}
}
