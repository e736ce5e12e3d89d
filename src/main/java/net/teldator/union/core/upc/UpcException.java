/*
 * Checked exception for UPC errors; each constructor passes its message and cause to Exception.
 */
package net.teldator.union.core.upc;

public class UpcException extends Exception	{

	public UpcException() {
		super();
	}

	public UpcException(String message) {
		super(message);
	}

	public UpcException(String message, Throwable cause) {
		super(message, cause);
	}


}
