/*
 * Supplies content-assist proposals that complete the word before the cursor from words an
 * FWordTrace suggests. computeCompletionProposals scans back to the start of that word and asks
 * the tracker for matches, and buildProposals turns each match into a proposal that replaces the
 * typed prefix. Context information is not offered, and the text of the last failure is kept for
 * getErrorMessage.
 */
package de.jallefen.project.workbench.util;

import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.CompletionProposal;
import org.eclipse.jface.text.contentassist.ContextInformationValidator;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;

public class FRecentWordContentProcessor implements IContentAssistProcessor {

    // -----------------------------------------------------------------------
    // M e m b e r   V a r i a b l e s                                       -
    // -----------------------------------------------------------------------
    private String mLastError                   = null;
    /**
     * A validator built on this processor once and returned on every request.
     */
    private final IContextInformationValidator  mContextInfoValidator = new ContextInformationValidator(this);
    
    private final FWordTrace                    mWordTracker;
    
    // -----------------------------------------------------------------------
    // P u b l i c                                                           -
    // -----------------------------------------------------------------------
    /**
     * Creates a processor for recent words
     * @param pTracker - the wordtrace is a source for recent words
     */
    public FRecentWordContentProcessor(FWordTrace pTracker) {
        mWordTracker  = pTracker;
    }

    @Override
    public ICompletionProposal[] computeCompletionProposals(ITextViewer pTextViewer, int pDocumentOffset) {
        IDocument tDocument = pTextViewer.getDocument();
        // Starts at the character just left of the cursor.
        int tCurrOffset = pDocumentOffset-1;
        try {
            // extract the word to search after
            char      tCurrChar  = '\0'; 
            String    tCurrWord  = ""; 
            // Collects characters right to left until whitespace or the document start; for "foo
            // ba" with the cursor at 6 it reads 'a', then 'b', and stops at the space, giving
            // "ba". With whitespace directly before the cursor the word stays empty.
            while(tCurrOffset>=0 && !Character.isWhitespace(tCurrChar=tDocument.getChar(tCurrOffset))) {
                tCurrWord  = tCurrChar+tCurrWord;
                tCurrOffset--;
            }            
           
            // try to get a list of proposals
            List<String> tSuggestions  = mWordTracker.suggest(tCurrWord);
            ICompletionProposal[] tProposals = null;
            if(tSuggestions.size()>0) {
                // The replacement starts where the word begins: 6 - 2 = 4 in the example above.
                tProposals = buildProposals(tSuggestions, tCurrWord, pDocumentOffset-tCurrWord.length());
                mLastError = null; 
            }
            // Null, not an empty array, when the tracker has no suggestions.
            return tProposals;
        } catch (BadLocationException e) {
            // On a bad offset the stack trace is printed, the message is kept for getErrorMessage
            // and null is returned.
            e.printStackTrace();
            mLastError = e.getMessage();
            return null;
        }        
        
    }

    private ICompletionProposal[] buildProposals(List<String> pSuggestions, String pReplacedWord, int pOffset) {
        ICompletionProposal[] tProposals = new ICompletionProposal[pSuggestions.size()];
        int index = 0;
        for(Iterator<String> i=pSuggestions.iterator();i.hasNext();) {
            String tCurrSuggestion = i.next();
            // Each proposal replaces the typed prefix at pOffset with the whole suggestion, and
            // the last argument puts the cursor right after the inserted text, since it is a
            // position relative to pOffset.
            tProposals[index] = new CompletionProposal(tCurrSuggestion, // replacement text
                                                       pOffset,         // the doc-offset where the replacement starts 
                                                       pReplacedWord.length(), // the number of the replaced letters
                                                       tCurrSuggestion.length()); // the length of the replacement-text
            index++;
        }
        return tProposals;
    }
    
    @Override
    public IContextInformation[] computeContextInformation(ITextViewer tTextViewer, int pDocumentOffset) {
        // Context information is never computed; each request returns null and records this
        // message.
        mLastError = "No Context Information available";
        return null;
    }

    @Override
    public char[] getCompletionProposalAutoActivationCharacters() {
        // Null means there are no auto-activation characters, so proposals appear only when assist
        // is invoked explicitly.
        return null;
    }

    @Override
    public char[] getContextInformationAutoActivationCharacters() {
        return null;
    }

    @Override
    public String getErrorMessage() {
        return mLastError;
    }

    @Override
    public IContextInformationValidator getContextInformationValidator() {
        return mContextInfoValidator;
    }

}
