package de.jallefen.app;

/**
 * The operating system platforms the application can run on.
 */
public enum EAppPlatform {

	/**
	 * The platform could not be determined.
	 */
	UNKNOWN,

	/**
	 * Microsoft Windows.
	 */
	WINDOWS,

	/**
	 * Linux.
	 */
	LINUX,

	/**
	 * Apple Mac OS X.
	 */
	OSX,

	/**
	 * Other Unix systems (BSD, Solaris, ...).
	 */
	UNIX

}
