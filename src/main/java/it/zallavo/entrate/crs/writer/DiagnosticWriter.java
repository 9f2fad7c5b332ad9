/*
 * Writes the diagnostics of one file on the output stream it is created with, one line each:
 * discard and structural records carrying every field of the Errore, then the outcome of the file
 * with the dataset's figures and a closing line. A writer opened with open2 is the second output,
 * which holds the statistics of a file that passed. The stream belongs to the caller: close
 * flushes it and leaves it open.
 */
package it.zallavo.entrate.crs.writer;

import it.zallavo.entrate.crs.bean.Dataset;
import it.zallavo.entrate.crs.bean.Errore;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

public class DiagnosticWriter {

	/**
	 * Destinazione dei record.
	 */
	private final OutputStream destinazione;

	/**
	 * Writer aperto da open o open2, null se chiuso.
	 */
	private Writer out;

	public DiagnosticWriter(final OutputStream destinazione) {
		this.destinazione = destinazione;
	}

	/**
	 * Apre l'output dei record di scarto e dell'esito.
	 */
	public void open() {
		out = new BufferedWriter(new OutputStreamWriter(destinazione, StandardCharsets.UTF_8));
	}

	/**
	 * Apre l'output delle statistiche, con la riga di intestazione.
	 */
	public void open2() throws WriterException {
		open();
		scrivi("STATISTICHE;anno;tinReportingFI;oicridReportingFI;accountHolder;controllingPerson");
	}

	/**
	 * Scrive un record di scarto; il dataset puo' essere null.
	 */
	public void writeScartoRecord(final Errore errore, final Dataset dataset) throws WriterException {
		scrivi("SCARTO;" + campi(errore));
	}

	/**
	 * Scrive un errore strutturale (validazione con gli xsd).
	 */
	public void handleStructuralError(final Errore errore) throws WriterException {
		scrivi("STRUTTURALE;" + campi(errore));
	}

	public void success(final Dataset dataset) throws WriterException {
		scrivi("ESITO;OK;" + figure(dataset));
	}

	public void faile(final Dataset dataset) throws WriterException {
		scrivi("ESITO;SCARTATO;" + figure(dataset));
	}

	/**
	 * Scrive le statistiche del file sull'output aperto da open2.
	 */
	public void success2(final Dataset dataset) throws WriterException {
		scrivi(valore(dataset.getAnno()) + ";" + valore(dataset.getTinReportingFI()) + ";" + valore(dataset.getOicridReportingFI())
				+ ";" + dataset.getAccountHolderCount() + ";" + dataset.getControllingPersonCount());
	}

	/**
	 * Chiude l'output scrivendo la riga finale con il nome del file.
	 */
	public void close(final String nomeFile) throws WriterException {
		scrivi("FINE;file=" + valore(nomeFile));
		close();
	}

	public void close() throws WriterException {
		if (out != null) {
			try {
				out.flush();
			} catch (IOException e) {
				throw new WriterException("Errore in chiusura dell'output", e);
			}
			out = null;
		}
	}

	private void scrivi(final String riga) throws WriterException {
		try {
			out.write(riga);
			out.write(System.lineSeparator());
		} catch (IOException e) {
			throw new WriterException("Errore in scrittura dell'output", e);
		}
	}

	private static String campi(final Errore errore) {
		return "file=" + valore(errore.getNomeFile()) + ";riga=" + errore.getNumeroRiga() + ";colonna=" + errore.getNumeroColonna()
				+ ";bloccoPadre=" + valore(errore.getBloccoPadre()) + ";tag=" + valore(errore.getTag()) + ";codice="
				+ valore(errore.getErrorCode()) + ";valore=" + valore(errore.getValoreErrato());
	}

	private static String figure(final Dataset dataset) {
		return "anno=" + valore(dataset.getAnno()) + ";tinReportingFI=" + valore(dataset.getTinReportingFI()) + ";oicridReportingFI="
				+ valore(dataset.getOicridReportingFI()) + ";accountHolder=" + dataset.getAccountHolderCount()
				+ ";controllingPerson=" + dataset.getControllingPersonCount();
	}

	private static String valore(final String valore) {
		return valore == null ? "" : valore;
	}

}
