/*
 * An event-object view that exposes only the event type from XMLStreamConstants.
 */
package net.quanotix.fadosh.javax.xml.stream.events;

import net.quanotix.fadosh.javax.xml.stream.XMLStreamConstants;

/**
 * One parsing event.
 */
public interface XMLEvent extends XMLStreamConstants {
	int getEventType();
}
