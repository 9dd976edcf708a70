/*
 * Wizard navigation actions, each returned as a deferred Runnable.
 */
package de.jallefen.plugins.wizard;

public interface WizardActionProvider {
  Runnable doFinish();

  Runnable doCancel();

  Runnable doNext(WizardTargetButton button);

  Runnable doPrevious();

}
