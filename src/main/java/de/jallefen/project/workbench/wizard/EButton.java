/*
 * Button ids; AbstractWizard dispatches each to an action, IGNORE to none.
 */
package de.jallefen.project.workbench.wizard;

public enum EButton
{
    FINISH,
    CANCEL,
    NEXT_PATH_1,
    NEXT_PATH_2,
    NEXT_PATH_CUSTOM,
    SKIP,
    PREVIOUS,
    IGNORE
}
