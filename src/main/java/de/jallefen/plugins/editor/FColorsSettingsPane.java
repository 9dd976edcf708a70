/*
 * Builds a settings page for the editor colors: five push buttons each show one FEditorColors
 * entry as their background, and a read-only StyledText previews sample lines in those colors.
 * Clicking a button opens a ColorDialog that starts at the current color. A confirmed choice
 * replaces the shared static color, is handed to FEditorColors.writeRgb, and recolors the preview
 * through updatePreview. updatePreview colors preview lines by fixed index through setLineColor,
 * which posts each style change to the display thread, so the preview text array and those indices
 * must stay in step.
 */
package de.jallefen.plugins.editor;

import de.jallefen.app.FApp;
import de.jallefen.app.swt.FSwtApp;
import de.jallefen.project.workbench.app.settings.FAbstractSettingsPane;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.custom.StyledTextContent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class FColorsSettingsPane extends FAbstractSettingsPane {

    /**
     * Each button shows one editor color as its background and opens a color dialog for it when
     * clicked.
     */
    private Button mComments;
    private Button mError;
    private Button mSuccess;
    private Button mPfal;
    private Button mOthers;
    
    /**
     * updatePreview colors these entries by their index, so adding or removing a line here
     * requires moving the indices there as well.
     */
    private String mPreviewText[] = new String[]{
            "/*",
            " * This is a multiple line comment.",
            " * It spans more than one line.",
            " */",
            "",
            "// PFAL command sample in next line.",
            "$PFAL,CNF.show",
            "",
            "// Following line shows an error while command transmission.",
            "$PFAL,CNF.show",
            "",
            "// Following line shows an sucessfully transmitted command.",
            "$PFAL,CNF.set,AL1",
            "",
            "// Following line shows an unknown command.",
            "A = A + 1"
    };
    
    /**
     * Constructor
     * @param pParent Parent Element
     */
    public FColorsSettingsPane (Composite pParent) {
        super(pParent);
        
        this.createContent();
    }
    
    private void createContent() {
        //Main
        this.setLayout( new GridLayout(1, false) );
        this.setLayoutData( new GridData(GridData.FILL, GridData.FILL, true, true) );
        
        // Explanation label at the top; its style is passed as a raw constant.
        Label tInfoLabel = new Label(this, 8388608);
        tInfoLabel.setText( "Configure the default colors and fonts of internal editors." );
        GridData tData = new GridData( GridData.FILL, GridData.CENTER, true, false );
        tInfoLabel.setLayoutData( tData );
        
        Composite tWrapper = new Composite(this, SWT.WRAP);
        tData = new GridData( GridData.FILL, GridData.CENTER, true, false );
        tData.verticalIndent = 20;
        GridLayout tWrapperLayout = new GridLayout();
        tWrapperLayout.marginWidth = 0;
        tWrapperLayout.marginHeight = 0;
        tWrapperLayout.horizontalSpacing = 5;
        tWrapperLayout.marginLeft = 5;
        tWrapperLayout.marginRight = 5;
        tWrapperLayout.verticalSpacing = 0;
        tWrapperLayout.marginTop = 5;
        // Five columns put all five color buttons in one row.
        tWrapperLayout.numColumns = 5;
        tWrapper.setLayout( tWrapperLayout );
        tWrapper.setLayoutData( tData );
        
        mComments = new Button(tWrapper, SWT.PUSH);
        mComments.setText("Comments");
        mComments.setToolTipText("Comments");
        tData = new GridData( GridData.FILL, GridData.CENTER, true, false );
        mComments.setLayoutData( tData );
        // Starting from the current FEditorColors values makes the pane show the active colors,
        // and each dialog reads its start value from the button background.
        mComments.setBackground( FEditorColors.COMMENT );
        
        mSuccess = new Button(tWrapper, SWT.PUSH);
        mSuccess.setText("Success");
        mSuccess.setToolTipText("Successfully sent commands");
        tData = new GridData( GridData.FILL, GridData.CENTER, true, false );
        mSuccess.setLayoutData( tData );
        mSuccess.setBackground( FEditorColors.SUCCESS );
        
        mError = new Button(tWrapper, SWT.PUSH);
        mError.setText("Error");
        mError.setToolTipText("Not successfull commands");
        tData = new GridData( GridData.FILL, GridData.CENTER, true, true );
        mError.setLayoutData( tData );
        mError.setBackground( FEditorColors.ERROR );
        
        mPfal = new Button(tWrapper, SWT.PUSH);
        mPfal.setText("$PFAL");
        mPfal.setToolTipText("Not commented pfal commands");
        tData = new GridData( GridData.FILL, GridData.CENTER, true, true );
        mPfal.setLayoutData( tData );
        mPfal.setBackground( FEditorColors.PFAL );
        
        mOthers = new Button(tWrapper, SWT.PUSH);
        mOthers.setText("Others");
        mOthers.setToolTipText("Non-pfal commands");
        tData = new GridData( GridData.FILL, GridData.CENTER, true, true );
        mOthers.setLayoutData( tData );
        mOthers.setBackground( FEditorColors.OTHERS );
        
        Composite tPreviewWrapper = new Composite(this, SWT.NULL);
        tData = new GridData( GridData.FILL, GridData.FILL, true, false );
        GridLayout tPreviewLayout = new GridLayout();
        tPreviewLayout.marginWidth = 0;
        tPreviewLayout.marginHeight = 0;
        tPreviewLayout.marginLeft = 5;
        tPreviewLayout.marginRight = 5;
        tPreviewLayout.horizontalSpacing = 5;
        tPreviewLayout.verticalSpacing = 0;
        tPreviewLayout.marginBottom = 5;
        tPreviewLayout.numColumns = 1;
        tPreviewWrapper.setLayout( tPreviewLayout );
        tPreviewWrapper.setLayoutData( tData );
        
        Label tLabel = new Label(tPreviewWrapper, SWT.NULL);
        tLabel.setText("Preview");
        tData = new GridData(GridData.FILL, GridData.FILL, true, true);
        tLabel.setLayoutData( tData );
        
        final StyledText tPreview = new StyledText(tPreviewWrapper, SWT.MULTI | SWT.BORDER);
        tData = new GridData( GridData.FILL, GridData.FILL, true, true );
        
        tPreview.setText("");
        // Each entry is followed by "\r\n", so entry k becomes line k of the widget; the final
        // delimiter leaves an empty last line.
        for ( String tLine : mPreviewText ) {
            tPreview.append( tLine );
            tPreview.append("\r\n");
        }
        
        tPreview.setLayoutData( tData );
        tPreview.setEditable( false );
        
        // Applies the initial colors; the style ranges take effect later through asyncExec, after
        // the text above is in place.
        updatePreview(tPreview);
        
        Composite tButtonWrapper = new Composite(this, SWT.NULL);
        tData = new GridData( GridData.FILL, GridData.CENTER, true, false );
        GridLayout tButtonLayout = new GridLayout();
        tButtonLayout.marginWidth = 0;
        tButtonLayout.marginHeight = 0;
        tButtonLayout.marginLeft = 5;
        tButtonLayout.marginRight = 5;
        tButtonLayout.horizontalSpacing = 5;
        tButtonLayout.verticalSpacing = 0;
        tButtonLayout.marginBottom = 5;
        tButtonWrapper.setLayout( tButtonLayout );
        tButtonWrapper.setLayoutData( tData );
        
        // All five listeners follow one pattern and differ only in the FEditorColors field, the
        // button and the key given to writeRgb.
        this.mSuccess.addSelectionListener( new SelectionAdapter (){
            @Override
            public void widgetSelected( SelectionEvent event ) {
                ColorDialog dlg = new ColorDialog(getShell());
                dlg.setText("Success");
                // The dialog opens at the button's current color.
                dlg.setRGB( mSuccess.getBackground().getRGB() );
                RGB rgb = dlg.open();
                // open() returns null when the dialog is cancelled, leaving the color, the button
                // and the preview unchanged.
                if (rgb != null) {
                    // Replacing the static field makes every later reader of FEditorColors.SUCCESS
                    // get the new color; the same RGB goes to writeRgb under the key "success".
                    FEditorColors.SUCCESS = new Color( ((FSwtApp)FApp.App).getDisplay(), rgb);
                    mSuccess.setBackground( FEditorColors.SUCCESS );
                    mSuccess.setForeground( FEditorColors.SUCCESS );
                    FEditorColors.writeRgb( "success" , rgb );
                    
                    // Recolors the preview at once, so the change is visible without reopening the
                    // pane.
                    updatePreview(tPreview);
                }
            }
        });
        
        this.mComments.addSelectionListener( new SelectionAdapter (){
            @Override
            public void widgetSelected( SelectionEvent event ) {
                ColorDialog dlg = new ColorDialog(getShell());
                dlg.setText("Comment");
                dlg.setRGB( mComments.getBackground().getRGB() );
                RGB rgb = dlg.open();
                if (rgb != null) {
                    // Same pattern, for the comment color under the key "comment".
                    FEditorColors.COMMENT = new Color( ((FSwtApp)FApp.App).getDisplay(), rgb);
                    mComments.setBackground( FEditorColors.COMMENT );
                    FEditorColors.writeRgb( "comment" , rgb );
                    
                    updatePreview(tPreview);
                }
            }
        });
        
        this.mOthers.addSelectionListener( new SelectionAdapter (){
            @Override
            public void widgetSelected( SelectionEvent event ) {
                ColorDialog dlg = new ColorDialog(getShell());
                dlg.setText("Non-pfal commands");
                dlg.setRGB( mOthers.getBackground().getRGB() );
                RGB rgb = dlg.open();
                if (rgb != null) {
                    // Same pattern, for the non-PFAL color under the key "other".
                    FEditorColors.OTHERS = new Color( ((FSwtApp)FApp.App).getDisplay(), rgb);
                    mOthers.setBackground( FEditorColors.OTHERS );
                    FEditorColors.writeRgb( "other" , rgb );
                    
                    updatePreview(tPreview);
                }
            }
        });
        
        this.mPfal.addSelectionListener( new SelectionAdapter (){
            @Override
            public void widgetSelected( SelectionEvent event ) {
                ColorDialog dlg = new ColorDialog(getShell());
                dlg.setText("Not commented pfal commands");
                dlg.setRGB( mPfal.getBackground().getRGB() );
                RGB rgb = dlg.open();
                if (rgb != null) {
                    // Same pattern, for the uncommented PFAL color under the key "pfal".
                    FEditorColors.PFAL = new Color( ((FSwtApp)FApp.App).getDisplay(), rgb);
                    mPfal.setBackground( FEditorColors.PFAL );
                    FEditorColors.writeRgb( "pfal" , rgb );
                    
                    updatePreview(tPreview);
                }
            }
        });
        
        this.mError.addSelectionListener( new SelectionAdapter (){
            @Override
            public void widgetSelected( SelectionEvent event ) {
                ColorDialog dlg = new ColorDialog(getShell());
                dlg.setText("Not successfull commands");
                dlg.setRGB( mError.getBackground().getRGB() );
                RGB rgb = dlg.open();
                if (rgb != null) {
                    // Same pattern, for the error color under the key "error".
                    FEditorColors.ERROR = new Color( ((FSwtApp)FApp.App).getDisplay(), rgb);
                    mError.setBackground( FEditorColors.ERROR );
                    FEditorColors.writeRgb( "error" , rgb );
                    
                    updatePreview(tPreview);
                }
            }
        });
        
        // Sizes the pane to the preferred size of the content built above.
        pack();
    }
    
    /**
     * Set the color of a specified line in the given styledText
     * @param pPos the line number (index starts with 0)
     * @param pColor the color which should be set
     * @param pStyledText the styledText which will get the new line color
     */
    public void setLineColor (final int pPos, final Color pColor, final StyledText pStyledText) {
        ((FSwtApp)FApp.App).getDisplay().asyncExec(new Runnable() {
            public void run() {
                if (!pStyledText.isDisposed()) {
                    StyledTextContent tContent = pStyledText.getContent();
                    // pPos must be an existing line index; getLine throws for an index past the
                    // last line.
                    String tCommand = tContent.getLine(pPos);
                    StyleRange tRange = new StyleRange();
                    tRange.start = pStyledText.getOffsetAtLine(pPos);
                    tRange.length = tCommand.length();
                    tRange.foreground = pColor;
                    // Only the given range is restyled, so coloring one line leaves the other
                    // lines' colors as they are.
                    pStyledText.setStyleRange(tRange);                        
                }
            }
        });
    }
    
    protected void updatePreview(StyledText pStyledText) {

        setLineColor( 0, FEditorColors.COMMENT, pStyledText );
        setLineColor( 1, FEditorColors.COMMENT, pStyledText );
        setLineColor( 2, FEditorColors.COMMENT, pStyledText );
        setLineColor( 3, FEditorColors.COMMENT, pStyledText );
        
        setLineColor( 5, FEditorColors.COMMENT, pStyledText );
        setLineColor( 6, FEditorColors.PFAL, pStyledText );
        
        setLineColor( 8, FEditorColors.COMMENT, pStyledText );
        setLineColor( 9, FEditorColors.ERROR, pStyledText );
        
        setLineColor( 11, FEditorColors.COMMENT, pStyledText );
        setLineColor( 12, FEditorColors.SUCCESS, pStyledText );
        
        setLineColor( 14, FEditorColors.COMMENT, pStyledText );
        setLineColor( 15, FEditorColors.OTHERS, pStyledText );
        
    }
}
