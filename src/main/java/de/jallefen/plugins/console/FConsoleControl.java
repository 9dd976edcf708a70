/*
 * Connects a console view to the link filter's two data streams and keeps the latest incoming and
 * outgoing text for the view to read. The constructor first wires the filter and two separator
 * parsers, then creates and registers an FConsoleView with a numbered caption. Each parser passes
 * every chunk it produces to the display thread, which stores it through a synchronized setter and
 * asks the view to refresh. setDataFlowMode switches both parsers between CRLF-delimited chunks
 * and an empty separator.
 */
package de.jallefen.plugins.console;

import de.jallefen.app.FApp;
import de.jallefen.app.swt.FSwtApp;
import de.jallefen.com.FFilter;
import de.jallefen.com.FParserSeparator;
import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FPlugin;
import de.jallefen.plugins.FSingleViewControl;
import de.jallefen.view.FViewManager;
import de.jallefen.view.widgets.FView;

import org.eclipse.swt.graphics.Rectangle;

public class FConsoleControl extends FSingleViewControl {
    /**
     * CONTINOUS selects an empty separator and DELIMITER_SEPARATED selects CRLF; see
     * setDataFlowMode.
     */
    public enum DataFlowMode {
        CONTINOUS,
        DELIMITER_SEPARATED,
    }
    private FConsolePlugin mPlugin;

    private String mSeparator;
    private FParserSeparator mDownSeparator;
    private FParserSeparator mUpSeparator;
    private String mIncommingData;
    private String mOutgoingData;
    private DataFlowMode mDataFlowMode;

    private FFilter mLinkFilter;
    
    public FConsoleControl(FPlugin pPlugin, FNode pNode) {
        super(pPlugin, pNode);
        // initialize creates the filter and separators before the view is built; it does not use
        // mPlugin, which is assigned only afterwards.
        initialize();
        mPlugin = (FConsolePlugin)pPlugin;
        setView(new FConsoleView(this, pNode)); 
        FView tView = getView();
        ((FConsoleView)tView).configureConsole();
        // Example: caption "Console" with counter 2 becomes "Console 2", and the counter is then
        // raised to 3 for the next view.
        tView.setCaption( tView.getCaption() + " " + mPlugin.getViewCounter() );
        Rectangle tBounds = getView().getBounds();
        mPlugin.setViewCounter(mPlugin.getViewCounter()+1); 
        // Without a node the manager picks the placement; with one, the view is added at the x and
        // y of the bounds read above.
        if (pNode == null) {
            FViewManager.getManager().addView(tView);
        }
        else FViewManager.getManager().addView(getView(), tBounds.x, tBounds.y);
    }
    
    private void initialize() {
        mLinkFilter = new FFilter();
        mSeparator = "\r\n";
        mDataFlowMode = DataFlowMode.DELIMITER_SEPARATED;
        
        // useString may run off the display thread, so the work is posted with asyncExec;
        // exceptions are printed so a failing view update does not escape the runnable.
        mDownSeparator = new FParserSeparator(mSeparator) {
            @Override
            public void useString(final String pString) {
                ((FSwtApp)FApp.App).getDisplay().asyncExec(new Runnable() {
                    @Override
                    public void run() {
                        try { 
                            FConsoleControl.this.setIncommingData(pString);
                            ((FConsoleView)FConsoleControl.this.getView()).setFilter();
                        }
                        catch(Exception tEx) {
                            tEx.printStackTrace();
                        }
                    }
                });
            }
        };
        mUpSeparator = new FParserSeparator(mSeparator) {
            @Override
            public void useString(final String pString) {
                ((FSwtApp)FApp.App).getDisplay().asyncExec(new Runnable() {
                    @Override
                    public void run() {
                        try { 
                            FConsoleControl.this.setOutgoingData(pString);
                            ((FConsoleView)FConsoleControl.this.getView()).updateOutgoin();
                        }
                        catch(Exception tEx) {
                            tEx.printStackTrace();
                        }
                    }
                });
            }
        };
        // Each separator consumes one direction: the down link feeds incoming data and the up link
        // feeds outgoing data.
        getLinkFilter().getDownLink().addConsumer(mDownSeparator);
        getLinkFilter().getUpLink().addConsumer(mUpSeparator);
        addDownlink(getLinkFilter().getDownLink());
        addUplink(getLinkFilter().getUpLink());
    }

    public synchronized String getSeparator() {
        return mSeparator;
    }

    /**
     * Stores only the string; the two parsers keep their own separator until setDataFlowMode
     * passes the new one to them.
     */
    public synchronized void setSeparator(String pSeparator) {
        mSeparator = pSeparator;
    }

    public synchronized FParserSeparator getDownSeparator() {
        return mDownSeparator;
    }

    public synchronized void setDownSeparator(FParserSeparator pDownSeparator) {
        mDownSeparator = pDownSeparator;
    }

    public synchronized FParserSeparator getUpSeparator() {
        return mUpSeparator;
    }

    public synchronized void setUpSeparator(FParserSeparator pUpSeparator) {
        mUpSeparator = pUpSeparator;
    }

    public synchronized FFilter getLinkFilter() {
        return mLinkFilter;
    }

    public synchronized void setLinkFilter(FFilter pLinkFilter) {
        mLinkFilter = pLinkFilter;
    }

    public synchronized String getIncommingData() {
        return mIncommingData;
    }

    public synchronized void setIncommingData(String pIncommingData) {
        mIncommingData = pIncommingData;
    }

    public synchronized String getOutgoingData() {
        return mOutgoingData;
    }

    public synchronized void setOutgoingData(String pOutgoingData) {
        mOutgoingData = pOutgoingData;
    }

    public synchronized DataFlowMode getDataFlowMode() {
        return mDataFlowMode;
    }

    public synchronized void setDataFlowMode(DataFlowMode pDataFlowMode) {
        mDataFlowMode = pDataFlowMode;
        // Example: CONTINOUS gives "", any other mode gives "\r\n", and both parsers get the new
        // value so the two directions split alike.
        mSeparator = mDataFlowMode == DataFlowMode.CONTINOUS ? "" : "\r\n";
        mUpSeparator.setSeparator(mSeparator);
        mDownSeparator.setSeparator(mSeparator);
    }
    
}
