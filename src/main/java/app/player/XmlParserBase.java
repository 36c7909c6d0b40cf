package app.player;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Helpers over the pull parser. parser must be set before any of them is called.
 */
public abstract class XmlParserBase extends FileBrowser
{
	/**
	 * True if a node is a start tag with a given expected name.
	 * 
	 * @param event
	 *        the event type
	 * @param tagName
	 *        the expected name of the tag
	 * @return true if a node is a start tag with a given expected name
	 */
	public boolean isStartTag(int event, String tagName)
	{
		return event == XmlPullParser.START_TAG && tagName.equalsIgnoreCase(parser.getName());
	}

	/**
	 * True if a node is an end tag with a given expected name.
	 * 
	 * @param event
	 *        the event type
	 * @param tagName
	 *        the expected name of the tag
	 * @return true if a node is an end tag with a given expected name
	 */
	public boolean isEndTag(int event, String tagName)
	{
		return event == XmlPullParser.END_TAG && tagName.equalsIgnoreCase(parser.getName());
	}

	/**
	 * The pull parser.
	 */
	public XmlPullParser parser;

	/**
	 * Reads the text within an element.
	 * 
	 * @return the text
	 */
	public String readText() throws IOException, XmlPullParserException
	{
		// Call this right after a start tag. It consumes input up to the matching end tag and
		// keeps only the last text directly inside, so "<a>x<b/>z</a>" gives "z". An empty element
		// gives null.
		String res = null;
		int depth = 0;
		while (true)
		{
			int next = parser.next();
			if (next == XmlPullParser.END_TAG)
			{
				if (depth == 0)
				{
					return res;
				}
				depth--;
			}
			else if (next == XmlPullParser.START_TAG)
			{
				depth++;
			}
			else if (next == XmlPullParser.TEXT)
			{
				if (depth == 0)
				{
					res = parser.getText();
				}
			}
			else if (next == XmlPullParser.END_DOCUMENT)
			{
				// Reaching the end inside the element means the document is cut short.
				throw new XmlPullParserException("premature end of file");
			}
		}
	}

	/**
	 * Returns the value of an attribute or null if no such attribute.
	 * 
	 * @param attributeName
	 *        the attribute name
	 * @return the value of an attribute or null if no such attribute
	 */
	public String getAttribute(String attributeName)
	{
		// Valid only while positioned on a start tag. The first name that matches, ignoring case,
		// wins.
		int n = parser.getAttributeCount();
		for (int i = 0; i < n; i++)
		{
			if (attributeName.equalsIgnoreCase(parser.getAttributeName(i)))
			{
				return parser.getAttributeValue(i);
			}
		}
		return null;
	}
}
