/*
 * Declares an empty class with no fields or methods.
 */
package de.jallefen.plugins.console.settings;

public class FConsoleOtherSettings {
}
