/*
 * Key variant of a field, adding a key mode and storing a generated key on an object.
 */
package de.jallefen.mapping.persistence;

import de.jallefen.mapping.FMappingException;

public interface IPersistenceKeyField<F> extends IPersistenceField<F> {

    void setLastAutoKey(Object pKey, Object pObject) throws FMappingException;

    EKeyMode getKeyMode();

}
