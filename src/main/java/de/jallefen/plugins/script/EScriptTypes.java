package de.jallefen.plugins.script;

/**
 * The script languages the script console runs.
 */
public enum EScriptTypes {
	/** BeanShell (Java syntax), run by <code>bsh.Interpreter</code>. */
	BEANSHELL,
	/** Lua, run by a <code>javax.script</code> engine named "lua" if one is on the class path. */
	LUA
}
