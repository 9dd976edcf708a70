/*
 * Contract for objects that report a database version as a string.
 */
package de.jallefen.app.version;

public interface IDatabaseVersion {

	String getDatabaseVersion();
}
