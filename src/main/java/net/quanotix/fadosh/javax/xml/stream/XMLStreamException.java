/*
 * A checked wrapper for parser and I/O failures from these stream classes.
 */
package net.quanotix.fadosh.javax.xml.stream;

public class XMLStreamException extends Exception {
	public XMLStreamException(Throwable cause) {
		super(cause);
	}
}
