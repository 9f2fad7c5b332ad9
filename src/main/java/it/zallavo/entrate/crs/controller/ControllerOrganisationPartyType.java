/*
 * Validates one organisation party block of a CRS message and writes each failure through the
 * DiagnosticWriter, tagged with the caller-supplied parent block name. The checks run in order
 * over ResCountryCode, each IN (format, INType and blank value), duplicate IN entries, and the
 * Name list with its nameType, all sharing one Errore object. The result is 1 if any check failed
 * and 0 otherwise. With runningOnIbm the method returns 1 at the first failure instead of
 * collecting all of them.
 */
package it.zallavo.entrate.crs.controller;

import it.zallavo.entrate.crs.bean.Dataset;
import it.zallavo.entrate.crs.bean.Errore;
import it.zallavo.entrate.crs.util.CodiceFiscale;
import it.zallavo.entrate.crs.writer.DiagnosticWriter;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oecd.ties.commontypesfatcacrs.v1.NameOrganisationType;
import oecd.ties.crs.v1.OrganisationINType;
import oecd.ties.crs.v1.OrganisationPartyType;
import oecd.ties.isocrstypes.v1.CountryCodeType;
import oecd.ties.stf.v4.OECDNameTypeEnumType;

import org.apache.log4j.Logger;
import org.xml.sax.Locator;

public class ControllerOrganisationPartyType {

	private static Logger log = Logger.getLogger(ControllerOrganisationPartyType.class);

	public static int eseguiControlloOrganisationPartyType(OrganisationPartyType organisation, String tagPadre,
			DiagnosticWriter writer, Dataset dataset, boolean runningOnIbm, String nomeFile) throws Exception {
		try {
			int esito=0;
			Locator loc = organisation.sourceLocation();
			Errore errore = new Errore();
			errore.setNomeFile(nomeFile);
			//campo  - ResCountryCode
			{
				List<CountryCodeType> resCountryCode = organisation.getResCountryCode();
				// At least one residence country is required; an empty list gives 003.
				if (resCountryCode.isEmpty()){
					
					log.info("campo ResCountryCode assente");
					errore.setErrorCode("003");
					errore.setTag("ResCountryCode");
					errore.setBloccoPadre(tagPadre);
					setNumCol(loc, errore);
					writer.writeScartoRecord(errore, dataset);
					esito = 1;
					if (runningOnIbm)
						return esito;
				}
			}
			//campo  - IN
			{
				for(OrganisationINType in: organisation.getIN()) {
					Locator inLoc = in.sourceLocation();
					String inValue = in.getValue();
					CountryCodeType issuedBy = in.getIssuedBy();
					// Italian-issued INs must pass CodiceFiscale.isCF and carry INType TIN; a
					// blank value skips the isCF test and is reported by the blank check below
					// instead.
					if (issuedBy == CountryCodeType.IT) {
						if(!inValue.trim().isEmpty() && !CodiceFiscale.isCF(inValue)) {
							
							log.info("Campo IN non valido");
							errore.setErrorCode("004");
							errore.setTag("IN");
							errore.setBloccoPadre(tagPadre);
							errore.setValoreErrato(inValue);
							setNumCol(inLoc, errore);
							writer.writeScartoRecord(errore, dataset);
							esito = 1;
							if (runningOnIbm)
								return esito;
						}
						
						String inType = in.getINType();
						if (inType == null || !inType.equals("TIN")) {
							
							log.info("Campo IN con INType non TIN");
							errore.setErrorCode("004");
							errore.setTag("IN");
							errore.setBloccoPadre(tagPadre);
							errore.setValoreErrato(inValue);
							setNumCol(inLoc, errore);
							writer.writeScartoRecord(errore, dataset);
							esito = 1;
							if (runningOnIbm)
								return esito;
						}
					}
					// Applies to every IN whatever its issuer, so a blank Italian IN can get this
					// 003 in addition to an INType error.
					if (inValue.trim().isEmpty()) {
						
						log.info("Campo IN blank");
						errore.setErrorCode("003");
						errore.setTag("IN");
						errore.setBloccoPadre(tagPadre);
						errore.setValoreErrato(inValue);
						setNumCol(inLoc, errore);
						writer.writeScartoRecord(errore, dataset);
						esito = 1;
						if (runningOnIbm)
							return esito;
					}
				}
			}
			//campo  - IN IssuedBy InType Value
			{
				// An IN is flagged when the same (issuer, INType, value) triple appeared on an
				// earlier entry. An empty INType counts as a missing one.
				Set<List<Object>> duplicati = new HashSet<>();
				for (OrganisationINType in : organisation.getIN()) {
					CountryCodeType issuedBy = in.getIssuedBy();
					List<Object> chiave = Arrays.asList(issuedBy, "".equals(in.getINType()) ? null : in.getINType(), in.getValue());
					if (duplicati.contains(chiave)) {
						log.info("Campi IN duplicati: issuedBy=" + issuedBy + ", InType=" + in.getINType() + ", value=" + in.getValue());
						errore.setErrorCode("009");
						errore.setTag("IN");
						errore.setBloccoPadre(tagPadre);
						errore.setValoreErrato(in.getValue());
						// The position recorded is that of the organisation element, not of the
						// duplicate IN.
						setNumCol(loc, errore);
						writer.writeScartoRecord(errore, dataset);
						esito = 1;
						if (runningOnIbm)
							return esito;
						// Without runningOnIbm the scan stops at the first duplicate, so at most
						// one 009 is written per organisation.
						break;
					} else {
						duplicati.add(chiave);
					}
				}
			}
			//campo  - Name
			{
				List<NameOrganisationType> nameList = organisation.getName();
				// Reads the first name without a size check, so the list must hold at least one
				// entry; any later names are only counted.
				NameOrganisationType name = nameList.get(0);
				String nameValue = name.getValue();
				if (nameValue.trim().isEmpty()){
					
					log.info("campo Name vuoto");
					errore.setErrorCode("003");
					errore.setTag("Name");
					errore.setBloccoPadre(tagPadre);
					errore.setValoreErrato("");
					setNumCol(loc, errore);
					writer.writeScartoRecord(errore, dataset);
					esito = 1;
					if (runningOnIbm)
						return esito;
				}
				// More than one Name gives 005.
				if (nameList.size() > 1) {
					log.info("campo Name non univoco");
					errore.setErrorCode("005");
					errore.setTag("Name");
					errore.setBloccoPadre(tagPadre);
					errore.setValoreErrato("");
					setNumCol(loc, errore);
					writer.writeScartoRecord(errore, dataset);
					esito = 1;
					if (runningOnIbm)
						return esito;
				}
				OECDNameTypeEnumType nameType = name.getNameType();
				// OECD_201 is rejected with code 004, and the parent block is set to Name instead
				// of tagPadre.
				if (nameType == OECDNameTypeEnumType.OECD_201) {
					
					log.info("attributo nameType del campo Name non valido");
					errore.setErrorCode("004");
					errore.setTag("nameType");
					errore.setBloccoPadre("Name");
					errore.setValoreErrato(nameType.value());
					setNumCol(loc, errore);
					writer.writeScartoRecord(errore, dataset);
					esito = 1;
					if (runningOnIbm)
						return esito;
				}
			}
			return esito;
		} catch (Exception e) {
			log.error("Errore in eseguiControlloPersonPartyType");
			log.error(e);
			throw e;
		}
	}

	/**
	 * A null locator leaves the previous row and column on the shared Errore unchanged.
	 */
	private static void setNumCol(Locator loc, Errore errore) {
		if (loc != null) {
			errore.setNumeroRiga(loc.getLineNumber());
			errore.setNumeroColonna(loc.getColumnNumber());
		}
	}
}
