/*
 * Validates the MessageSpec header of a parsed CRS message field by field and records each failure
 * through the DiagnosticWriter. eseguiControlloMessageSpec first drops blank CorrMessageRefId
 * entries. It then checks SendingCompanyIN, the two country codes, MessageType, MessageRefID,
 * MessageTypeIndic, CorrMessageRefId and ReportingPeriod, in that order, reusing one Errore object
 * whose fields each failing check overwrites before writing it. Every failure sets the dataset's
 * MessageSpec outcome to 1. With runningOnIbm the method returns at the first failure; otherwise
 * it reports every failure and finally stores the year and the MessageSpec in the dataset.
 */
package it.zallavo.entrate.crs.controller;

import it.zallavo.entrate.crs.bean.Dataset;
import it.zallavo.entrate.crs.bean.Errore;
import it.zallavo.entrate.crs.util.CodiceFiscale;
import it.zallavo.entrate.crs.writer.DiagnosticWriter;

import java.util.ArrayList;
import java.util.List;

import javax.xml.datatype.XMLGregorianCalendar;

import oecd.ties.crs.v1.CRSOECD;
import oecd.ties.crs.v1.CrsMessageTypeIndicEnumType;
import oecd.ties.crs.v1.MessageSpecType;

import org.apache.log4j.Logger;
import org.xml.sax.Locator;

public class ControllerMessageSpec {

	private static Logger log = Logger.getLogger(ControllerCRS.class);

	/**
	 * Length of an IN: SendingCompanyIN must have it, and the TIN is padded to it by
	 * CrsCommons.riempiZeriPrima; it equals the length of the code slot inside MessageRefID,
	 * indices 6 to 16.
	 */
	private static final int LUNGHEZZA_TOT_IN = 11;
	/**
	 * MessageRefID and CorrMessageRefId must be exactly 27 characters: 2 for "IT", 4 for the year,
	 * 11 for the code slot and 10 for the progressive number.
	 */
	private static final int LUNGHEZZA_MESSAGE_REF_ID_TOTALE = 27;

	public static Dataset eseguiControlloMessageSpec(CRSOECD crs, DiagnosticWriter writer, Dataset dataset,
			boolean runningOnIbm, String nomeFile) throws Exception {
		try {
			MessageSpecType mSpec = crs.getMessageSpec();
			Locator loc = mSpec.sourceLocation();
			// Read once up front; when it is null, the comparison of the MessageRefID code slot
			// with the TIN is skipped.
			String tinValue = CrsCommons.getInReportingFI(crs);
			// Must run before the CorrMessageRefId checks, so that null or blank entries neither
			// trigger the 008 error nor go through per-entry validation.
			fixEmptyCorrMessageRefIdInMSpec(mSpec);
			// One Errore is shared by all checks; each failure path sets the fields it needs
			// before writing, and fields a path does not set carry over from the previous failure.
			Errore errore = new Errore();
			errore.setNomeFile(nomeFile);
			//CAMPO  - SendingCompanyIN
			{
				String SendingCompanyIN = mSpec.getSendingCompanyIN();
				// Missing value, wrong length, embedded space and failed CodiceFiscale.isCF are
				// mutually exclusive branches, so at most one error is written for
				// SendingCompanyIN.
				if (SendingCompanyIN == null) {
					log.info("Campo SendingCompanyIN inesistente");
					errore.setErrorCode("003");
					errore.setTag("SendingCompanyIN");
					errore.setBloccoPadre("MessageSpecType");
					setLineColNumber(loc, errore);
					dataset.setEsitoMessageSpec(1);
					writer.writeScartoRecord(errore, dataset);
					// With runningOnIbm the first failure ends validation; otherwise the remaining
					// fields are still checked and the dataset is returned at the end.
					if (runningOnIbm)
						return dataset;
				} else if (SendingCompanyIN.length() != LUNGHEZZA_TOT_IN) {
					log.info("lunghezza campo SendingCompanyIN errata");
					errore.setErrorCode("013");
					errore.setTag("SendingCompanyIN");
					errore.setBloccoPadre("MessageSpecType");
					errore.setValoreErrato(SendingCompanyIN);
					setLineColNumber(loc, errore);
					dataset.setEsitoMessageSpec(1);
					writer.writeScartoRecord(errore, dataset);
					if (runningOnIbm)
						return dataset;
				} else {
					// VALIDAZIONE CODICE FISCALE
					if (SendingCompanyIN.indexOf(' ') >= 0) {
						log.info("controllo sui caratteri alfanumerici errato SendingCompanyIN: la stringa contiene spazi");
						errore.setErrorCode("004");
						errore.setTag("SendingCompanyIN");
						errore.setBloccoPadre("MessageSpecType");
						errore.setValoreErrato(SendingCompanyIN);
						setLineColNumber(loc, errore);
						dataset.setEsitoMessageSpec(1);
						writer.writeScartoRecord(errore, dataset);
						if (runningOnIbm)
							return dataset;
					} else
						if (!CodiceFiscale.isCF(SendingCompanyIN)) {
							log.info("codice fiscale SendingCompanyIN formalmente errato");
							errore.setErrorCode("006");
							errore.setTag("SendingCompanyIN");
							errore.setBloccoPadre("MessageSpecType");
							errore.setValoreErrato(SendingCompanyIN);
							setLineColNumber(loc, errore);
							dataset.setEsitoMessageSpec(1);
							writer.writeScartoRecord(errore, dataset);
							if (runningOnIbm)
								return dataset;
						}
				}
			}
			//CAMPO  - TransmittingCountry
			{
				// Only IT, compared case-insensitively, is accepted for both the transmitting and
				// the receiving country.
				String transmittingCountry = mSpec.getTransmittingCountry().value();
				if(!transmittingCountry.equalsIgnoreCase("IT")) {
					log.info("campo TransmittingCountry errato");
					errore.setErrorCode("004");
					errore.setTag("TransmittingCountry");
					errore.setBloccoPadre("MessageSpecType");
					errore.setValoreErrato(transmittingCountry);
					setLineColNumber(loc, errore);
					dataset.setEsitoMessageSpec(1);
					writer.writeScartoRecord(errore, dataset);
					if (runningOnIbm)
						return dataset;
				}
			}
			//CAMPO  - ReceivingCountry
			{
				String receivingCountry = mSpec.getReceivingCountry().value();
				if(!receivingCountry.equalsIgnoreCase("IT")) {
					log.info("campo ReceivingCountry errato");
					errore.setErrorCode("004");
					errore.setTag("ReceivingCountry");
					errore.setBloccoPadre("MessageSpecType");
					setLineColNumber(loc, errore);
					errore.setValoreErrato(receivingCountry);
					dataset.setEsitoMessageSpec(1);
					writer.writeScartoRecord(errore, dataset);
					if (runningOnIbm)
						return dataset;
				}
			}
			//CAMPO  - MessageType
			{
				String messageType = mSpec.getMessageType().value();
				if(!messageType.equalsIgnoreCase("CRS")) {
					log.info("MessageType errato");
					errore.setErrorCode("004");
					errore.setTag("MessageType");
					errore.setBloccoPadre("MessageSpecType");
					errore.setValoreErrato(messageType);
					setLineColNumber(loc, errore);
					dataset.setEsitoMessageSpec(1);
					writer.writeScartoRecord(errore, dataset);
					if (runningOnIbm)
						return dataset;
				}
			}
			//CAMPO  - MessageRefID
			{
				String messageRefID = mSpec.getMessageRefId();
				// A null or whitespace-only reference is reported as missing with code 003.
				if (messageRefID==null || messageRefID.trim().isEmpty()){
					log.info("Campo MessageRefID inesistente");
					errore.setErrorCode("003");
					errore.setTag("MessageRefID");
					errore.setBloccoPadre("MessageSpecType");
					errore.setValoreErrato("");
					setLineColNumber(loc, errore);
					dataset.setEsitoMessageSpec(1);
					writer.writeScartoRecord(errore, dataset);
					if (runningOnIbm)
						return dataset;
				}
				// Collects the outcome of the format checks so that a single error record is
				// written for MessageRefID; when several checks fail, the error code set last
				// wins.
				boolean messageRefIDValido=true;
				if (messageRefID == null) {
					// Already reported with 003: there is nothing to check.
				} else if (messageRefID.indexOf(' ') >= 0) {
					log.info(
							"controllo sui caratteri alfanumerici errato MessageRefID: la stringa contiene spazi");
					errore.setErrorCode("004");
					messageRefIDValido=false;
				} else if (messageRefID.length() != LUNGHEZZA_MESSAGE_REF_ID_TOTALE) {
					log.info("lunghezza MessageRefID errata");
					errore.setErrorCode("013");
					messageRefIDValido=false;
				} else {
					// Example: for a 27-character reference "IT2017" + 11-character code +
					// "0000000001", it = "IT", anno = "2017" and progressivoInvio = "0000000001";
					// the code slot is read only after these checks pass.
					String it = messageRefID.substring(0, 2);
					String anno = messageRefID.substring(2, 6);
					String progressivoInvio = messageRefID.substring(17, 27);
					
					if (!it.equals("IT")) {
						log.info("Campo MessageRefID: controllo sui caratteri alfanumerici (IT)errato MessageRefID");
						errore.setErrorCode("004");
						messageRefIDValido=false;
					}
					
					// The year must be all digits, at least 2016 and equal to the ReportingPeriod
					// year; only the last test uses code 007. For anno "2017" with a
					// ReportingPeriod in 2018, the third test fails.
					if (!anno.matches("[0-9]*")) {
						log.info("Campo MessageRefID: controllo sui caratteri numerici(anno)errato MessageRefID");
						errore.setErrorCode("004");
						messageRefIDValido=false;
					} else if (Integer.parseInt(anno) < 2016) {
						log.info("Campo MessageRefID: campo anno minore di 2016");
						errore.setErrorCode("004");
						messageRefIDValido=false;
					} else if (Integer.parseInt(anno) != mSpec.getReportingPeriod().getYear()) {
						log.info("Campo MessageRefID: campo anno diverso dall'anno contenuto nel ReportingPeriod");
						errore.setErrorCode("007");
						messageRefIDValido=false;
					}
					
					if (!progressivoInvio.matches("[0-9]*")) {
						log.info("Campo MessageRefID: controllo sui caratteri numerici(progressivo invio)errato MessageRefID");
						errore.setErrorCode("004");
						messageRefIDValido=false;
					}
				}
				
				if(!messageRefIDValido) {
					errore.setTag("MessageRefID");
					errore.setBloccoPadre("MessageSpecType");
					errore.setValoreErrato(messageRefID);
					setLineColNumber(loc, errore);
					writer.writeScartoRecord(errore, dataset);
					dataset.setEsitoMessageSpec(1);
					if (runningOnIbm)
						return dataset;
				} else if(tinValue!=null && messageRefID != null && messageRefID.length() == LUNGHEZZA_MESSAGE_REF_ID_TOTALE) {
					String cf = messageRefID.substring(6, 17);
					// The two tests use opposite presenteOICR results: with it, the code slot is
					// compared with the TIN after CrsCommons.riempiZeriPrima to 11 characters;
					// without it, with the TIN as is.
					if (CrsCommons.presenteOICR(crs) && !cf.equals(CrsCommons.riempiZeriPrima(tinValue, LUNGHEZZA_TOT_IN))) {
						log.info("Blocco MessageRefID incongruente con IN/OICRID");
						errore.setErrorCode("007");
						errore.setTag("MessageRefID");
						errore.setBloccoPadre("MessageSpecType");
						errore.setValoreErrato(messageRefID);
						setLineColNumber(loc, errore);
						dataset.setEsitoMessageSpec(1);
						writer.writeScartoRecord(errore, dataset);
						if (runningOnIbm)
							return dataset;
					}
					if (!CrsCommons.presenteOICR(crs) && !cf.equals(tinValue)) {
						log.info("Blocco MessageRefID incongruente con IN/TIN");
						errore.setErrorCode("007");
						errore.setTag("MessageRefID");
						errore.setBloccoPadre("MessageSpecType");
						errore.setValoreErrato(messageRefID);
						setLineColNumber(loc, errore);
						dataset.setEsitoMessageSpec(1);
						writer.writeScartoRecord(errore, dataset);
						if (runningOnIbm)
							return dataset;
					}
				}
			}
			//MESSAGE TYPE INDIC
			CrsMessageTypeIndicEnumType messageTypeIndic = mSpec.getMessageTypeIndic();
			// A missing indicator is reported here, and the CorrMessageRefId block then skips its
			// 008 test, which needs a non-null indicator.
			if (messageTypeIndic==null){
				log.info("Blocco MessageTypeIndic assente");
				errore.setErrorCode("003");
				errore.setTag("MessageTypeIndic");
				errore.setBloccoPadre("MessageSpecType");
				errore.setValoreErrato("");
				setLineColNumber(loc, errore);
				dataset.setEsitoMessageSpec(1);
				writer.writeScartoRecord(errore, dataset);
				if (runningOnIbm)
					return dataset;
			}
			//CORR MESSAGE REF ID
			{
				List<String> corrMessageRefIdList = mSpec.getCorrMessageRefId();
				boolean isCRS701 = messageTypeIndic == CrsMessageTypeIndicEnumType.CRS_701;
				// CorrMessageRefId entries are allowed only with CRS_701; any other indicator with
				// a non-empty list yields 008, and the entries are still validated one by one
				// afterwards.
				if (messageTypeIndic!=null && !isCRS701 && !corrMessageRefIdList.isEmpty()){
					log.info("Blocco CorrMessageRefId non previsto");
					errore.setErrorCode("008");
					errore.setTag("CorrMessageRefId");
					errore.setBloccoPadre("MessageSpecType");
					errore.setValoreErrato("");
					setLineColNumber(loc, errore);
					dataset.setEsitoMessageSpec(1);
					writer.writeScartoRecord(errore, dataset);
					if (runningOnIbm)
						return dataset;
				}
				// Each entry gets the MessageRefID layout checks and its own error record, plus a
				// comparison of the code slot with the TIN that runs even when the TIN is null; a
				// mismatch there is 004, not 007.
				for (String corrMessageRefId : corrMessageRefIdList) {
					boolean corrMessageRefIdValido=true;
					if (corrMessageRefId.indexOf(' ') >= 0) {
						log.info("Campo CorrMessageRefId: controllo sui caratteri alfanumerici errato CorrMessageRefId: la stringa contiene spazi");
						errore.setErrorCode("004");
						corrMessageRefIdValido=false;
					} else if (corrMessageRefId.length() != LUNGHEZZA_MESSAGE_REF_ID_TOTALE) {
						log.info("Campo CorrMessageRefId: lunghezza mMessageRefID errata");
						errore.setErrorCode("013");
						corrMessageRefIdValido=false;
					} else {
						String it = corrMessageRefId.substring(0, 2);
						String anno = corrMessageRefId.substring(2, 6);
						String cf = corrMessageRefId.substring(6, 17);
						String progressivoInvio = corrMessageRefId.substring(17, 27);
						
						if (!it.equals("IT")) {
							log.info("Campo CorrMessageRefId: controllo sui caratteri alfanumerici (IT)errato CorrMessageRefId");
							errore.setErrorCode("004");
							corrMessageRefIdValido=false;
						}
						
						if (!anno.matches("[0-9]*") || (Integer.parseInt(anno) < 2016)) {
							log.info("Campo CorrMessageRefId: controllo sui caratteri numerici(anno)errato CorrMessageRefId");
							errore.setErrorCode("004");
							corrMessageRefIdValido=false;
						} else if (Integer.parseInt(anno) != mSpec.getReportingPeriod().getYear()) {
							log.info("Campo CorrMessageRefId: campo anno diverso dall'anno contenuto nel ReportingPeriod");
							errore.setErrorCode("007");
							corrMessageRefIdValido=false;
						}
						// Without presenteOICR, a null tinValue makes cf.equals return false, so
						// every well-formed entry is reported.
						if (!CrsCommons.presenteOICR(crs) && !cf.equals(tinValue)) {
							log.info("Campo CorrMessageRefId: cf diverso da IN/TIN");
							errore.setErrorCode("004");
							corrMessageRefIdValido=false;
						}
						if (CrsCommons.presenteOICR(crs) && !cf.equals(CrsCommons.riempiZeriPrima(tinValue, LUNGHEZZA_TOT_IN))) {
							log.info("Campo CorrMessageRefId: cf diverso da IN/OICRID");
							errore.setErrorCode("004");
							corrMessageRefIdValido=false;
						}
						
						if (!progressivoInvio.matches("[0-9]*")) {
							log.info("Campo CorrMessageRefId: controllo sui caratteri numerici(progressivo invio)errato CorrMessageRefId");
							errore.setErrorCode("004");
							corrMessageRefIdValido=false;
						}
					}
					if(!corrMessageRefIdValido) {
						errore.setTag("CorrMessageRefId");
						errore.setBloccoPadre("MessageSpecType");
						errore.setValoreErrato(corrMessageRefId);
						setLineColNumber(loc, errore);
						writer.writeScartoRecord(errore, dataset);
						dataset.setEsitoMessageSpec(1);
						if (runningOnIbm) {
							return dataset;
						}
					}
				}
			}
			//CAMPO  - ReportingPeriod
			{
				XMLGregorianCalendar reportingPeriod = mSpec.getReportingPeriod();
				// Years before 2016 are rejected, but when validation continues the year is still
				// stored in the dataset below.
				if (reportingPeriod.getYear() < 2016) {
					log.info("controllo errato sul valore dell'anno del ReportingPeriod");
					errore.setErrorCode("004");
					errore.setTag("ReportingPeriod");
					errore.setBloccoPadre("MessageSpecType");
					errore.setValoreErrato(reportingPeriod.toString());
					setLineColNumber(loc, errore);
					dataset.setEsitoMessageSpec(1);
					writer.writeScartoRecord(errore, dataset);
					if (runningOnIbm) return dataset;
				}
				dataset.setAnno(String.valueOf(reportingPeriod.getYear()));
			}
			// Reached only without an early return; the MessageSpec is attached whatever outcome
			// was recorded in the dataset.
			dataset.setMessageSpec(mSpec);
			return dataset;
		} catch (Exception e) {
			// Logs and rethrows, so the caller still receives the original exception.
			log.error("Errore in eseguiControlloMessageSpec");
			log.error(e);
			throw e;
		}
	}
	
	/**
	 * Keeps the non-null, non-blank values in their original order, clears the list returned by
	 * getCorrMessageRefId and adds the kept values back.
	 */
	private static void fixEmptyCorrMessageRefIdInMSpec(MessageSpecType mSpec) {
		List<String> newCorrMessageRefIdList = new ArrayList<String>();
		List<String> list = mSpec.getCorrMessageRefId();
		for (String corrMessageRefId : list) {
			if (corrMessageRefId != null && corrMessageRefId.trim().length() > 0) {
				newCorrMessageRefIdList.add(corrMessageRefId);
			}
		}
		mSpec.getCorrMessageRefId().clear();
		mSpec.getCorrMessageRefId().addAll(newCorrMessageRefIdList);
	}

	/**
	 * Copies the SAX locator position into the error, or writes 0 and 0 when no locator was
	 * recorded, so the shared Errore never keeps a stale position.
	 */
	private static void setLineColNumber(Locator loc, Errore errore) {
		if(loc!=null) {
			errore.setNumeroRiga(loc.getLineNumber());
			errore.setNumeroColonna(loc.getColumnNumber());
		}else {
			errore.setNumeroRiga(0);
			errore.setNumeroColonna(0);
		}
	}

}
