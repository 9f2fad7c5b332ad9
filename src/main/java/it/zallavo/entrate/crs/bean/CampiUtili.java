/*
 * Holds the data of one processed file: its content, the sistema value, two DiagnosticWriter
 * instances, an ISO Latin-1 encoding flag and two file-name fields. Every member is a plain getter
 * or setter with no checks, so unset fields read as null or false. nomeFile and fileName are
 * stored separately, and setting one never changes the other.
 */
package it.zallavo.entrate.crs.bean;

import it.zallavo.entrate.crs.writer.DiagnosticWriter;

public class CampiUtili {

	private String fileContent;
	private String sistema;
	private DiagnosticWriter writer;
	private DiagnosticWriter writer2;
	private boolean codificaIsoLatin1;
	private String nomeFile;
	private String fileName;
	
	public String getFileContent() {
		return fileContent;
	}
	public void setFileContent(String fileContent) {
		this.fileContent = fileContent;
	}
	public String getSistema() {
		return sistema;
	}
	public void setSistema(String sistema) {
		this.sistema = sistema;
	}
	public DiagnosticWriter getWriter() {
		return writer;
	}
	public void setWriter(DiagnosticWriter writer) {
		this.writer = writer;
	}
	public DiagnosticWriter getWriter2() {
		return writer2;
	}
	public void setWriter2(DiagnosticWriter writer2) {
		this.writer2 = writer2;
	}
	public boolean isCodificaIsoLatin1() {
		return codificaIsoLatin1;
	}
	public void setCodificaIsoLatin1(boolean codificaIsoLatin1) {
		this.codificaIsoLatin1 = codificaIsoLatin1;
	}
	public String getNomeFile() {
		return nomeFile;
	}
	public void setNomeFile(String nomeFile) {
		this.nomeFile = nomeFile;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public String getFileName() {
		return fileName;
	}
	
	
}
