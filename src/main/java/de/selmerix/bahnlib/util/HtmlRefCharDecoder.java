package de.selmerix.bahnlib.util;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Turns HTML character references, named and numeric, into their characters.
 */
public class HtmlRefCharDecoder {

	public static String replaceHtmlEntities(String pText) {
		return StringEscapeUtils.unescapeHtml4(pText);
	}
}
