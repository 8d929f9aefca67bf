/*
 * Declares a sink that takes XMLEvent objects one at a time through add, which may throw
 * XMLStreamException.
 */
package net.quanotix.fadosh.javax.xml.stream.util;

import net.quanotix.fadosh.javax.xml.stream.XMLStreamException;
import net.quanotix.fadosh.javax.xml.stream.events.XMLEvent;

public abstract interface XMLEventConsumer
{
  public abstract void add(XMLEvent event)
    throws XMLStreamException;
}
