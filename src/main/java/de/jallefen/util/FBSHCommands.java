package de.jallefen.util;

/**
 * The names of the BeanShell (bsh 2.0) built-in commands, offered for completion in the script console.
 */
public final class FBSHCommands
{
	/** The BeanShell commands. */
	public static final String[] sBSH_COMMANDS = {
		"addClassPath", "bg", "bind", "browseClass", "cat", "cd", "classBrowser", "clear", "debug", "desktop",
		"dir", "editor", "error", "eval", "exec", "exit", "extend", "frame", "getBshPrompt", "getClass",
		"getClassPath", "getResource", "getSourceFileInfo", "importCommands", "importObject", "javap", "load",
		"makeWorkspace", "mv", "object", "pathToFile", "print", "printBanner", "pwd", "reloadClasses", "rm",
		"run", "save", "server", "setAccessibility", "setClassPath", "setFont", "setNameCompletion",
		"setNameSpace", "setStrictJava", "show", "source", "sourceRelative", "super", "this", "unset", "which"
	};

	private FBSHCommands()
	{
	}
}
