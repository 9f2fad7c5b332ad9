/*
 * Describes one diagnostic: the file name, the row and column of the offending element, its parent
 * block and tag, an error code and the rejected value. Controllers set the fields one by one and
 * reuse a single instance, so a row or column never set stays 0 and unset strings stay null.
 * toString prints all seven fields.
 */
package it.zallavo.entrate.crs.bean;

public class Errore {

	private int numeroRiga;
	private int numeroColonna;
	private String bloccoPadre;
	private String tag;
	/**
	 * Kept as a zero-padded string, e.g. "004" or "008", exactly as the controllers set it.
	 */
	private String errorCode;
	private String valoreErrato;
	private String nomeFile;

	public int getNumeroRiga() {
		return numeroRiga;
	}

	public void setNumeroRiga(int numeroRiga) {
		this.numeroRiga = numeroRiga;
	}

	public int getNumeroColonna() {
		return numeroColonna;
	}

	public void setNumeroColonna(int numeroColonna) {
		this.numeroColonna = numeroColonna;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public void setBloccoPadre(String bloccoPadre) {
		this.bloccoPadre = bloccoPadre;
	}

	public String getBloccoPadre() {
		return bloccoPadre;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setValoreErrato(String valoreErrato) {
		this.valoreErrato = valoreErrato;
	}

	public String getValoreErrato() {
		return valoreErrato;
	}

	public void setNomeFile(String nomeFile) {
		this.nomeFile = nomeFile;
	}

	public String getNomeFile() {
		return nomeFile;
	}

	@Override
	public String toString() {
		return "Errore [numeroRiga=" + numeroRiga + ", numeroColonna=" + numeroColonna + ", bloccoPadre=" + bloccoPadre + ", tag=" + tag + ", errorCode=" + errorCode + ", valoreErrato=" + valoreErrato + ", nomeFile=" + nomeFile + "]";
	}

	

}
