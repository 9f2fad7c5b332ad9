/*
 * Checked exception of DiagnosticWriter: an output that could not be written.
 */
package it.zallavo.entrate.crs.writer;

public class WriterException extends Exception {

	private static final long serialVersionUID = 1L;

	public WriterException(String message, Throwable cause) {
		super(message, cause);
	}

}
