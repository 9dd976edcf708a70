package de.jallefen.mapping.persistence.data;

import de.jallefen.mapping.persistence.EKeyMode;

/**
 * Persistence data of a key field.
 */
public class FPersistenceKeyFieldData extends FPersistenceFieldData {

    /** The key mode */
    private EKeyMode mKeyMode;

    /** {@inheritDoc} */
    @Override
    public boolean isKey() {
        return true;
    }

    /**
     * Get the key mode
     *
     * @return The mode
     */
    public EKeyMode getKeyMode() {
        return mKeyMode;
    }

    /**
     * Set the key mode
     *
     * @param pKeyMode
     *            The mode
     */
    public void setKeyMode(EKeyMode pKeyMode) {
        mKeyMode = pKeyMode;
    }
}
