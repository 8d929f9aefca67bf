/*
 * Declares how XMLEvent objects are built from an XMLStreamReader: return one event, or pass
 * events to an XMLEventConsumer. newInstance returns another allocator.
 */
package net.quanotix.fadosh.javax.xml.stream.util;

import net.quanotix.fadosh.javax.xml.stream.XMLStreamException;
import net.quanotix.fadosh.javax.xml.stream.XMLStreamReader;
import net.quanotix.fadosh.javax.xml.stream.events.XMLEvent;

public abstract interface XMLEventAllocator
{
  public abstract XMLEvent allocate(XMLStreamReader reader) throws XMLStreamException;

  public abstract void allocate(XMLStreamReader reader, XMLEventConsumer consumer) throws XMLStreamException;

  public abstract XMLEventAllocator newInstance();
}
