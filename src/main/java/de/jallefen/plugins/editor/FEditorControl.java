package de.jallefen.plugins.editor;

import de.jallefen.app.FApp;
import de.jallefen.app.swt.FSwtApp;
import de.jallefen.com.FFilter;
import de.jallefen.com.FParserSeparator;
import de.jallefen.object.pfal.FCmdObject;
import de.jallefen.object.tree.FNode;
import de.jallefen.plugins.FCommandHandlerModule;
import de.jallefen.plugins.FPlugin;
import de.jallefen.plugins.FSingleViewControl;
import de.jallefen.view.FViewManager;
import de.jallefen.view.widgets.FView;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;

import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.Rectangle;

/** This is the "Control-Unit" of each Editor plugin.
 * 
 */
public class FEditorControl extends FSingleViewControl
{

    private String mSeparator;

    private FParserSeparator mDownSeparator;

    private FParserSeparator mUpSeparator;

    private FFilter mLinkFilter;

    private String mIncommingData;

    private String mOutgoingData;

    private FCommandHandlerModule mConfigModule;

    private FCmdObject mResponse;

    private Hashtable<Integer, String> mShowList;
    
    private HashMap<CTabItem, File> mFileList;
    
    private FEditorPlugin mPlugin;

    public FEditorControl(FPlugin pPlugin, FNode pNode)
    {
        super(pPlugin, pNode);
        // Runs before mPlugin, mShowList and mFileList are set, so initialize must not use them.
        initialize();
        
        // Set dependency to plugin
        mPlugin = (FEditorPlugin)pPlugin;
        mShowList = new Hashtable<Integer, String>();
        // generate new hashmap that connects Tabitems with files
        mFileList = new HashMap<CTabItem, File>();
        // store view
        setView(new FEditorView(this, pNode));
        FView tView = getView();
        // The caption gets the plugin's current counter before it is raised; with a counter of 2
        // this view is numbered 2 and the next one 3.
        tView.setCaption(tView.getCaption() + " " + mPlugin.getViewCounter());
        Rectangle tBounds = getView().getBounds();
        // set view counter one higher
        mPlugin.setViewCounter(mPlugin.getViewCounter()+1);

        // Without a bound node the view manager chooses the position; otherwise the view goes to
        // the bounds read above.
        if (pNode == null) // If no BoundNode there...
        {
            // Add to ViewManager without a position
            FViewManager.getManager().addView(tView);
        } else
        {
            FViewManager.getManager()
                    .addView(getView(), tBounds.x, tBounds.y);
        }
    }

    /**
     * Creates the link filter, the config module and the separators for
     * incoming and outgoing data and connects them to the links.
     */
    private void initialize()
    {
        mLinkFilter = new FFilter();

        mConfigModule = new FCommandHandlerModule();

        // Both parsers get this separator when built here; setSeparator later changes only the
        // field, not their splitting.
        mSeparator = "\r\n";

        // Data is handed on with asyncExec so it is handled on the SWT UI thread; the caller does
        // not wait for it.
        mDownSeparator = new FParserSeparator(mSeparator)
        {
            @Override
            public void useString(final String pString)
            {
                ((FSwtApp)FApp.App).getDisplay().asyncExec(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The config module sees the string before it is stored as the latest
                        // incoming data.
                        getConfigModule().parseAsciiData(pString);
                        setIncommingData(pString);
                    }
                });
            }
        };

        mUpSeparator = new FParserSeparator(mSeparator)
        {
            @Override
            public void useString(final String pString)
            {
                ((FSwtApp)FApp.App).getDisplay().asyncExec(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Exceptions are printed and dropped so they do not escape into the UI
                        // thread's event loop.
                        try
                        {

                            setOutgoingData(pString);
                        } catch (Exception tEx)
                        {
                            tEx.printStackTrace();
                        }
                    }
                });
            }
        };

        // The parsers are attached as consumers before the links are registered with this control.
        getLinkFilter().getDownLink().addConsumer(mDownSeparator);

        getLinkFilter().getUpLink().addConsumer(mUpSeparator);

        addDownlink(getLinkFilter().getDownLink());
        addUplink(getLinkFilter().getUpLink());
    }

    /**
     * @return Returns the mSeparator.
     */
    public synchronized String getSeparator()
    {
        return mSeparator;
    }

    /**
     * @param pSeparator
     *            The mSeparator to set.
     */
    public synchronized void setSeparator(String pSeparator)
    {
        mSeparator = pSeparator;
    }

    /**
     * @return Returns the mDownSeparator.
     */
    public synchronized FParserSeparator getDownSeparator()
    {
        return mDownSeparator;
    }

    /**
     * @param pDownSeparator
     *            The mDownSeparator to set.
     */
    public synchronized void setDownSeparator(
            FParserSeparator pDownSeparator)
    {
        // This does not attach the new parser to the down link; the one attached in initialize
        // stays.
        mDownSeparator = pDownSeparator;
    }

    /**
     * @return Returns the mUpSeparator.
     */
    public synchronized FParserSeparator getUpSeparator()
    {
        return mUpSeparator;
    }

    /**
     * @param pUpSeparator
     *            The mUpSeparator to set.
     */
    public synchronized void setUpSeparator(FParserSeparator pUpSeparator)
    {
        // Like setDownSeparator, this leaves the parser attached to the up link unchanged.
        mUpSeparator = pUpSeparator;
    }

    /**
     * @return Returns the mLinkFilter.
     */
    public synchronized FFilter getLinkFilter()
    {
        return mLinkFilter;
    }

    /**
     * @param pLinkFilter
     *            The mLinkFilter to set.
     */
    public synchronized void setLinkFilter(FFilter pLinkFilter)
    {
        // The links registered in initialize remain those of the previous filter.
        mLinkFilter = pLinkFilter;
    }

    /**
     * @return Returns the mIncommingData.
     */
    public synchronized String getIncommingData()
    {
        return mIncommingData;
    }

    /**
     * @param pIncommingData
     *            The mIncommingData to set.
     */
    public synchronized void setIncommingData(String pIncommingData)
    {
        mIncommingData = pIncommingData;
    }

    /**
     * @return Returns the mOutgoingData.
     */
    public synchronized String getOutgoingData()
    {
        return mOutgoingData;
    }

    /**
     * @param pOutgoingData
     *            The mOutgoingData to set.
     */
    public synchronized void setOutgoingData(String pOutgoingData)
    {
        mOutgoingData = pOutgoingData;
    }

    /**
     * @return Returns the mConfigModule.
     */
    public synchronized FCommandHandlerModule getConfigModule()
    {
        return mConfigModule;
    }

    /**
     * @param pConfigModule
     *            The mConfigModule to set.
     */
    public synchronized void setConfigModule(
            FCommandHandlerModule pConfigModule)
    {
        // The down parser looks the module up on each run, so later data goes to the new one.
        mConfigModule = pConfigModule;
    }

    /**
     * @return Returns the mResponse.
     */
    public synchronized FCmdObject getResponse()
    {
        return mResponse;
    }

    /**
     * @param pResponse
     *            The mResponse to set.
     */
    public synchronized void setResponse(FCmdObject pResponse)
    {
        mResponse = pResponse;
    }

    /**
     * @return Returns the mShowList.
     */
    public synchronized Hashtable<Integer, String> getShowList()
    {
        // Returns the map itself, not a copy, so callers change this control's state directly.
        return mShowList;
    }

    /**
     * @param pShowList
     *            The mShowList to set.
     */
    public synchronized void setShowList(
            Hashtable<Integer, String> pShowList)
    {
        mShowList = pShowList;
    }

    /**
     * @return the mFileList
     */
    public synchronized HashMap<CTabItem, File> getFileList()
    {
        return mFileList;
    }

    /**
     * @param pFileList the mFileList to set
     */
    public synchronized void setFileList(HashMap<CTabItem, File> pFileList)
    {
        mFileList = pFileList;
    }


}
