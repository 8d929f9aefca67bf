/*
 * Builds XMLStreamReader cursors, each over a fresh namespace-aware XmlPullParser. Parser setup
 * errors are wrapped in XMLStreamException, so callers handle one checked type. Each newInstance
 * call makes a separate factory with no shared state.
 */
package net.quanotix.fadosh.javax.xml.stream;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Makes stream readers over a namespace-aware XmlPullParser. The pull parser never loads external
 * entities, whatever IS_SUPPORTING_EXTERNAL_ENTITIES says.
 */
public class XMLInputFactory {
	public static final String IS_SUPPORTING_EXTERNAL_ENTITIES = "javax.xml.stream.isSupportingExternalEntities";

	public static XMLInputFactory newInstance() {
		return new XMLInputFactory();
	}

	/** Nothing to set: see above. */
	public void setProperty(String name, Object value) {
	}

	public XMLStreamReader createXMLStreamReader(InputStream stream) throws XMLStreamException {
		try {
			XmlPullParserFactory f = XmlPullParserFactory.newInstance();
			// Namespace awareness makes the reader's getName return the namespace URI and the
			// local name.
			f.setNamespaceAware(true);
			XmlPullParser parser = f.newPullParser();
			// A null encoding leaves the parser to detect the encoding from the stream's XML
			// declaration or byte order mark.
			parser.setInput(stream, null);
			return new XMLStreamReader(parser);
		} catch (XmlPullParserException e) {
			throw new XMLStreamException(e);
		}
	}
}
