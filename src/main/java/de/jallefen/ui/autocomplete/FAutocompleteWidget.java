package de.jallefen.ui.autocomplete;

import de.jallefen.ui.autocomplete.styledtext.ContentProposalAdapterExtended;

import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.swt.SWT;

/**
 * Base of the autocompletion of a widget: a proposal provider with the proposals and the adapter that
 * shows them in a popup, opened by Ctrl+Space or by typing a letter, a digit or backspace.
 */
public abstract class FAutocompleteWidget
{
  /** the provider of the proposals **/
  protected FAutocompleteContentProposalProvider mProvider;
  /** the adapter showing the proposals at the widget **/
  protected ContentProposalAdapterExtended       mAdapter;

  /**
   * @return the key stroke that opens the proposals: Ctrl+Space.
   */
  protected KeyStroke getActivationKeystroke()
  {
    return KeyStroke.getInstance( SWT.CTRL, ' ' );
  }

  /**
   * @return the characters that open the proposals when typed: letters, digits and backspace.
   */
  protected char[] getAutoactivationChars()
  {
    return "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789\b".toCharArray();
  }

  /**
   * @param pProposals the proposals.
   * @return the provider of the given proposals.
   */
  protected abstract FAutocompleteContentProposalProvider getContentProposalProvider( String[] pProposals );
}
