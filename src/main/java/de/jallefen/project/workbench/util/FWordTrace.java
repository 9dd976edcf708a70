package de.jallefen.project.workbench.util;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Remembers the most recent words typed (at most a given number) and suggests those that start with a prefix,
 * most recent first.
 */
public class FWordTrace
{
	private final int mMaxSize;
	private final LinkedList<String> mWords = new LinkedList<String>();

	/**
	 * @param pMaxSize the most words remembered.
	 */
	public FWordTrace(int pMaxSize)
	{
		mMaxSize = pMaxSize;
	}

	/**
	 * Remembers a word as the most recent one.
	 *
	 * @param pWord the word.
	 */
	public synchronized void add(String pWord)
	{
		mWords.remove(pWord);
		mWords.addFirst(pWord);
		while (mWords.size() > mMaxSize) {
			mWords.removeLast();
		}
	}

	/**
	 * @param pPrefix the start of a word.
	 * @return the remembered words that start with the prefix (and are longer), most recent first.
	 */
	public synchronized List<String> suggest(String pPrefix)
	{
		final List<String> tResult = new ArrayList<String>();
		for (String tWord : mWords) {
			if (tWord.startsWith(pPrefix) && tWord.length() > pPrefix.length()) {
				tResult.add(tWord);
			}
		}
		return tResult;
	}
}
