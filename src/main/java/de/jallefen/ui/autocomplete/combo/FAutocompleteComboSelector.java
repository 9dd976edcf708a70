/*
 * Autocompleting combo that only accepts one of its listed items. When focus leaves, any text that
 * does not exactly match an item is replaced by selecting the first item. Its proposals come from
 * a selector provider that is given both the item array and the combo.
 */
package de.jallefen.ui.autocomplete.combo;

import de.jallefen.ui.autocomplete.FAutocompleteContentProposalProvider;
import de.jallefen.ui.autocomplete.FAutocompleteSelectorContentProposalProvider;

import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.widgets.Combo;

public class FAutocompleteComboSelector extends FAutocompleteCombo
{
  private final class UpdateProposalListFocusListener implements FocusListener
  {

    @Override
    public void focusGained( FocusEvent e )
    {
    }

    @Override
    public void focusLost( FocusEvent e )
    {
      final Combo theCombo = (Combo) e.getSource();
      List<?> items = Arrays.asList( theCombo.getItems() );
      // The match is exact and case-sensitive; typing "abc" when the item is "ABC" resets the
      // selection to index 0.
      if ( !items.contains(theCombo.getText() ) )
        theCombo.select( 0 );
    }
  }

  public FAutocompleteComboSelector( Combo aCombo )
  {
    super( aCombo );
    // This listener is added after the superclass's listener, so both run on focus events.
    aCombo.addFocusListener( new UpdateProposalListFocusListener() );
  }

  @Override
  protected FAutocompleteContentProposalProvider getContentProposalProvider(
      String[] proposals )
  {
    // Runs during the superclass constructor; combo has already been assigned by then.
    return new FAutocompleteSelectorContentProposalProvider(
        proposals,
        combo );
  }

}
