/*
 * Records which of the seven typed values an attribute last received.
 */
package de.jallefen.entity.persistence.extensible;

public enum EExtensibleAttributeType 
{
	STRING, 
	LONG,
	INTEGER,
	SHORT, 
	DOUBLE,
	FLOAT, 
	BOOLEAN
}
