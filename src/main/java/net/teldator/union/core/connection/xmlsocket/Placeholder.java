/*
 * Declares an empty package-private class with no fields or methods.
 */
package net.teldator.union.core.connection.xmlsocket;

class Placeholder {
	
}
