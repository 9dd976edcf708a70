/*
 * Holds one text edit as a start offset, a length and the text that was replaced, set at
 * construction and read back through getters.
 */
package de.jallefen.plugins.editor;

class TextChange
{
  private int mStart;

  private int mLength;

  String mReplacedText;

  public TextChange(int pStart, int pLength, String pReplacedText)
  {
    mStart = pStart;
    mLength = pLength;
    mReplacedText = pReplacedText;
  }

  public int getStart()
  {
    return mStart;
  }

  public int getLength()
  {
    return mLength;
  }

  public String getReplacedText()
  {
    return mReplacedText;
  }
}
