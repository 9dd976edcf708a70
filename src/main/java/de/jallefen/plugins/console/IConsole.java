/*
 * Declares console operations that callers can use without a concrete console class: text output,
 * clearing, scrolling, blocking, filtering, highlighting, fonts and colors.
 */
package de.jallefen.plugins.console;

import org.eclipse.swt.graphics.Font;

/**
 * 
 * This interface defnines a subset of the console methodes.
 */
public interface IConsole {

    /**
     * Distinct single-bit values, 1 and 2, for the int that setFilterType takes and getFilterType
     * returns.
     */
    public static final int FILTER_SIMPLE = 0x00000001;
    public static final int FILTER_REGEXP = 0x00000002;

    public void addHorizontalScroll();

    public void clear();

    public void removeSideBar(int pCount);

    public void setBlock(boolean pDirection);

    public void setPfalBlock(boolean pDirection);

    public void addText(String pString, boolean pError);

    void setOutFilter(String pFilter);

    String[] getOutFilter();

    void setFilter(String pFilterString);

    void setHighLight(String pActionString);

    String[] getFilter();

    String[] getHighLightString();

    void setFilterType(int pFilterType);

    int getFilterType();

    void setHighlightString(String pHighlightString);

    void addNormalText(String pString, boolean pB);

    void updateScroll();

    void setFont(Font pFont);

    void updateColors();

}
