/*
 * Validates the AccountReport blocks of every ReportingGroup in the first CrsBody of a parsed CRS
 * message and records one summary entry per report on the shared Dataset. The method walks the
 * groups and then the reports inside them. It applies local rules on account number, holder type,
 * controlling persons and balance. It delegates DocSpec, individual and organisation checks to the
 * other controllers and folds any result of 1 from them into its own. Each failing rule fills one
 * shared Errore and hands it to the DiagnosticWriter; with runningOnIbm the method returns on the
 * first failure, otherwise it carries on and returns 1 at the end.
 */
package it.zallavo.entrate.crs.controller;

import it.zallavo.entrate.crs.bean.Dataset;
import it.zallavo.entrate.crs.bean.Errore;
import it.zallavo.entrate.crs.writer.DiagnosticWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import oecd.ties.commontypesfatcacrs.v1.AcctNumberTypeEnumType;
import oecd.ties.commontypesfatcacrs.v1.MonAmntType;
import oecd.ties.commontypesfatcacrs.v1.TINType;
import oecd.ties.crs.v1.AccountHolderType;
import oecd.ties.crs.v1.CRSOECD;
import oecd.ties.crs.v1.ControllingPersonType;
import oecd.ties.crs.v1.CorrectableAccountReportType;
import oecd.ties.crs.v1.CrsAcctHolderTypeEnumType;
import oecd.ties.crs.v1.CrsBodyType;
import oecd.ties.crs.v1.CrsMessageTypeIndicEnumType;
import oecd.ties.crs.v1.FIAccountNumberType;
import oecd.ties.crs.v1.OrganisationINType;
import oecd.ties.crs.v1.OrganisationPartyType;
import oecd.ties.crs.v1.PersonPartyType;
import oecd.ties.isocrstypes.v1.CountryCodeType;
import oecd.ties.stf.v4.DocSpecType;
import oecd.ties.stf.v4.OECDDocTypeIndicEnumType;

import org.apache.log4j.Logger;
import org.xml.sax.Locator;

public class ControllerAccountReport {
	
	private static Logger log = Logger.getLogger(ControllerAccountReport.class);

	/**
	 * controller di controlli sui blocchi AccountReport dei ReportingGroup
	 * 
	 * @param crsOECD      oggetto che contiene i dati da controllare
	 * @param writer       oggetto usato per scrivere errori bloccanti
	 * @param dataset      riceve la lista degli AccountReport esaminati
	 * @param runningOnIbm flag per indicare se l'esame del record deve
	 *                     interrompersi non appena si riscontra il primo errore
	 *                     (true) oppure no (false)
	 * @param nomeFile     nome del file esaminato
	 * @return int result , ammette 0 se i controlli sono corretti, 1 altrimenti 
	 * @throws Exception
	 */

	public static int eseguiControlloReportingGroupAccountReport(CRSOECD crsOECD, DiagnosticWriter writer, Dataset dataset, boolean runningOnIbm, String nomeFile) throws Exception {
		// Any exception raised inside this block is logged and then rethrown unchanged. Examples
		// are an IndexOutOfBoundsException from an empty CrsBody list, or a NullPointerException
		// when AccountNumber, AccountHolder or AccountBalance is absent.
		try {
			// Only the first CrsBody is examined; any further bodies are not checked here.
			CrsBodyType crs = crsOECD.getCrsBody().get(0);
			CrsMessageTypeIndicEnumType messageTypeIndic = crsOECD.getMessageSpec().getMessageTypeIndic();
			// A single Errore instance serves every error in the run. Each rule overwrites code,
			// tag, parent and value, but row and column change only when a locator is available,
			// so otherwise they keep the previous error's position.
			Errore errore = new Errore();
			errore.setNomeFile(nomeFile);
			int result = 0;
			// Gets one entry for each report that reaches the end of its checks, including reports
			// that had errors when runningOnIbm is false.
			List<Dataset.DatasetAccountReport> listaAccountReport = new ArrayList<Dataset.DatasetAccountReport>();
			for (CrsBodyType.ReportingGroup reportingGroup : crs.getReportingGroup()) {
				List<CorrectableAccountReportType> accountReportList = reportingGroup.getAccountReport();

				// controllo AccountReport non deve esistere con MessageTypeIndic CRS703
				if (messageTypeIndic == CrsMessageTypeIndicEnumType.CRS_703 && !accountReportList.isEmpty()) {
					// Writes one 008 diagnostic per AccountReport present, each placed at that
					// report's own position.
					log.info("Blocco AccountReport non previsto con MessageTypeIndic = 'CRS703'");
					errore.setErrorCode("008");
					errore.setTag("AccountReport");
					errore.setBloccoPadre("ReportingGroup");
					errore.setValoreErrato("");
					for (CorrectableAccountReportType accountReport : accountReportList) {
						Locator loc = accountReport.sourceLocation();
						if (loc != null) {
							errore.setNumeroRiga(loc.getLineNumber());
							errore.setNumeroColonna(loc.getColumnNumber());
						}
						writer.writeScartoRecord(errore, null);
					}
					result = 1;
					if (runningOnIbm) {
						return result;
					}
				}

				// controllo AccountReport obbligatorio
				boolean obbligatorio = false;
				// Reports are mandatory for CRS701, and for CRS702 only when the ReportingFI
				// DocTypeIndic maps to OECD_0 through CrsCommons.valoreTestEquivalente. With
				// CRS703 the flag stays false.
				if (messageTypeIndic == CrsMessageTypeIndicEnumType.CRS_701) {
					obbligatorio = true;
				}
				if (messageTypeIndic == CrsMessageTypeIndicEnumType.CRS_702) {
					if (CrsCommons.valoreTestEquivalente(crs.getReportingFI().getDocSpec().getDocTypeIndic()) == OECDDocTypeIndicEnumType.OECD_0) {
						obbligatorio = true;
					}
				}
				if (obbligatorio && accountReportList.isEmpty()) {
					log.info("Blocco AccountReport assente");
					errore.setErrorCode("003");
					errore.setTag("AccountReport");
					errore.setBloccoPadre("ReportingGroup");
					errore.setValoreErrato("");
					// With no report to point at, the 003 error is placed at the ReportingGroup
					// element.
					Locator loc = reportingGroup.sourceLocation();
					if (loc != null) {
						errore.setNumeroRiga(loc.getLineNumber());
						errore.setNumeroColonna(loc.getColumnNumber());
					}
					writer.writeScartoRecord(errore, null);
					result = 1;
					if (runningOnIbm) {
						return result;
					}
				}

				for (CorrectableAccountReportType accountReport : accountReportList) {

					String codiceFiscale = "";

					Locator loc = accountReport.sourceLocation();

					FIAccountNumberType accountNumber = accountReport.getAccountNumber();
					// Comparing with Boolean.TRUE makes an absent UndocumentedAccount count as
					// false. The flag is passed only to the check of an individual account holder.
					boolean isUndocumentedAccount = (accountNumber.isUndocumentedAccount() == Boolean.TRUE);

					DocSpecType docSpec = accountReport.getDocSpec();
					// DocSpec validation is delegated with block type "AR". A return of 1 marks
					// the run as failed, but the remaining rules for this report still run unless
					// runningOnIbm is true.
					if (ControllerDocSpec.eseguiControlloDocSpec(crsOECD, docSpec, TIPO_BLOCCO, dataset, writer, runningOnIbm, nomeFile) == 1) {
						result = 1;
						if (runningOnIbm) {
							return result;
						}
					}

					// controllo AccountNumber in base ad AcctNumberType, se presente
					String accountNumberValue = accountNumber.getValue();
					AcctNumberTypeEnumType acctNumberType = accountNumber.getAcctNumberType();

					// The number format and the NANUM rule are checked only when AcctNumberType is
					// present; types other than OECD601 and OECD603 get no format check.
					if (acctNumberType != null) {
						switch (acctNumberType) {
						// controllo AccountNumber se IBAN
						case OECD_601:
							// matches requires the whole value to fit: two capital letters, two
							// digits, then 1 to 30 capitals or digits, so 5 to 34 characters in
							// all. For example "AB12C" passes, while any lowercase letter or space
							// fails.
							if (!accountNumberValue.matches("[A-Z]{2}[0-9]{2}[0-9A-Z]{1,30}")) {
								log.info("campo AccountNumber non valido come IBAN");
								errore.setErrorCode("004");
								errore.setTag("AccountNumber");
								errore.setBloccoPadre("AccountReport");
								errore.setValoreErrato(accountNumberValue);
								setNumCol(loc, errore);
								writer.writeScartoRecord(errore, dataset);
								result = 1;
								if (runningOnIbm) {
									return result;
								}
							}
							break;
						// controllo AccountNumber se ISIN
						case OECD_603:
							// The value must be exactly 12 characters: two capitals, nine capitals
							// or digits, and a final digit. "AB12345678C9" passes, and an
							// 11-character value fails.
							if (!accountNumberValue.matches("[A-Z]{2}[0-9A-Z]{9}[0-9]")) {
								log.info("campo AccountNumber non valido come ISIN");
								errore.setErrorCode("004");
								errore.setTag("AccountNumber");
								errore.setBloccoPadre("AccountReport");
								errore.setValoreErrato(accountNumberValue);
								setNumCol(loc, errore);
								writer.writeScartoRecord(errore, dataset);
								result = 1;
								if (runningOnIbm) {
									return result;
								}
							}
							break;
						default:
							break;
						}
						// controllo AcctNumberType
						if (accountNumberValue.equals("NANUM") &&
								acctNumberType != AcctNumberTypeEnumType.OECD_605) {
							// This rule runs independently of the format check above. "NANUM"
							// tagged OECD601 first fails the IBAN pattern, because its third and
							// fourth characters are letters, and then also gets this 004 on
							// AcctNumberType, giving two diagnostics when runningOnIbm is false.
							log.info("campo AcctNumberType non valido, con accountNumber uguale a 'NANUM' deve valere OECD605");
							errore.setErrorCode("004");
							errore.setTag("AcctNumberType");
							errore.setBloccoPadre("AccountReport");
							errore.setValoreErrato(acctNumberType.value());
							setNumCol(loc, errore);
							writer.writeScartoRecord(errore, dataset);
							result = 1;
							if (runningOnIbm) {
								return result;
							}
						}
					}

					// controllo corretta compilazione dei campi di AccountHolder, sia
					// che esso sia di tipo Individual che di tipo Organisation
					AccountHolderType accountHolder = accountReport.getAccountHolder();
					// An individual holder is validated with the undocumented flag. Its IT-issued
					// TIN then supplies the fiscal code stored for this report.
					PersonPartyType individual = accountHolder.getIndividual();
					if (individual != null) {
						int esitoPersonPartyType = ControllerPersonPartyType.eseguiControlloPersonPartyType(individual, "Individual", writer, dataset, runningOnIbm, nomeFile, isUndocumentedAccount);
						if (esitoPersonPartyType == 1) {
							result = 1;
							if (runningOnIbm) {
								return result;
							}
						}
						// A later TIN issued by IT overwrites an earlier one; if there is none,
						// codiceFiscale stays empty.
						for (TINType tin : individual.getTIN()) {
							if (tin.getIssuedBy() == CountryCodeType.IT) {
								codiceFiscale = tin.getValue();
							}
						}
					}

					OrganisationPartyType organisation = accountHolder.getOrganisation();
					if (organisation != null) {
						int esitoOrganisationPartyType = ControllerOrganisationPartyType.eseguiControlloOrganisationPartyType(organisation, "Organisation", writer, dataset, runningOnIbm, nomeFile);
						if (esitoOrganisationPartyType == 1) {
							result = 1;
							if (runningOnIbm) {
								return result;
							}
						}
						// Only an IN issued by IT whose INType is exactly "TIN" is taken. This
						// assignment runs after the individual loop, so it would replace a code
						// found there.
						for (OrganisationINType in : organisation.getIN()) {
							String inType = in.getINType();
							CountryCodeType issuedBy = in.getIssuedBy();
							if (issuedBy == CountryCodeType.IT && inType != null && inType.equals("TIN")) {
								codiceFiscale = in.getValue();
							}
						}
					}

					List<ControllingPersonType> controllingPersonList = accountReport.getControllingPerson();

					// controllo corretta compilazione del blocco ControllingPerson quando
					// AccountHolder, e' di tipo Organisation
					if (accountHolder.getOrganisation() != null) {

						// The holder type is read only in this branch, so the CRS101, CRS102 and
						// CRS103 rules apply only to organisation holders.
						CrsAcctHolderTypeEnumType acctHolderType = accountHolder.getAcctHolderType();

						// controllo ControllingPerson non deve esistere per determinati AcctHolderType
						if (acctHolderType == CrsAcctHolderTypeEnumType.CRS_102 ||
								acctHolderType == CrsAcctHolderTypeEnumType.CRS_103) {
							// Each ControllingPerson under CRS102 or CRS103 produces its own 008,
							// placed at that person's position.
							for (ControllingPersonType controllingPerson : controllingPersonList) {
								log.info("Campo ControllingPerson non previsto con AcctHolderType = " + acctHolderType);
								errore.setErrorCode("008");
								errore.setTag("ControllingPerson");
								errore.setBloccoPadre("AccountReport");
								errore.setValoreErrato("");
								setNumCol(controllingPerson.sourceLocation(), errore);
								writer.writeScartoRecord(errore, dataset);
								result = 1;
								if (runningOnIbm) {
									return result;
								}
							}
						}

						// controllo ControllingPerson obbligatorio con AcctHolderType CRS101
						if (acctHolderType == CrsAcctHolderTypeEnumType.CRS_101 &&
								controllingPersonList.isEmpty()) {
							// The 003 error is placed at the AccountHolder element, since there is
							// no ControllingPerson to point at.
							log.info("Campo ControllingPerson obbligatorio con AcctHolderType = " + acctHolderType);
							errore.setErrorCode("003");
							errore.setTag("ControllingPerson");
							errore.setBloccoPadre("AccountReport");
							errore.setValoreErrato("");
							setNumCol(accountHolder.sourceLocation(), errore);
							writer.writeScartoRecord(errore, dataset);
							result = 1;
							if (runningOnIbm) {
								return result;
							}
						}
					}

					// controllo ControllingPerson non deve esistere per AccountHolder di tipo
					// Individual
					if (accountHolder.getIndividual() != null) {
						// Writes one 008 per ControllingPerson, as with CRS102 and CRS103 above.
						for (ControllingPersonType controllingPerson : controllingPersonList) {
							log.info("Campo ControllingPerson non previsto con AccountHolder di tipo individual");
							errore.setErrorCode("008");
							errore.setTag("ControllingPerson");
							errore.setBloccoPadre("AccountReport");
							errore.setValoreErrato("");
							setNumCol(controllingPerson.sourceLocation(), errore);
							writer.writeScartoRecord(errore, dataset);
							result = 1;
							if (runningOnIbm) {
								return result;
							}
						}

					}

					// controllo corretta compilazione dei campi di ControllingPerson /
					// Individual
					for (ControllingPersonType controllingPerson : controllingPersonList) {
						// Every ControllingPerson is validated as an individual, with the
						// undocumented flag always false, even when the rules above already
						// rejected it. So a single person can produce both a 008 and its own field
						// errors.
						int esitoPersonPartyType = ControllerPersonPartyType.eseguiControlloPersonPartyType(controllingPerson.getIndividual(), "Individual", writer, dataset, runningOnIbm, nomeFile, false);
						if (esitoPersonPartyType == 1) {
							result = 1;
							if (runningOnIbm) {
								return result;
							}
						}
					}

					// controllo campo AccountBalance
					MonAmntType accountBalance = accountReport.getAccountBalance();
					// The negative-balance and closed-account checks exclude each other. A balance
					// of -3 gives only 004, 0 on a closed account passes, and 5 on a closed
					// account gives 007.
					if (accountBalance.getValue().signum() < 0) {
						log.info("campo AccountBalance minore di 0");
						errore.setErrorCode("004");
						errore.setTag("AccountBalance");
						errore.setBloccoPadre("AccountReport");
						errore.setValoreErrato(accountBalance.getValue().toString());
						setNumCol(accountBalance.sourceLocation(), errore);
						writer.writeScartoRecord(errore, dataset);
						result = 1;
						if (runningOnIbm) {
							return result;
						}
					} else
						// controllo diversita' AccountBalance da 0 con account gia' chiuso
						if (accountNumber.isClosedAccount() == Boolean.TRUE &&
								accountBalance.getValue().signum() != 0) {
							log.info("campo AccountBalance diverso da 0 con account chiuso");
							errore.setErrorCode("007");
							errore.setTag("AccountBalance");
							errore.setBloccoPadre("AccountReport");
							errore.setValoreErrato(accountBalance.getValue().toString());
							setNumCol(accountBalance.sourceLocation(), errore);
							writer.writeScartoRecord(errore, dataset);
							result = 1;
							if (runningOnIbm) {
								return result;
							}
						}

					// aggiunta elemento correntemente analizzato ad una lista di oggetti
					// DatasetAccountReport, per uso in controlli successivi
					listaAccountReport.add(new Dataset.DatasetAccountReport(docSpec, codiceFiscale));
				}
			}
			// This line is reached only when the method did not return early. With runningOnIbm
			// and an error, the dataset keeps the list it had before.
			dataset.setAccountReportList(listaAccountReport);
			return result;
		} catch (Exception e) {
			// After logging, the same exception is rethrown, so callers see the original failure
			// and no result is returned.
			log.error("Errore in eseguiControlloReportingGroupAccountReport");
			log.error(e);
			throw e;
		}
	}

	/**
	 * Block-type code passed to ControllerDocSpec along with the DocSpec of each AccountReport.
	 */
	public static final String TIPO_BLOCCO = "AR";

	/**
	 * Copies the locator's row and column into the shared Errore. With a null locator the previous
	 * values are kept.
	 */
	private static void setNumCol(Locator loc, Errore errore) {
		if (loc != null) {
			errore.setNumeroRiga(loc.getLineNumber());
			errore.setNumeroColonna(loc.getColumnNumber());
		}
	}

	private static HashMap<String, ArrayList<String>> mappaConEsito1() {
		ArrayList<String> listHashMap = new ArrayList<>();
		listHashMap.add("1");
		HashMap<String, ArrayList<String>> hashMap = new HashMap<>();
		hashMap.put("esito", listHashMap);
		return hashMap;
	}
}
