/*
 * Builds a find/replace dialog and runs text searches in a StyledText editor. createContents lays
 * out the find and replace fields, an Options group with case and word checkboxes and up/down
 * radios, and a button row whose listeners route to processFindNext, processReplace and
 * processClose. Callers attach an editor through showFind, showReplace or doFindNext, which store
 * it in mTextComponent. Each search reads that editor's selection and caret, finds a match with
 * searchFor and selects it. The mMearchWrap flag lets one search wrap around the text once; it is
 * cleared after each search and whenever the find text or the editor changes.
 */
package de.jallefen.plugins.editor;

import de.jallefen.app.FApp;
import de.jallefen.app.swt.FSwtApp;
import de.jallefen.ui.swt.FMessageBox;
import de.jallefen.view.widgets.FBorderView;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ExtendedModifyEvent;
import org.eclipse.swt.custom.ExtendedModifyListener;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;

public class FFindReplaceView extends FBorderView
{
  private static final long serialVersionUID = 3902255349016268735L;

  private FFindReplaceView mSharedFindReplace;

  private StyledText mTextComponent;

  /**
   * Set once a search has passed the end (or start) of the text; while set, searchFor stops
   * instead of wrapping again, and meeting the starting caret ends the search.
   */
  private boolean mMearchWrap;

  private Composite mComposite;
  private Label mFindLabel;
  private StyledText mFindData;
  private Label mReplaceLabel;
  private StyledText mReplaceData;
  private Button mMatchCase;
  private Button mMatchWord;
  private Button mSearchUp;
  private Button mSearchDown;
  
  private Button mFindNextButton;
  private Button mCloseButton;
  private Button mReplaceButton;
  
  /**
   * These colors and the font are built in static initializers from FSwtApp.SwtApp's display, so
   * that display must exist before this class is first loaded.
   */
  public static final org.eclipse.swt.graphics.Color mBACKGROUND
    = new org.eclipse.swt.graphics.Color(FSwtApp.SwtApp.getDisplay(),85,103,145);
  
  public static final org.eclipse.swt.graphics.Color mGROUPBACKGROUND 
    = new org.eclipse.swt.graphics.Color(FSwtApp.SwtApp.getDisplay(),80,100,140);
  
  public static final org.eclipse.swt.graphics.Font sFont1
    = new org.eclipse.swt.graphics.Font(FSwtApp.SwtApp.getDisplay(),"Default",12,1);
  
  private static FFindReplaceView mFinder;
  
  // ==========================
  // == PUBLIC METHODS
  // ==========================

  public FFindReplaceView(Composite pOwner)
  {
    // Dialog-style trim with no parent, marked not closable, at a fixed 380 by 240 size.
    super(null, "Find/Replace", SWT.DIALOG_TRIM);
    setClosable(false);
    setSize(380, 240);

    // Each construction replaces the static mFinder reference with the newest view.
    mFinder = this;
  }
  
  @Override
  protected void createContents()
  {
    super.createContents();
    
    mComposite = getComposite();

    GridLayout tLayout = new GridLayout();
    tLayout.marginHeight = 0;
    tLayout.marginWidth = 0;
    tLayout.horizontalSpacing = 0;
    tLayout.verticalSpacing = 10 ;
    mComposite.setLayout(tLayout);
    
    setColors(mComposite);
    
    GridData tData = new GridData(GridData.FILL, GridData.CENTER, true, false);
    
    // Find composite contents
    
    Composite tFindComp = new Composite(mComposite,SWT.NONE);
    tData = new GridData(GridData.FILL, GridData.CENTER, true, false);
    tFindComp.setLayoutData(tData);
    
    tLayout = new GridLayout();
    tLayout.marginWidth = 5;
    tLayout.marginHeight = 0;
    tLayout.marginTop = 10;
    tLayout.horizontalSpacing = 35;
    tLayout.verticalSpacing = 5 ;
    // Two columns put each label to the left of its field.
    tLayout.numColumns = 2;
    tFindComp.setLayout(tLayout);
    
    setColors(tFindComp);
    
    mFindLabel = new Label(tFindComp, 8388608);
    mFindLabel.setText("Find what:");
    setColors(mFindLabel);
    tData = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
    mFindLabel.setLayoutData(tData);
    
    mFindData = new StyledText(tFindComp, SWT.SINGLE | SWT.BORDER);
    tData = new GridData(GridData.FILL, GridData.CENTER, true, false);
    mFindData.setLayoutData(tData);

    mFindData.forceFocus();
    mFindData.setCaretOffset(0);

    // Replace composite contents

    Composite tReplaceComp = new Composite(mComposite,SWT.NONE);
    tData = new GridData(GridData.FILL, GridData.CENTER, true, false);
    tReplaceComp.setLayoutData(tData);
    
    tLayout = new GridLayout();
    tLayout.marginWidth = 5;
    tLayout.marginHeight = 0;
    tLayout.marginTop = 0;
    tLayout.horizontalSpacing = 20;
    tLayout.verticalSpacing = 5 ;
    tLayout.numColumns = 2;
    tReplaceComp.setLayout(tLayout);

    setColors(tReplaceComp);

    mReplaceLabel = new Label(tReplaceComp, 8388608);
    mReplaceLabel.setText("Replace with:");
    setColors(mReplaceLabel);
    tData = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
    mReplaceLabel.setLayoutData(tData);
    
    mReplaceData = new StyledText(tReplaceComp, SWT.SINGLE | SWT.BORDER);
    tData = new GridData(GridData.FILL, GridData.CENTER, true, false);
    mReplaceData.setLayoutData(tData);
    
    // Check box composite
    
    Composite tExpandComp = new Composite(mComposite,SWT.NONE);
    tData = new GridData(GridData.FILL, GridData.CENTER, true, false);
    tExpandComp.setLayoutData(tData);
    
    tLayout = new GridLayout();
    tLayout.marginWidth = 5;
    tLayout.marginHeight = 0;
    tLayout.marginTop = 0;
    tLayout.horizontalSpacing = 20;
    tLayout.verticalSpacing = 5 ;
    tExpandComp.setLayout(tLayout);
    
    setColors(tExpandComp);
    
    // Group widget with all configure buttons within
    
    Group tGroup = new Group(tExpandComp,SWT.RESIZE);
    tData = new GridData(GridData.FILL, GridData.CENTER, true, false);
    
    tLayout = new GridLayout();
    tLayout.marginWidth = 5;
    tLayout.marginHeight = 0;
    tLayout.marginTop = 5;
    tLayout.horizontalSpacing = 80;
    tLayout.verticalSpacing = 5 ;
    // Two columns fill row by row in creation order: Match case beside Search Down, then Match
    // word beside Search Up; both radios share this group, so selecting one clears the other.
    tLayout.numColumns = 2;
    tGroup.setLayout(tLayout);
    tGroup.setText("Options");
    tGroup.setLayoutData(tData);
    tGroup.setBackground(mGROUPBACKGROUND);
    tGroup.setFont(sFont1);
    
    mMatchCase = new Button(tGroup, SWT.CHECK);
    mMatchCase.setText("Match case");
    tData = new GridData(GridData.FILL, GridData.CENTER, false, false);
    mMatchCase.setLayoutData(tData);
    setColors(mMatchCase);
    
    mSearchDown = new Button(tGroup, SWT.RADIO);
    mSearchDown.setText("Search Down");
    tData = new GridData(GridData.FILL, GridData.CENTER, true, false);
    mSearchDown.setLayoutData(tData);
    
    // Searching downward is the default direction.
    mSearchDown.setSelection(true);
    
    mMatchWord = new Button(tGroup, SWT.CHECK);
    mMatchWord.setText("Match word");
    tData = new GridData(GridData.FILL, GridData.CENTER, false, false);
    mMatchWord.setLayoutData(tData);
    setColors(mMatchWord);
    
    mSearchUp = new Button(tGroup, SWT.RADIO);
    mSearchUp.setText("Search Up");
    tData = new GridData(GridData.FILL, GridData.CENTER, true, false);
    mSearchUp.setLayoutData(tData);
    
    // Final buttons composite
    
    Composite tButtonComp = new Composite(mComposite,SWT.NONE);
    tData = new GridData(GridData.FILL, GridData.CENTER, true, false);
    tButtonComp.setLayoutData(tData);
    
    tLayout = new GridLayout();
    tLayout.marginWidth = 5;
    tLayout.marginHeight = 0;
    tLayout.marginTop = 0;
    tLayout.horizontalSpacing = 5;
    tLayout.verticalSpacing = 5 ;
    // Four columns keep the three buttons on one row.
    tLayout.numColumns = 4;
    tButtonComp.setLayout(tLayout);
    
    setColors(tButtonComp);
    
    // Buttons that move through results
    mFindNextButton = new Button(tButtonComp, SWT.PUSH);
    mFindNextButton.setText("Find next");
    // Find next and Replace stay disabled until the find field holds text; the modify listener
    // below toggles them.
    mFindNextButton.setEnabled(false);
    tData = new GridData(GridData.FILL, GridData.CENTER, true, false);
    mFindNextButton.setLayoutData(tData);
    
    mReplaceButton = new Button(tButtonComp, SWT.PUSH);
    mReplaceButton.setLayoutData(tData);
    mReplaceButton.setText("Replace");
    mReplaceButton.setEnabled(false);
    
    mCloseButton = new Button(tButtonComp, SWT.PUSH);
    mCloseButton.setText("Close");
    mCloseButton.setLayoutData(tData);
    
    // Attach button events
    
    Listener tListener = new Listener()
    {
      // One listener serves all three buttons and dispatches on the widget that fired the
      // selection.
      public void handleEvent(Event event)
      {
        Widget tWidget = event.widget;
        
        if(tWidget == mFindNextButton)
        {
          processFindNext();
        }
        if(tWidget == mReplaceButton)
        {
          processReplace();
        }
        if(tWidget == mCloseButton)
        {
          processClose();
        }
      }
    };
    mFindNextButton.addListener(SWT.Selection, tListener);
    mReplaceButton.addListener(SWT.Selection, tListener);
    mCloseButton.addListener(SWT.Selection, tListener);
    
    // Attach listeners
    
    mFindData.addExtendedModifyListener(new ExtendedModifyListener()
    {
      public void modifyText(ExtendedModifyEvent event)
      {
        // Any edit to the find text also clears the wrap flag, so a new needle starts a fresh
        // pass.
        boolean state = (mFindData.getText().length() > 0);
        mFindNextButton.setEnabled(state);
        mReplaceButton.setEnabled(state);
        resetSearchVariables();
      }
    });
    
    mFindData.addKeyListener(new KeyListener()
    {
      public void keyPressed(KeyEvent event)
      {
        // Enter in the find field runs the same search as Find next.
        if(event.keyCode == SWT.CR)
        {
          processFindNext();
        }
      }
      
      public void keyReleased(KeyEvent pEvent)
      {
        
      }
    });

    mFindData.forceFocus();
    mFindData.setCaretOffset(0);

  }

  public void getSharedInstance(Composite pOwner)
  {
    // Creates the shared view only on the first call and places it at the owner's position.
    if (mSharedFindReplace == null)
    {
      mSharedFindReplace = new FFindReplaceView(pOwner);
      mSharedFindReplace.setLocation(pOwner.getLocation());
    }
  }

  public void showFind(StyledText pTextComponent)
  {
    setTextComponent(pTextComponent);
    pTextComponent.showSelection();

    showReplaceComponents(false);

    ((FSwtApp)FApp.App).getDisplay().syncExec(new Runnable()
    {
      public void run()
      {
        // Caret goes to 0 so the next search starts at the top; existing find text is then
        // selected with the caret at its end, so typing replaces it.
        mTextComponent.setCaretOffset(0);
        mFindData.forceFocus();
        mFindData.setCaretOffset(0);
        
        setVisible(true);
        
        if (mFindData.getText().length() > 0)
        {
          mFindData.selectAll();
          mFindData.setCaretOffset(mFindData.getText().length());
        }
      }
    });
    resetSearchVariables();
  }

  public void doFindNext(StyledText pTextComponent)
  {
    // With no find text there is nothing to search, so the find view is opened instead.
    if (mFindData.getText().length() == 0)
    {
      showFind(pTextComponent);
    }
    else
    {
      setTextComponent(pTextComponent);
      processFindNext();
    }
  }

  public void showReplace(StyledText pTextComponent)
  {
    // Works like showFind but requests the replace components and leaves the find text unselected;
    // any exception is printed, not thrown.
    try
    {
      setTextComponent(pTextComponent);
      pTextComponent.showSelection();
      
      showReplaceComponents(true);
      
      ((FSwtApp)FApp.App).getDisplay().syncExec(new Runnable()
      {
        public void run()
        {
          mTextComponent.setCaretOffset(0);
          mFindData.forceFocus();
          mFindData.setCaretOffset(0);
          setVisible(true);
        }
      });
    }
    catch (Exception tEx)
    {
      tEx.printStackTrace();
    }
  }

  // ==========================
  // == PRIVATE METHODS
  // ==========================

  private void showReplaceComponents(boolean pValue)
  {
    
  }

  /**
   * Replaces the selection only when it matches the find text (exactly with Match case, ignoring
   * case otherwise), writing at the selection start over the needle's length, then moves on to the
   * next match and returns whether one was found.
   */
  private boolean processReplace()
  {
    ((FSwtApp)FApp.App).getDisplay().syncExec(new Runnable()
    {
      public void run()
      {
        // Get the find and replace text values
    
        String tNeedle = mFindData.getText();
        String tReplaceText = mReplaceData.getText();
        String tSelectedText = getSelectionText();
    
        if (mMatchCase.getSelection() && tNeedle.equals(tSelectedText))
        {
          mTextComponent.replaceTextRange(getOffset(), tNeedle.length(), tReplaceText);
        }
        if (!mMatchCase.getSelection() && tNeedle.equalsIgnoreCase(tSelectedText))
        {
          mTextComponent.replaceTextRange(getOffset(), tNeedle.length(), tReplaceText);
        }
      }
    });

    return processFindNext();
  }
  
  /**
   * The loop runs inside syncExec, so every replacement happens on the UI thread while the new
   * thread only posts the work and waits.
   */
  public void findReplaceAll(final String find,final String replace,final StyledText pTextComp)
  {
    Thread tRun = new Thread()
    {
      @Override
      public void run()
      {
        ((FSwtApp)FApp.App).getDisplay().syncExec(new Runnable()
        {
          public void run()
          {
            String currText = pTextComp.getText();
            // Scanning backward keeps offsets of earlier matches valid as each replacement changes
            // the length. Example: "abab", find "ab", replace "x": the hit at 2 gives "abx", index
            // 1 finds 0 giving "xx", index -1 finds nothing and the dialog is shown.
            int index = currText.length() - 1;
            while(true)
            {
              currText = pTextComp.getText();
              index = currText.lastIndexOf(find, index);
              if (index < 0)
              {
                showDialog();
                break;
              }
              pTextComp.replaceTextRange(index, find.length(), replace);
              index--;
            }
          }
        });
      }
    };
    tRun.start();
  }
  
  public void refreshText(StyledText pTextComp)
  {
    // Writes the whole text back over itself, leaving the content equal while the widget handles a
    // full-range change; empty text is left alone.
    if (!pTextComp.getText().isEmpty())
    {
      pTextComp.replaceTextRange(0, pTextComp.getText().length(), pTextComp.getText());
    }  
  }

  private boolean processFindNext()
  {
    // The search starts at the selection start, and the caret is moved there so searchFor can tell
    // when a wrapped search has come back to it.
    String tNeedle = mFindData.getText();
    String tHaystack = getComText();
    int tOffset = getOffset();
    String tSelectedText = getSelectionText();

    mTextComponent.setCaretOffset(tOffset);

    // Without Match case both strings are lowercased, so indexOf matches regardless of case.
    if (!mMatchCase.getSelection())
    {
      tHaystack = tHaystack.toLowerCase();
      tNeedle = tNeedle.toLowerCase();
    }

    // If the selection already holds the needle, the start moves one character in the search
    // direction so the same hit is not found again. Example: "foo" selected at 10 scans from 11
    // going down, and lastIndexOf scans from 9 going up.
    if (tNeedle.equalsIgnoreCase(tSelectedText))
    {
      if (searchDown())
      {
        tOffset += 1;
      }
      else 
      {
        tOffset -= 1;
      }
    }

    // The wrap flag is cleared on either outcome, so each search may wrap once; a found hit is
    // selected asynchronously on the UI thread.
    int tResult = searchFor(tNeedle, tHaystack, tOffset);
    if (tResult == -1)
    {
      showDialog();
      resetSearchVariables();
      return false;
    }
    else
    {
      resetSearchVariables();
      selectText(tResult, tResult + tNeedle.length());
      return true;
    }
  }

  private void showDialog()
  {
    try
    {
      ((FSwtApp)FApp.App).getDisplay().syncExec(new Runnable()
      {
        public void run()
        {
          // A new shell parents the modal information box that reports the search is finished.
          Shell tShell = new Shell(FSwtApp.SwtApp.getDisplay());
          FMessageBox tMessageBox = new FMessageBox(((FSwtApp)FApp.App).getMonitor(),tShell,SWT.APPLICATION_MODAL | SWT.ICON_INFORMATION);
          tMessageBox.setText("Find");
          tMessageBox.setMessage("Finished searching the document.");
          tMessageBox.open();
        }
      });
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  private String getComText()
  {
    return mTextComponent.getText();
  }

  private void selectText(final int pStartOffset, final int pEndOffset)
  {
    ((FSwtApp)FApp.App).getDisplay().asyncExec(new Runnable()
    {
      public void run()
      {
        mTextComponent.setSelection(pStartOffset, pEndOffset);
        mTextComponent.showSelection();
      }
    });
  }

  private int getOffset()
  {
    // Start of the selection, which is the caret position when nothing is selected.
    return mTextComponent.getSelection().x;
  }

  private String getSelectionText()
  {
    // Also scrolls the selection into view before returning its text.
    mTextComponent.showSelection();
    return mTextComponent.getSelectionText();
  }

  private boolean searchDown()
  {
    return mSearchDown.getSelection();
  }

  /**
   * Returns the needle's index in pHaystack or -1. Down uses indexOf from pOffset and wraps to 0;
   * up uses lastIndexOf and wraps to the text length.
   */
  private int searchFor(String pNeedle, String pHaystack, int pOffset)
  {
    int tWrapSearchOffset;
    int tResult;

    if (searchDown())
    {
      tWrapSearchOffset = 0;
      tResult = pHaystack.indexOf(pNeedle, pOffset);
    }
    else
    {
      tWrapSearchOffset = pHaystack.length();
      tResult = pHaystack.lastIndexOf(pNeedle,pOffset);
    }
    // no text found or you have already wrapped
    if (tResult == -1)
    {
      // On the first miss the flag is set and the search restarts from the wrap offset; a second
      // miss ends it.
      if (mMearchWrap)
      {
        return tResult;
      }
      else
      {
        mMearchWrap = true;
        return searchFor(pNeedle, pHaystack, tWrapSearchOffset);
      }
    }
    else
    {
      // After wrapping, a hit at or past the starting caret (down) or before it (up) means the
      // whole text was covered, so -1 is returned. Example: caret 20 going down, wrapped hit at 25
      // gives 5 and ends; hit at 3 gives -17 and is kept.
      int wrapResult;
      if (searchDown())
      {
        wrapResult = tResult - getCarretOffset();
      }
      else
      {
        wrapResult = getCarretOffset() - tResult -1;
      }
      if (mMearchWrap && wrapResult >= 0)
      {
        return -1;
      }
    }

    // With Match word, a hit not bounded by delimiters is skipped by searching again one character
    // beyond it in the current direction.
    if (mMatchWord.getSelection() && !isWord(pHaystack, tResult, pNeedle.length()))
    {
      if (searchDown())
      {
        return searchFor(pNeedle, pHaystack, tResult + 1);
      }
      else
      {
        return searchFor(pNeedle, pHaystack, tResult - 1);
      }
    }

    return tResult;
  }

  private int getCarretOffset()
  {
    return mTextComponent.getCaretOffset();
  }

  /**
   * A hit is a whole word when the characters just before and after it are delimiters. Example:
   * "cat" at 3 in "a scatter" has 's' at 2, so it is rejected.
   */
  private boolean isWord(String pHaystack, int pOffset, int pLength)
  {
    int tLeftSide = pOffset - 1;
    int tRightSide = pOffset + pLength;

    if (isDelimiter(pHaystack, tLeftSide) && isDelimiter(pHaystack, tRightSide))
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  private boolean isDelimiter(String pHaystack, int pOffset)
  {
    // Positions outside the text count as delimiters, so hits at the very start or end can still
    // be whole words; inside, any character that is not a letter or digit is one.
    if (pOffset < 0 || pOffset >= pHaystack.length())
    {
      return true;
    }
    return !Character.isLetterOrDigit(pHaystack.charAt(pOffset));
  }

  private void processClose()
  {
    ((FSwtApp)FApp.App).getDisplay().syncExec(new Runnable()
    {
      public void run()
      {
        setVisible(false);
      }
    });
  }

  private void setTextComponent(StyledText pTextComponent)
  {
    // Only a different editor is stored; switching makes its caret visible and clears the wrap
    // flag.
    if (mTextComponent != pTextComponent)
    {
      mTextComponent = pTextComponent;
      mTextComponent.getCaret().setVisible(true);
      
      resetSearchVariables();
    }
  }

  /**
   * Clears the wrap flag so the next search may wrap once.
   */
  private void resetSearchVariables()
  {
    try
    {
      mMearchWrap = false;
    }
    catch (Exception e){}
  }
  
  public StyledText getFindData()
  {
    return mFindData;
  }

  public void setFindData(StyledText pFindData)
  {
    mFindData = pFindData;
  }
}
