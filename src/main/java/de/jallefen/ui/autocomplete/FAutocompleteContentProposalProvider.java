package de.jallefen.ui.autocomplete;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.fieldassist.ContentProposal;
import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.jface.fieldassist.IContentProposalProvider;

/**
 * Proposes those of its proposals that start with the text before the cursor (case ignored).
 */
public class FAutocompleteContentProposalProvider implements IContentProposalProvider
{
  private String[] mProposals;

  /**
   * @param pProposals the proposals.
   */
  public FAutocompleteContentProposalProvider( String[] pProposals )
  {
    setProposals( pProposals );
  }

  /**
   * @param pProposals the proposals from now on.
   */
  public void setProposals( String[] pProposals )
  {
    mProposals = pProposals == null ? new String[0] : pProposals;
  }

  @Override
  public IContentProposal[] getProposals( String pContents, int pPosition )
  {
    List<IContentProposal> tMatches = new ArrayList<IContentProposal>();
    for ( String tProposal : mProposals )
    {
      if ( tProposal.regionMatches( true, 0, pContents, 0, pPosition ) )
        tMatches.add( new ContentProposal( tProposal ) );
    }
    return tMatches.toArray( new IContentProposal[tMatches.size()] );
  }
}
