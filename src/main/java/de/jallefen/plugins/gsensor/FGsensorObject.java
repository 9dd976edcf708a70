/*
 * Declares an empty public type with no fields or methods.
 */
package de.jallefen.plugins.gsensor;

public class FGsensorObject 
{
}
