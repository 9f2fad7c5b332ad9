/*
 * Checks one PersonPartyType element of a CRS message against extra business rules. For each rule
 * it breaks, it writes a discard record through DiagnosticWriter. It returns 1 if any rule failed
 * and 0 otherwise. The public static method runs its checks in a fixed order: ResCountryCode and
 * Address rules for undocumented accounts, TIN content and duplicates, the Name block, Nationality
 * and then BirthDate. Every record reuses one Errore instance, and a private helper copies the SAX
 * locator's line and column into it. With runningOnIbm set, the method stops at the first violation.
 */
package it.zallavo.entrate.crs.controller;

import it.zallavo.entrate.crs.bean.Dataset;
import it.zallavo.entrate.crs.bean.Errore;
import it.zallavo.entrate.crs.util.CodiceFiscale;
import it.zallavo.entrate.crs.writer.DiagnosticWriter;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.datatype.XMLGregorianCalendar;

import oecd.ties.commontypesfatcacrs.v1.AddressFixType;
import oecd.ties.commontypesfatcacrs.v1.AddressType;
import oecd.ties.commontypesfatcacrs.v1.TINType;
import oecd.ties.crs.v1.NamePersonType;
import oecd.ties.crs.v1.PersonPartyType;
import oecd.ties.isocrstypes.v1.CountryCodeType;
import oecd.ties.stf.v4.OECDNameTypeEnumType;

import org.apache.log4j.Logger;
import org.xml.sax.Locator;

public class ControllerPersonPartyType {

	/**
	 * Shared by every call; rejected fields are logged at info level and unexpected exceptions at
	 * error level.
	 */
	private static Logger log = Logger.getLogger(ControllerPersonPartyType.class);

	/**
	 * Returns 0 when every check passes and 1 once any check fails. With runningOnIbm it returns 1
	 * right after writing the first discard record; otherwise all checks run and every violation
	 * is written. Exceptions raised by the checks are logged and rethrown unchanged.
	 */
	public static int eseguiControlloPersonPartyType(PersonPartyType person, String nomeBlocco, DiagnosticWriter writer,
													 Dataset dataset, boolean runningOnIbm, String nomeFile, boolean undocumentedAccount) throws Exception {
		try {

			int esito = 0;
			Locator loc = person.sourceLocation();  // lettura situazione ed eventuali dettagli errore: LINEA, COLONNA, BLOCCO
			// One Errore is shared by every record written below. Each check overwrites the error
			// code, tag, parent block and wrong value, while setNumCol updates line and column
			// only when it gets a locator.
			Errore er = new Errore();
			er.setNomeFile(nomeFile);

			// Only for undocumented accounts must each ResCountryCode be IT; every other code
			// gives its own 004 record, located at the person element.
			if (undocumentedAccount) {
				//1. ResCountryCode deve valere IT
				List<CountryCodeType> lstResCountryCode = person.getResCountryCode();
				for (CountryCodeType codeType : lstResCountryCode) {
					if (codeType != CountryCodeType.IT) {
						log.info("campo ResCountryCode diverso da IT con undocumentedAccount = true");
						er.setErrorCode("004");
						er.setTag("ResCountryCode");
						er.setBloccoPadre(nomeBlocco);
						er.setValoreErrato(codeType.value());
						setNumCol(loc, er);
						writer.writeScartoRecord(er, dataset);
						esito = 1;
						if (runningOnIbm) return esito;
					}
				}
			}

			//2. TINType
			List<TINType> lstTax = person.getTIN();
			for (TINType tax : lstTax) {
				String str = tax.getValue();
				CountryCodeType countryCode = tax.getIssuedBy();
				// Only a TIN issued by IT is checked against the codice fiscale rules; TINs from
				// other issuers get no format check here.
				if (countryCode == CountryCodeType.IT && !CodiceFiscale.isCF(str)) {
					log.info("campo TIN non valido");
					er.setErrorCode("004");
					er.setTag("TIN");
					er.setBloccoPadre(nomeBlocco);
					er.setValoreErrato(str);
					setNumCol(tax.sourceLocation(), er);
					writer.writeScartoRecord(er, dataset);
					esito = 1;
					if (runningOnIbm) return esito;
				}
				// This blank check runs whether or not the IT check above failed, so both can
				// report the same TIN without runningOnIbm.
				if (str.trim().isEmpty()) {
					log.info("Campo TIN blank");
					er.setErrorCode("003"); er.setTag("TIN"); er.setBloccoPadre(nomeBlocco); er.setValoreErrato(str);
					setNumCol(tax.sourceLocation(), er);
					writer.writeScartoRecord(er, dataset);
					esito = 1;
					if (runningOnIbm) return esito;
				}
			}

			//3. TINType
			// A TIN counts as a duplicate when the same (issuer, value) pair appeared on an
			// earlier TIN.
			Set<List<Object>> set = new HashSet<>();
			for (TINType tax : person.getTIN()) {
				CountryCodeType countryCodeType = tax.getIssuedBy();
				List<Object> chiave = Arrays.asList(countryCodeType, tax.getValue());
				if (set.contains(chiave)) {
					log.info("Campi IN duplicati: issuedBy=" + countryCodeType + ", value=" + tax.getValue());
					er.setErrorCode("009"); er.setTag("TIN"); er.setBloccoPadre(nomeBlocco); er.setValoreErrato(tax.getValue());
					setNumCol(loc, er);
					writer.writeScartoRecord(er, dataset);
					esito = 1;
					if (runningOnIbm) return esito;
					// Only the first duplicate is reported for each person; the break also stops
					// later TINs from being added to the set.
					break;
				} else {
					set.add(chiave);
				}
			}

			//4. NamePersonType
			List<NamePersonType> lstNames = person.getName();
			// With more than one Name, a 005 record is written for each Name at that Name's
			// location. Without runningOnIbm, every Name is still checked by the loop below.
			if (lstNames.size() > 1) {    // vi sono più nomi
				log.info("campo Name non univoco");
				er.setErrorCode("005");
				er.setTag("Name");
				er.setBloccoPadre(nomeBlocco);
				er.setValoreErrato("");
				for (NamePersonType name : lstNames) {
					setNumCol(name.sourceLocation(), er);
					writer.writeScartoRecord(er, dataset);
				}
				esito = 1;
				if (runningOnIbm) return esito;
			}

			for (NamePersonType name : lstNames) {
				Locator nameLoc = name.sourceLocation();
				//6. NamePersonType: attributo nameType
				OECDNameTypeEnumType nameType = name.getNameType();
				// OECD_201 is the only nameType value rejected here; any other value, or a missing
				// attribute, passes.
				if (nameType == OECDNameTypeEnumType.OECD_201) {
					log.info("attributo nameType del campo Name non valido");
					er.setErrorCode("004");
					er.setTag("nameType");
					er.setBloccoPadre("Name");
					er.setValoreErrato(nameType.value());
					setNumCol(nameLoc, er);
					writer.writeScartoRecord(er, dataset);
					esito = 1;
					if (runningOnIbm) return esito;
				}
				//7. FistNameType: campo FirstName Obbligatorio!
				NamePersonType.FirstName firstName = name.getFirstName();
				String strFirstName = firstName.getValue();
				// A whitespace-only FirstName counts as empty and gives a 003 record.
				if (strFirstName.trim().isEmpty()) {
					log.info("Il campo FirstName non deve essere vuoto");
					er.setErrorCode("003");
					er.setTag("FirstName");
					er.setBloccoPadre("Name");
					er.setValoreErrato("");
					setNumCol(firstName.sourceLocation(), er);
					writer.writeScartoRecord(er, dataset);
					esito = 1;
					if (runningOnIbm) return esito;
				}
				String strXnlNameType = firstName.getXnlNameType();
				// Any xnlNameType attribute, whatever its value, gives an 008 record.
				if (strXnlNameType != null) {    // il campo NON è previsto
					log.info("attributo xnlNameType del campo FirstName non previsto");
					er.setErrorCode("008");
					er.setTag("xnlNameType");
					er.setBloccoPadre("Name");
					er.setValoreErrato(firstName.getXnlNameType());
					setNumCol(firstName.sourceLocation(), er);
					writer.writeScartoRecord(er, dataset);
					esito = 1;
					if (runningOnIbm) return esito;
				}
				//8. MiddleNameType: campo MiddleName non previsto!
				for (NamePersonType.MiddleName middleName : name.getMiddleName()) {
					log.info("campo MiddleName non previsto");
					er.setErrorCode("008");
					er.setTag("MiddleName");
					er.setBloccoPadre("Name");
					er.setValoreErrato(middleName.getValue());
					setNumCol(middleName.sourceLocation(), er);
					writer.writeScartoRecord(er, dataset);
					esito = 1;
					if (runningOnIbm) return esito;
				}
				//9. LasTNameType
				NamePersonType.LastName lastName = name.getLastName();
				String strLastName = lastName.getValue();
				// As with FirstName, trimming makes a whitespace-only LastName count as empty.
				if (strLastName.trim().isEmpty()) {
					log.info("il campo LastName non deve essere vuoto");
					er.setErrorCode("003");
					er.setTag("LastName");
					er.setBloccoPadre("Name");
					er.setValoreErrato("");
					setNumCol(lastName.sourceLocation(), er);
					writer.writeScartoRecord(er, dataset);
					esito = 1;
					if (runningOnIbm) return esito;
				}
				strXnlNameType = lastName.getXnlNameType();
				if (strXnlNameType != null) {    // il campo NON è previsto
					log.info("attributo xnlNameType del campo LastName non previsto");
					er.setErrorCode("008");
					er.setTag("xnlNameType");
					er.setBloccoPadre("LastName");
					er.setValoreErrato(lastName.getXnlNameType());
					setNumCol(lastName.sourceLocation(), er);
					writer.writeScartoRecord(er, dataset);
					esito = 1;
					if (runningOnIbm) return esito;
				}

				//10. NamePrefix campo NamePrefix non previsto!
				NamePersonType.NamePrefix prefix = name.getNamePrefix();
				// NamePrefix is a single optional element, so null means it is absent and the
				// check passes.
				if (prefix != null) {
					log.info("campo NamePrefix non previsto");
					er.setErrorCode("008");
					er.setTag("NamePrefix");
					er.setBloccoPadre("Name");
					er.setValoreErrato(prefix.getValue());
					setNumCol(prefix.sourceLocation(), er);
					writer.writeScartoRecord(er, dataset);
					esito = 1;
					if (runningOnIbm) return esito;
				}
			}

			if (undocumentedAccount) {
				//11. AddressType: Address.CountryCode a IT, Address.AddressFree e AddressFix.City valorizzati a “UNDOCUMENTED”
				List<AddressType> lstAddresses = person.getAddress();
				// CountryCode, AddressFree and AddressFix are looked up by element name through
				// ControllerAddressType.getContentValue and cast to the expected type. Every error
				// in this loop is located at the Address element.
				for (AddressType address : lstAddresses) {
					Locator addressLoc = address.sourceLocation();
					CountryCodeType countryCode = ControllerAddressType.getContentValue(address, "CountryCode");
					if (countryCode != CountryCodeType.IT) {
						log.info("Il campo CountryCode deve valere IT per undocumentedAccount");
						er.setErrorCode("004");
						er.setTag("CountryCode");
						er.setBloccoPadre("Address");
						// String.valueOf turns a missing CountryCode into the text null instead of
						// throwing.
						er.setValoreErrato(String.valueOf(countryCode));
						setNumCol(addressLoc, er);
						writer.writeScartoRecord(er, dataset);
						esito = 1;
						if (runningOnIbm) return esito;
					}
					String strAddressFree = ControllerAddressType.getContentValue(address, "AddressFree");
					// A missing AddressFree passes. Only a present value other than exactly
					// UNDOCUMENTED, compared case-sensitively, is rejected.
					if (strAddressFree != null && !strAddressFree.equals("UNDOCUMENTED")) {
						log.info("Il campo AddressFree deve valere UNDOCUMENTED per undocumentedAccount = true");
						er.setErrorCode("004");
						er.setTag("AddressFree");
						er.setBloccoPadre("Address");
						er.setValoreErrato(strAddressFree);
						setNumCol(addressLoc, er);
						writer.writeScartoRecord(er, dataset);
						esito = 1;
						if (runningOnIbm) return esito;
					}
					AddressFixType addressFix = ControllerAddressType.getContentValue(address, "AddressFix");
					if (addressFix != null) {
						String strCity = addressFix.getCity();
						// Unlike AddressFree, a present AddressFix must carry a City. A null City
						// is rejected and reported as the text null.
						if (strCity == null || !strCity.equals("UNDOCUMENTED")) {
							log.info("Il campo City deve valere UNDOCUMENTED per undocumentedAccount = true");
							er.setErrorCode("004");
							er.setTag("City");
							er.setBloccoPadre("AddressFix");
							er.setValoreErrato(String.valueOf(strCity));
							setNumCol(addressLoc, er);
							writer.writeScartoRecord(er, dataset);
							esito = 1;
							if (runningOnIbm) return esito;
						}
					}
				}
			}

			//11. Nationality non è previsto, se c'è scartare
			List<CountryCodeType> lstCodes = person.getNationality();
			// Nationality is never allowed: each entry gives an 008 record at the person's
			// location.
			for (CountryCodeType codeType : lstCodes) {
				log.info("campo Nationality non previsto");
				er.setErrorCode("008");
				er.setTag("Nationality");
				er.setBloccoPadre(nomeBlocco);
				er.setValoreErrato(codeType.value());
				setNumCol(loc, er);
				writer.writeScartoRecord(er, dataset);
				esito = 1;
				if (runningOnIbm) return esito;
			}

			//13. BirthInfo: BirthDate campo obbigatorio
			PersonPartyType.BirthInfo birthInfo = person.getBirthInfo();
			if (birthInfo != null) {
				XMLGregorianCalendar date = birthInfo.getBirthDate();
				if (date != null) {
					int year = date.getYear();
					// Accepts years from 1900 up to the current year, both ends included: 1899 is
					// rejected, 1900 is accepted and any future year is rejected. An undefined
					// year, which XMLGregorianCalendar reports as
					// DatatypeConstants.FIELD_UNDEFINED, also falls outside the range. A missing
					// BirthInfo or BirthDate is not reported here.
					if (!(year >= 1900 && year <= getCurrentYear())) {
						log.info("campo BirthDate errato");
						er.setErrorCode("004");
						er.setTag("BirthDate");
						er.setBloccoPadre("BirthInfo");
						er.setValoreErrato(date.toXMLFormat());
						setNumCol(loc, er);
						writer.writeScartoRecord(er, dataset);
						esito = 1;
						if (runningOnIbm) return esito;
					}
				}
			}

			return esito;

		} catch (Exception e) {
			// The same exception is rethrown after logging, so callers still see the failure, and
			// no diagnostic record is written for it.
			log.error("Errore in eseguiControlloPersonPartyType");
			log.error(e);
			throw e;
		}
	}

	/**
	 * Read on each call from a calendar in the JVM's default time zone, so the upper bound for
	 * BirthDate follows the system clock.
	 */
	private static int getCurrentYear() {
		Calendar cal = GregorianCalendar.getInstance();
		return cal.get(Calendar.YEAR);
	}

	/**
	 * Copies the SAX locator's position into the error; with a null locator, the error keeps the
	 * line and column it already had.
	 */
	private static void setNumCol(Locator loc, Errore errore) {
		if (loc != null) {
			errore.setNumeroRiga(loc.getLineNumber());
			errore.setNumeroColonna(loc.getColumnNumber());
		}
	}

}
