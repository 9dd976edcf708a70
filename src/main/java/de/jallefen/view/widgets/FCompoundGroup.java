/*
 * Builds a collapsible section: a clickable header label with an arrow image sits above a group
 * holding two panes, one shown when expanded and one when collapsed. A press on the header calls
 * setCollapsed with the opposite state. That call swaps which pane is visible and laid out,
 * updates the arrow, notifies the registered ICollapsedListener instances and packs the parent.
 * Callers fill getCompositeExpanded and getCompositeCollapsed with their own controls.
 */
package de.jallefen.view.widgets;

import de.jallefen.app.FApp;
import de.jallefen.project.workbench.util.FColors;
import de.jallefen.util.FImageRegistry;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Widget;

public class FCompoundGroup extends Composite
{
  /**
   * Current state; the header press handler reads it to choose the opposite state.
   */
  boolean mCollapsed;
  
  CLabel mLblText;
  FGroup mGroup;
  
  Composite mCmpExpanded;
  Composite mCmpCollapsed;
  
  /**
   * Guarded by its own monitor rather than the instance lock, so registering listeners does not
   * contend with the synchronized accessors.
   */
  private final List<ICollapsedListener> mListeners = new ArrayList<>();

  public FCompoundGroup(Composite pParent, int pStyle)
  {
    super(pParent, pStyle);
    // setCollapsed looks these arrow images up by the same keys, so they must be registered before
    // the first setCollapsed call below.
    FImageRegistry tRegistry = FImageRegistry.getInstance();
    tRegistry.addImage("hideOptions", FApp.App.getPath("data") + "images/arrow_down_black.gif");
    tRegistry.addImage("showOptions", FApp.App.getPath("data") + "images/arrow_right_black.gif");
    
    GridLayout tLayout = new GridLayout(1, false);
    tLayout.marginHeight = 0;
    tLayout.marginWidth = 0;
    tLayout.verticalSpacing = 0;
    tLayout.horizontalSpacing = 0;
    this.setLayout(tLayout);
    
    GridData tGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
    this.setLayoutData(tGridData);

    tGridData = new GridData(SWT.FILL, SWT.TOP, true, false);
    mLblText = new CLabel(this, SWT.NONE);
    mLblText.setLayoutData(tGridData);
    
    tLayout = new GridLayout(1, false);
    tLayout.marginHeight = 0;
    tLayout.marginWidth = 0;
    mLblText.setLayout(tLayout);

    tGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
    mGroup = new FGroup(this, SWT.NONE);
    mGroup.setBackground(FColors.modify(this.getBackground(), 12, 12, 12));
    // INHERIT_FORCE makes both panes inside the group show this shaded background too.
    mGroup.setBackgroundMode(SWT.INHERIT_FORCE);
    mGroup.setLayoutData(tGridData);
    
    tLayout = new GridLayout(1, false);
    tLayout.marginHeight = 0;
    tLayout.marginWidth = 0;
    mGroup.setLayout(tLayout);
    
    tLayout = new GridLayout(1, false);
    tLayout.marginHeight = 0;
    tLayout.marginWidth = 0;
    mCmpExpanded = new Composite(mGroup, SWT.NONE);
    mCmpExpanded.setLayout(tLayout);
    mCmpExpanded.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    
    tLayout = new GridLayout(1, false);
    tLayout.marginHeight = 0;
    tLayout.marginWidth = 0;
    mCmpCollapsed = new Composite(mGroup, SWT.NONE);
    mCmpCollapsed.setLayout(tLayout);
    mCmpCollapsed.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    
    // Sets the initial expanded state before the press listener exists; no collapse listener can
    // be registered yet, so nobody is notified.
    setCollapsed(false);
    
    Listener tListener = new Listener()
    {
      @Override
      public void handleEvent(Event e)
      {
        Widget tComp = e.widget;
        if (tComp == mLblText)
        {
          setCollapsed(!mCollapsed);
        }
      }
    };
    
    mLblText.addListener(SWT.MouseDown, tListener);
  }
  
  public final synchronized String getText()
  {
    return mLblText.getText();
  }
  
  public final synchronized void setText(String pText)
  {
    mLblText.setText(pText);
  }
  
  public final synchronized boolean isCollapsed()
  {
    return mCollapsed;
  }
  
  /**
   * Each control gets both a visibility change and a GridData.exclude change, because GridLayout
   * still reserves space for an invisible control unless it is excluded. Listeners are notified
   * even when the state did not change.
   */
  public final synchronized void setCollapsed(boolean pCollapsed)
  {
    mCollapsed = pCollapsed;
    
    mLblText.setImage(FImageRegistry.getInstance().getImage(pCollapsed ? "showOptions" : "hideOptions"));
    
    if (mCollapsed)
    {
      // Collapsing with an empty collapsed pane takes the else branch and hides and excludes the
      // whole group, shrinking the section to its header.
      if (mCmpCollapsed.getChildren().length > 0)
      {
        mCmpCollapsed.setVisible(true);
        mCmpExpanded.setVisible(false);
        
        ((GridData)mCmpCollapsed.getLayoutData()).exclude = false;
        ((GridData)mCmpExpanded.getLayoutData()).exclude = true;
        ((GridData)mGroup.getLayoutData()).exclude = false;
        
        mGroup.setVisible(true);
      }
      else
      {
        mCmpCollapsed.setVisible(false);
        mCmpExpanded.setVisible(false);
        
        ((GridData)mCmpCollapsed.getLayoutData()).exclude = true;
        ((GridData)mCmpExpanded.getLayoutData()).exclude = true;
        ((GridData)mGroup.getLayoutData()).exclude = true;
        
        mGroup.setVisible(false);
      }
    }
    else
    {
      mCmpCollapsed.setVisible(false);
      mCmpExpanded.setVisible(true);
      
      ((GridData)mCmpCollapsed.getLayoutData()).exclude = true;
      ((GridData)mCmpExpanded.getLayoutData()).exclude = false;
      ((GridData)mGroup.getLayoutData()).exclude = false;
      
      mGroup.setVisible(true);
    }
    
    if (mCollapsed)
      this.notifyCollapsed();
    else
      this.notifyExpanded();
    
    // Packing the parent lets it resize to the section's new height.
    this.getParent().pack();
  }
  
  public final synchronized Composite getCompositeExpanded()
  {
    return mCmpExpanded;
  }
  
  public final synchronized Composite getCompositeCollapsed()
  {
    return mCmpCollapsed;
  }
  
  public void addListener(ICollapsedListener pListener)
  {
    synchronized (mListeners)
    {
      mListeners.add(pListener);
    }
  }
  
  public void removeListener(ICollapsedListener pListener)
  {
    synchronized (mListeners)
    {
      mListeners.remove(pListener);
    }
  }
  
  protected void notifyCollapsed()
  {
    synchronized (mListeners)
    {
      // Callbacks run while the list lock is held; a callback must not add or remove listeners,
      // since the list is being iterated.
      for (ICollapsedListener tListener : mListeners)
      {
        tListener.collapsed(this);
      }
    }
  }
  
  protected void notifyExpanded()
  {
    synchronized (mListeners)
    {
      for (ICollapsedListener tListener : mListeners)
      {
        tListener.expanded(this);
      }
    }
  }
}
