/*
 * Presents an XmlPullParser as a StAX-like cursor. next advances the parser and records its event,
 * mapped to XMLStreamConstants. The getters read straight from the parser's current position, so
 * they mean something only for the event they belong to.
 */
package net.quanotix.fadosh.javax.xml.stream;

import java.io.IOException;

import javax.xml.namespace.QName;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * StAX-style cursor over an XmlPullParser.
 */
public class XMLStreamReader implements XMLStreamConstants {
	private final XmlPullParser parser;
	/**
	 * Starts at START_DOCUMENT, so hasNext is true before the first call to next.
	 */
	private int eventType = START_DOCUMENT;

	XMLStreamReader(XmlPullParser parser) {
		this.parser = parser;
	}

	public boolean hasNext() {
		return eventType != END_DOCUMENT;
	}

	public int next() throws XMLStreamException {
		try {
			switch (parser.next()) {
			case XmlPullParser.START_TAG: eventType = START_ELEMENT; break;
			case XmlPullParser.END_TAG: eventType = END_ELEMENT; break;
			case XmlPullParser.TEXT: eventType = CHARACTERS; break;
			// XmlPullParser.next yields only START_TAG, END_TAG, TEXT and END_DOCUMENT, so the
			// default catches the end of the document; after it, hasNext is false.
			default: eventType = END_DOCUMENT;
			}
			return eventType;
		} catch (XmlPullParserException e) {
			throw new XMLStreamException(e);
		} catch (IOException e) {
			throw new XMLStreamException(e);
		}
	}

	public int getEventType() {
		return eventType;
	}

	public QName getName() {
		// Meaningful only at START_ELEMENT or END_ELEMENT.
		return new QName(parser.getNamespace(), parser.getName());
	}

	public int getAttributeCount() {
		return parser.getAttributeCount();
	}

	public String getAttributeLocalName(int index) {
		// With the namespace-aware parser, this is the attribute's local name.
		return parser.getAttributeName(index);
	}

	public String getAttributeValue(int index) {
		return parser.getAttributeValue(index);
	}

	public boolean hasText() {
		return eventType == CHARACTERS;
	}

	public String getText() {
		return parser.getText();
	}

	/** Frees nothing: the parser stays usable, as with StAX, which leaves the stream open. */
	public void close() {
	}
}
