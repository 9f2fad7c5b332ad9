/*
 * Validates one DocSpec block of a CRS message and returns 0 when it passes or 1 when any check
 * fails. The checks run in order: DocTypeIndic against the message type and block kind, the
 * DocRefId layout, any CorrMessageRefId, and CorrDocRefId presence and layout. Each failing field
 * writes one rejection record through the DiagnosticWriter using a single shared Errore. Where
 * several sub-checks of one field fail, the error code set last is the one written. With
 * runningOnIbm set, the first failing field ends the DocSpec and CorrMessageRefId checks.
 */
package it.zallavo.entrate.crs.controller;

import it.zallavo.entrate.crs.bean.Dataset;
import it.zallavo.entrate.crs.bean.Errore;
import it.zallavo.entrate.crs.writer.DiagnosticWriter;

import oecd.ties.crs.v1.CRSOECD;
import oecd.ties.crs.v1.CrsMessageTypeIndicEnumType;
import oecd.ties.stf.v4.DocSpecType;
import oecd.ties.stf.v4.OECDDocTypeIndicEnumType;

import org.apache.log4j.Logger;
import org.xml.sax.Locator;

public class ControllerDocSpec {

  private static Logger log = Logger.getLogger(ControllerCRS.class);
  /**
   * Sum of the layout widths 2 + 4 + 11 + 2 + 10 = 29.
   */
  private static final int LUNGHEZZA_DOC_REF_ID = 29;




	public static int eseguiControlloDocSpec(CRSOECD crsOECD, DocSpecType docSpec, String  tipoBlocco, Dataset inputDataset, DiagnosticWriter writer , boolean runningOnIbm , String nomeFile) throws Exception {
		try {
		Locator loc = docSpec.sourceLocation();
		// The reporting FI identifier is read once here and used by both the DocRefId and
		// CorrDocRefId checks.
		String tinValue  = CrsCommons.getInReportingFI(crsOECD);
		Errore errore = new Errore();
		errore.setNomeFile(nomeFile);
		int esito = 0;
		OECDDocTypeIndicEnumType docTypeIndic = docSpec.getDocTypeIndic();
		
		// A mismatch between DocTypeIndic and the message type is reported with code 007 and is
		// independent of the DocRefId checks that follow.
		boolean incongruente = incongruente(crsOECD, tipoBlocco,docTypeIndic);
		if (incongruente) { 
			log.info("Blocco DocTypeIndic incongruente");
			
			errore.setErrorCode("007");
			errore.setTag("DocTypeIndic");
			errore.setBloccoPadre("DocSpec");
			errore.setValoreErrato(docTypeIndic.value());
		   	setLineNumber(loc, errore);
			writer.writeScartoRecord(errore,inputDataset);
			esito = 1;
			if (runningOnIbm) return esito;
		}
		
		// DocRefId layout: "IT" + anno (4) + cf (11) + blocco (2) + progressivo invio (10)
		boolean docRefIdValido = true;
		String docRefId = docSpec.getDocRefId();
		// The space test runs before the length test. A 29-character value containing a space is
		// therefore reported as a space error and never split.
		if (docRefId.indexOf(' ') >= 0) {
			log.info("controllo sui caratteri alfanumerici errato DocRefId: la stringa contiene spazi");
			errore.setErrorCode("004");
			docRefIdValido = false;
		} else if (docRefId.length() != LUNGHEZZA_DOC_REF_ID)  {
			log.info("lunghezza campo del DocRefId errata");
			errore.setErrorCode("004");
			docRefIdValido = false;
		}		 else {
			// Fixed offsets follow the layout above: [0,2) "IT", [2,6) year, [6,17) cf, [17,19)
			// block, [19,29) progressive number. For example, "IT2016" + 11 chars + "FI" +
			// "0000000001" splits cleanly.
			String it = docRefId.substring(0, 2); 
			String anno= docRefId.substring(2,6);
			String cf = docRefId.substring(6,17);
			String bloccoIdentificativo = docRefId.substring(17,19);
			String progressivoInvio = docRefId.substring(19,29);
			if (!it.equals("IT")){
				log.info("campo DocRefId: campo IT errato");
				errore.setErrorCode("004");
				docRefIdValido = false;
			}
			// Because the substring is exactly 4 characters, "[0-9]*" accepts it only if every
			// character is a digit. A numeric year that differs from the dataset's year gets code
			// 007 instead of 004.
			if (!anno.matches("[0-9]*")){
				log.info("campo DocRefId: campo anno errato");
				errore.setErrorCode("004");
				docRefIdValido = false;
			} else if(!inputDataset.getAnno().equals(anno)){
				log.info("campo DocRefId: campo anno incongruente con reportingPeriod");
				errore.setErrorCode("007");
				docRefIdValido = false;
			}
			// When presenteOICR is false, cf must equal the TIN as it is. When it is true, cf must
			// equal riempiZeriPrima(tinValue, 11). Exactly one of these two checks applies.
			if  (!CrsCommons.presenteOICR(crsOECD) && !cf.equals(tinValue)) {
				log.info("Campo DocRefId: cf diverso da IN/TIN");
				errore.setErrorCode("004");
				docRefIdValido = false;
			}
			if  (CrsCommons.presenteOICR(crsOECD) && !cf.equals(CrsCommons.riempiZeriPrima(tinValue, 11))) {
				log.info("Campo DocRefId: cf diverso da IN/OICRID");
				errore.setErrorCode("004");
				docRefIdValido = false;
			}
			if (!bloccoIdentificativo.equals(tipoBlocco)){
				log.info("campo DocRefId: campo bloccoIdentificativo errato");
				errore.setErrorCode("004");
				docRefIdValido = false;
			}
			if (!progressivoInvio.matches("[0-9]*")){
				log.info("campo DocRefId: campo progressivoInvio errato");
				errore.setErrorCode("004");
				docRefIdValido = false;
			}
		}		 
		// Any number of DocRefId sub-failures produce only one record, carrying the whole DocRefId
		// as the wrong value.
		if (!docRefIdValido) {
			errore.setTag("DocRefId");
			errore.setBloccoPadre("DocSpec");
			errore.setValoreErrato(docRefId);
		   
			setLineNumber(loc, errore);
			writer.writeScartoRecord(errore,inputDataset);
			esito = 1 ;
			if (runningOnIbm) return esito;
		}
		
		String corrMessageRefId = docSpec.getCorrMessageRefId();
		// Any non-null CorrMessageRefId is rejected with code 008, even an empty one.
		if (corrMessageRefId != null) {				
			log.info("campo CorrMessageRefId non previsto");
			errore.setErrorCode("008");
			errore.setTag("CorrMessageRefId");
			errore.setBloccoPadre("DocSpec");
			errore.setValoreErrato(corrMessageRefId);
			
		   	setLineNumber(loc, errore);
			writer.writeScartoRecord(errore,inputDataset);
			esito = 1;
			if (runningOnIbm) return esito;
		}
		 
		
		boolean corrDocRefIdValido = true;			   
		String corrDocRefId = docSpec.getCorrDocRefId();
		OECDDocTypeIndicEnumType docTypeIndicEquivalente = CrsCommons.valoreTestEquivalente(docTypeIndic);
		// A CorrDocRefId is required only when the equivalent DocTypeIndic is OECD_2 or OECD_3. A
		// value counts as present only if it is non-blank after trimming.
		boolean corrDocRefIdObbligatorio = docTypeIndicEquivalente==OECDDocTypeIndicEnumType.OECD_2 || docTypeIndicEquivalente == OECDDocTypeIndicEnumType.OECD_3;
		boolean corrDocRefIdValorizzato = corrDocRefId != null && ! corrDocRefId.trim().isEmpty() ;

		// A required value that is missing gives 003, and an unexpected one gives 008. The layout
		// below is checked only when the value is both required and present.
		if (corrDocRefIdObbligatorio && ! corrDocRefIdValorizzato) {
			log.info("campo CorrDocRefId assente");
			errore.setErrorCode("003");
			corrDocRefIdValido = false;
		}
		
		if (! corrDocRefIdObbligatorio  && corrDocRefIdValorizzato) { 
			log.info("campo CorrDocRefId non previsto");
			errore.setErrorCode("008");
			corrDocRefIdValido = false;
		}
		
		if (corrDocRefIdValorizzato && corrDocRefIdObbligatorio) {
			// Unlike DocRefId, CorrDocRefId is not tested for spaces first. A space inside it
			// fails only the sub-field checks it happens to break.
			if (corrDocRefId.length() != LUNGHEZZA_DOC_REF_ID)  {
				log.info("Lunghezza campo CorrDocRefId errata");
				errore.setErrorCode("004");
				corrDocRefIdValido = false;
			} else {
				String it = corrDocRefId.substring(0, 2); 
				String anno= corrDocRefId.substring(2,6);
				String cf = corrDocRefId.substring(6,17);
				String bloccoIdentificativo = corrDocRefId.substring(17,19);
				String progressivoInvio = corrDocRefId.substring(19,29);
				if (!it.equals("IT")){
					log.info("campo CorrDocRefId: campo IT errato");
					errore.setErrorCode("004");
					corrDocRefIdValido = false;
				}
				if (!anno.matches("[0-9]*")){
					log.info("campo CorrDocRefId: campo anno errato");
					errore.setErrorCode("004");
					corrDocRefIdValido = false;
				} else if(!inputDataset.getAnno().equals(anno)){
					log.info("campo CorrDocRefId: campo anno incongruente con reportingPeriod");
					errore.setErrorCode("007");
					corrDocRefIdValido = false;
				}
				if  ( !CrsCommons.presenteOICR(crsOECD) && !cf.equals(tinValue)) {
					log.info("Campo CorrDocRefId: cf diverso da IN/TIN");
					errore.setErrorCode("004");
					corrDocRefIdValido = false;
				}
				if  (CrsCommons.presenteOICR(crsOECD) && !cf.equals(CrsCommons.riempiZeriPrima(tinValue,11))) {
					log.info("Campo CorrDocRefId: cf diverso da IN/OICRID");
					errore.setErrorCode("004");
					corrDocRefIdValido = false;
				}
				if (!bloccoIdentificativo.equals(tipoBlocco)){
					log.info("campo CorrDocRefId: campo bloccoIdentificativo errato");
					errore.setErrorCode("004");
					corrDocRefIdValido = false;
				}
				if (!progressivoInvio.matches("[0-9]*")){
					log.info("campo CorrDocRefId: campo progressivoInvio errato");
					errore.setErrorCode("004");
					corrDocRefIdValido = false;
				}
			}		 
		} 
		
		 
		if (!corrDocRefIdValido) {
			errore.setTag("CorrDocRefId");
			errore.setBloccoPadre("DocSpec");
			// When the error is a missing value, the wrong value written is the raw CorrDocRefId,
			// which may be null or blank.
			errore.setValoreErrato(corrDocRefId);
		   
			setLineNumber(loc, errore);
			writer.writeScartoRecord(errore,inputDataset);
			esito = 1 ;
			if (! runningOnIbm) return esito;
		}
		
		return esito;
		} catch (Exception e) {
		  log.error("Errore in eseguiControlloDocSpec");
		  log.error(e);
		  throw e;
		}
		
	}


	/**
	 * Returns true when DocTypeIndic, after valoreTestEquivalente, is not allowed for this block
	 * and message type. FI allows OECD_0/1 for CRS_701, OECD_0/2/3 for CRS_702 and OECD_1 for
	 * CRS_703. AR allows OECD_1 for CRS_701 and OECD_2/3 for CRS_702. Any other combination is
	 * never flagged; for example, AR with CRS_703 passes. For AR, CRS_702 and OECD_1, distinti is
	 * false, so the method returns true and the caller reports 007.
	 */
	private static boolean incongruente(CRSOECD crsOECD, String tipoBlocco, OECDDocTypeIndicEnumType docTypeIndic) {
		docTypeIndic = CrsCommons.valoreTestEquivalente(docTypeIndic);
		CrsMessageTypeIndicEnumType messageTypeIndic = crsOECD.getMessageSpec().getMessageTypeIndic();
		boolean distinti =true;
		if (tipoBlocco.equals("FI")) {
			if (messageTypeIndic == CrsMessageTypeIndicEnumType.CRS_701) {
				distinti = docTypeIndic == OECDDocTypeIndicEnumType.OECD_0 || 
						   docTypeIndic == OECDDocTypeIndicEnumType.OECD_1 ;
			}
			if (messageTypeIndic == CrsMessageTypeIndicEnumType.CRS_702) {
				distinti = docTypeIndic == OECDDocTypeIndicEnumType.OECD_0 || 
						   docTypeIndic == OECDDocTypeIndicEnumType.OECD_2  ||
						   docTypeIndic == OECDDocTypeIndicEnumType.OECD_3  ;
			}
			if (messageTypeIndic == CrsMessageTypeIndicEnumType.CRS_703) {
				distinti =  docTypeIndic == OECDDocTypeIndicEnumType.OECD_1 ;
			}
		}
		if (tipoBlocco.equals("AR")) {
			if (messageTypeIndic == CrsMessageTypeIndicEnumType.CRS_701) {
				distinti = docTypeIndic == OECDDocTypeIndicEnumType.OECD_1 ;
			}
			if (messageTypeIndic == CrsMessageTypeIndicEnumType.CRS_702) {
				distinti = docTypeIndic == OECDDocTypeIndicEnumType.OECD_2  ||
						   docTypeIndic == OECDDocTypeIndicEnumType.OECD_3  ;
			}
		 }
		return ! distinti;
	}	



	/**
	 * When loc is null, the shared Errore keeps whatever row and column an earlier failure in the
	 * same call gave it.
	 */
	private   static void setLineNumber(Locator loc, Errore errore) {
		if (loc != null) {
		errore.setNumeroRiga(loc.getLineNumber());
		errore.setNumeroColonna(loc.getColumnNumber());
		}
	}



}
