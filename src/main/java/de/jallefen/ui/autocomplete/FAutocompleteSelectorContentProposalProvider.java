package de.jallefen.ui.autocomplete;

import org.eclipse.swt.widgets.Combo;

/**
 * Proposals of a combo that takes only its own items (the combo selector puts back the first item when
 * the text typed is none of them).
 */
public class FAutocompleteSelectorContentProposalProvider extends FAutocompleteContentProposalProvider
{
  /**
   * @param pProposals the proposals (the items of the combo).
   * @param pCombo the combo.
   */
  public FAutocompleteSelectorContentProposalProvider( String[] pProposals, Combo pCombo )
  {
    super( pProposals );
  }
}
