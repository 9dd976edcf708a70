/*
 * Base class that adds content-proposal autocompletion to an SWT combo. Subclasses choose the
 * proposal provider through getContentProposalProvider, which is called from this constructor.
 * Whenever the combo gains focus, the provider's proposals are replaced with the combo's current
 * items.
 */
package de.jallefen.ui.autocomplete.combo;

import de.jallefen.ui.autocomplete.FAutocompleteWidget;
import de.jallefen.ui.autocomplete.styledtext.ContentProposalAdapterExtended;

import org.eclipse.jface.fieldassist.ComboContentAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.widgets.Combo;

public abstract class FAutocompleteCombo extends FAutocompleteWidget
{
  protected Combo     combo    = null;

  private final class ProposalUpdateFocusListener implements FocusListener
  {
    @Override
    public void focusGained( FocusEvent e )
    {
      // Refreshes the proposals, so items added after construction are offered too.
      mProvider.setProposals( combo.getItems() );
    }

    @Override
    public void focusLost( FocusEvent e )
    {
    }
  }

  public FAutocompleteCombo( Combo aCombo )
  {
    combo = aCombo;
    // With a null combo, no listener, provider or adapter is set up.
    if ( combo != null )
    {
      combo.addFocusListener( new ProposalUpdateFocusListener() );

      // Calls the subclass hook while the subclass is still being built; combo is already
      // assigned, but the subclass's own fields are not.
      mProvider = getContentProposalProvider( combo.getItems() );

      mAdapter = new ContentProposalAdapterExtended(
          combo,
          new ComboContentAdapter(),
          mProvider,
          getActivationKeystroke(),
          getAutoactivationChars() );
      mAdapter
          .setProposalAcceptanceStyle( 2 );
    }
  }
}
