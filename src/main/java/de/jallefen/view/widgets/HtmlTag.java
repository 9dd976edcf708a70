/*
 * Holds a tag's name, attribute map and start offset in public fields.
 */
package de.jallefen.view.widgets;

import java.util.Map;

class HtmlTag {
	
	public String name;
	public Map<String, String> attributes;
	public int start;
	
	public HtmlTag(String name, Map<String, String> attributes, int start) {
		this.name = name;
		this.attributes = attributes;
		this.start = start;
	}
}
