/*
 * Actions the wizard's buttons trigger, each returned as a Runnable to run later.
 */
package de.jallefen.project.workbench.wizard;

public interface WizardActionProvider
{
    
    Runnable doFinish();
    
    Runnable doCancel();
    
    Runnable doNext(WizardTargetButton pButton);
    
    Runnable doPrevious();
}
