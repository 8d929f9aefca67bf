/*
 * The five event codes that XMLStreamReader.next and getEventType can return.
 */
package net.quanotix.fadosh.javax.xml.stream;

/**
 * Event types, with StAX's numbers.
 */
public interface XMLStreamConstants {
	int START_ELEMENT = 1;
	int END_ELEMENT = 2;
	int CHARACTERS = 4;
	int START_DOCUMENT = 7;
	int END_DOCUMENT = 8;
}
