/*
 * Stores operator, area and cell as three strings for a cell information command. Each stays null
 * until set, and no parsing or checks happen here.
 */
package de.jallefen.module.deviceserver.transmission.extended;

import de.jallefen.module.deviceserver.transmission.FCommandTransmission;

public class FCellInfoTransmission extends FCommandTransmission {

    /**
     * Kept as text, so numeric values arrive in whatever format the setter receives.
     */
    private String mOperator = null;
    private String mArea     = null;
    private String mCell     = null;

    protected FCellInfoTransmission() {
    }

    public final String getOperator() {
        return mOperator;
    }

    public final void setOperator(String pOperator) {
        mOperator = pOperator;
    }

    public final String getArea() {
        return mArea;
    }

    public final void setArea(String pArea) {
        mArea = pArea;
    }

    public final String getCell() {
        return mCell;
    }

    public final void setCell(String pCell) {
        mCell = pCell;
    }

}
