package de.jallefen.ui.autocomplete.styledtext;

import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.IContentProposalProvider;
import org.eclipse.jface.fieldassist.IControlContentAdapter;
import org.eclipse.swt.widgets.Control;

/**
 * The JFace content proposal adapter of the autocompleted widgets.
 */
public class ContentProposalAdapterExtended extends ContentProposalAdapter
{
  /**
   * @param pControl the widget.
   * @param pContentAdapter reads and writes the text of the widget.
   * @param pProvider the provider of the proposals.
   * @param pKeyStroke the key stroke that opens the proposals, or null.
   * @param pAutoActivationChars the characters that open the proposals when typed, or null.
   */
  public ContentProposalAdapterExtended( Control pControl, IControlContentAdapter pContentAdapter,
      IContentProposalProvider pProvider, KeyStroke pKeyStroke, char[] pAutoActivationChars )
  {
    super( pControl, pContentAdapter, pProvider, pKeyStroke, pAutoActivationChars );
  }
}
