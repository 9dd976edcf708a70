/*
 * Builds an appearance settings pane with a two-column grid of captions and values: a combo
 * listing each display monitor, labels for the platform default charset and the stored encoding,
 * and a combo of all available charsets with the stored one preselected. A single selection
 * listener routes changes by source widget to updateContentMonitor or updateContentEncoding. Both
 * write to the "appearance" settings node and save the settings; the encoding path also applies
 * the stored value to the file.encoding system property.
 */
package de.jallefen.plugins.framework;

import de.jallefen.app.FApp;
import de.jallefen.app.swt.FSwtApp;
import de.jallefen.project.workbench.app.settings.FAbstractSettingsPane;

import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.SortedMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Monitor;

public class FAppearanceSettingsPane extends FAbstractSettingsPane
{
    private Combo mCombo;
    private Combo mComboEncoding;

    public FAppearanceSettingsPane(Composite pParent) 
    {
        super(pParent);
        
        createContent();
    }

    private void createContent() 
    {    
        setLayout(new GridLayout(1, false));
        setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        
        // Two columns so each caption sits beside its value or combo.
        GridLayout tGridLayout = new GridLayout(2, false);
        tGridLayout.marginBottom = 0;
        tGridLayout.marginRight = 1;
        tGridLayout.marginLeft = 1;
        tGridLayout.marginWidth = 0; 
        tGridLayout.verticalSpacing = 3;
        tGridLayout.horizontalSpacing = 20;

        GridData tGridData = new GridData(SWT.LEFT, SWT.TOP, true, true);
        tGridData.horizontalIndent = 0;
        tGridData.verticalIndent = 0;
        tGridData.verticalIndent = 0;

        Composite tWrapper = new Composite(this, SWT.NONE);
        tWrapper.setLayout(tGridLayout);
        tWrapper.setLayoutData(tGridData);
        
        Label tLabel = new Label(tWrapper, SWT.FLAT);
        tLabel.setText("Use Monitor");
        
        mCombo = new Combo(tWrapper, SWT.FLAT | SWT.READ_ONLY);
        for (Monitor tMonitor : FSwtApp.SwtApp.getDisplay().getMonitors())
        {
            // getItemCount before the add equals the monitor's position in the display's list, so
            // each entry starts with that number followed by the resolution, and the combo index
            // is the monitor number that gets stored.
            mCombo.add(mCombo.getItemCount() + "  (" + tMonitor.getBounds().width + "x" + tMonitor.getBounds().height + ")");
        }
        mCombo.setLayoutData(tGridData);
        mCombo.select(0);

        tLabel = new Label(tWrapper, SWT.FLAT);
        tLabel.setText("System Encoding");
        
        tLabel = new Label(tWrapper, SWT.FLAT);
        tLabel.setText(Charset.defaultCharset().name());

        
        tLabel = new Label(tWrapper, SWT.FLAT);
        tLabel.setText("Current Encoding");
        
        // The stored encoding name is shown as is and is used again below to preselect the
        // matching charset.
        String tCurrEncoding = (String) FApp.AppDb.getSettings().node("appearance", "encoding").getProperty("encoding");
        
        tLabel = new Label(tWrapper, SWT.FLAT);
        tLabel.setText(tCurrEncoding);

        
        tLabel = new Label(tWrapper, SWT.FLAT);
        tLabel.setText("Set New Encoding");

        
        mComboEncoding = new Combo(tWrapper, SWT.FLAT | SWT.READ_ONLY);
        Charset.defaultCharset();
        SortedMap<String, Charset> tCharsetMap = Charset.availableCharsets(); 
        Iterator<String> iterator = tCharsetMap.keySet().iterator();
        int i = 0;
        // availableCharsets is sorted by name, so i is both the insertion position and the combo
        // index that select uses.
        while (iterator.hasNext())
        {
            String key = (String) iterator.next();
            Charset tCharset = (Charset)tCharsetMap.get(key);
            mComboEncoding.add(tCharset.name(), i);
            // forName resolves the stored name, so an alias still selects the entry of its
            // canonical charset.
            if (tCharset.equals(Charset.forName(tCurrEncoding)))
            {
                mComboEncoding.select(i);
                System.out.println("Default Encoding : " + tCharset.name()+ " : pos : " + mComboEncoding.getItemCount());
            }

                i++;
        }

        
        Listener tListener = new Listener() 
        {        
            public void handleEvent(Event pEvent)      
            {         
                // One listener serves both combos; the source widget decides which setting is
                // written.
                switch (pEvent.type) 
                { 
                case SWT.Selection:
                {                   
                    if(pEvent.widget.equals(getCombo()))
                    {
                        updateContentMonitor();
                    }
                    else if(pEvent.widget.equals(getComboEncoding()))
                    {
                        updateContentEncoding();                        
                    }
                    break;         
                }    
                default: 
                    break;         
                }      
            }   
        };         
        
        getCombo().addListener (SWT.Selection, tListener);
        getComboEncoding().addListener (SWT.Selection, tListener);

        // Sizes the pane to its content once every row has been added.
        pack();
    }

    protected void updateContentMonitor() 
    {
        //Save the configuration setting
        FApp.AppDb.getSettings().node("appearance", "monitor").putProperty("number", getCombo().getSelectionIndex());
        
        FApp.AppDb.save(4);
        
        System.out.println("App Config saved: Monitor");
    }

    protected void updateContentEncoding() 
    {
        //Save the configuration setting
        FApp.AppDb.getSettings().node("appearance", "encoding").putProperty("encoding", mComboEncoding.getItem(mComboEncoding.getSelectionIndex()));
        
        FApp.AppDb.save(4);
        
        System.out.println("App Config saved: Encoding");

        // Reads back the value just stored and applies it to the file.encoding system property
        // after the save.
        System.setProperty("file.encoding", (String) FApp.AppDb.getSettings().node("appearance", "encoding").getProperty("encoding"));
    }

    /**
     * Accessors the listener uses to compare against the event's source widget.
     */
    public final synchronized Combo getCombo() 
    {
        return mCombo;
    }

    public final synchronized Combo getComboEncoding() 
    {
        return mComboEncoding;
    }
}
