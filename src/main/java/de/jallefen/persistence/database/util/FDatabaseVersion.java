/*
 * Persistable entity holding a database schema version as three strings stored in the major, minor
 * and micro columns of the version table. The class is marked for annotated-field mapping, and
 * each of the three fields carries both mapping annotations with its column constant.
 * getDatabaseVersion joins the parts with dots, so a fresh instance reports 0.0.0.
 */
package de.jallefen.persistence.database.util;

import de.jallefen.app.version.IDatabaseVersion;
import de.jallefen.entity.persistence.FPersistableEntity;
import de.jallefen.mapping.base.EFieldMode;
import de.jallefen.mapping.base.annotations.AMappable;
import de.jallefen.mapping.base.annotations.AMappableField;
import de.jallefen.mapping.persistence.annotations.APersistable;
import de.jallefen.mapping.persistence.annotations.APersistableField;

@AMappable(FieldMode = EFieldMode.ANNOTATED)
@APersistable(Table = FDatabaseVersion.VERSION_TABLE)
public class FDatabaseVersion extends FPersistableEntity implements IDatabaseVersion {

    /**
     * Table and column names are constants so the annotations and any query code share one
     * spelling.
     */
    public static final String VERSION_TABLE = "version";
    public static final String VERSION_FIELD_MAJOR = "major";
    public static final String VERSION_FIELD_MINOR = "minor";
    public static final String VERSION_FIELD_MICRO = "micro";

    /**
     * Each part defaults to the text 0 so an entity that was never loaded still yields a complete
     * version string.
     */
    @AMappableField
    @APersistableField(Column = VERSION_FIELD_MAJOR)
    private String mMajor = "0";

    @AMappableField
    @APersistableField(Column = VERSION_FIELD_MINOR)
    private String mMinor = "0";

    @AMappableField
    @APersistableField(Column = VERSION_FIELD_MICRO)
    private String mMicro = "0";

    /**
     * No null check is made: StringBuilder appends a null part as the text null, so major 1, minor
     * null, micro 0 gives 1.null.0.
     */
    @Override
    public String getDatabaseVersion() {
        StringBuilder tVersion = new StringBuilder();
        tVersion.append(mMajor);
        tVersion.append(".");
        tVersion.append(mMinor);
        tVersion.append(".");
        tVersion.append(mMicro);
        return tVersion.toString();
    }

    public final String getMajor() {
        return mMajor;
    }

    /**
     * Any string is accepted, including null or an empty one; nothing checks that it is numeric.
     */
    public final void setMajor(String pMajor) {
        mMajor = pMajor;
    }

    public final String getMinor() {
        return mMinor;
    }

    public final void setMinor(String pMinor) {
        mMinor = pMinor;
    }

    public final String getMicro() {
        return mMicro;
    }

    public final void setMicro(String pMicro) {
        mMicro = pMicro;
    }
}
