/*
 * Validates the ReportingFI block of the first CrsBody in a parsed CRS message. Each failed check
 * writes one discard record through the DiagnosticWriter, and the method returns 1 if any check
 * failed, else 0. The checks run in a fixed order: ResCountryCode, then the IN identifiers (a TIN
 * and an optional OICRID), then Name, and finally the DocSpec through ControllerDocSpec. The TIN,
 * the OICRID and the DocSpec are copied into the Dataset for later stages, and a single Errore is
 * reused for every record, each check overwriting its fields before writing.
 */
package it.zallavo.entrate.crs.controller;

import it.zallavo.entrate.crs.bean.Dataset;
import it.zallavo.entrate.crs.bean.Errore;
import it.zallavo.entrate.crs.util.CodiceFiscale;
import it.zallavo.entrate.crs.writer.DiagnosticWriter;
import it.zallavo.entrate.crs.writer.WriterException;

import java.util.List;

import oecd.ties.commontypesfatcacrs.v1.NameOrganisationType;
import oecd.ties.crs.v1.CRSOECD;
import oecd.ties.crs.v1.CorrectableOrganisationPartyType;
import oecd.ties.crs.v1.CrsBodyType;
import oecd.ties.crs.v1.OrganisationINType;
import oecd.ties.isocrstypes.v1.CountryCodeType;
import oecd.ties.stf.v4.DocSpecType;
import oecd.ties.stf.v4.OECDNameTypeEnumType;

import org.apache.log4j.Logger;
import org.xml.sax.Locator;

public class ControllerReportingFI {

  /**
   * Logger del programma.
   */
  private static Logger log = Logger.getLogger(ControllerCRS.class);

  /**
   * Lunghezza del tin.
   */
  private static final int LUNGHEZZA_TOT_IN = 11;

  
  /**
   * Identificativo per il tracciamento errori
   */
  public static final String TIPO_BLOCCO = "FI";

  /**
   * Expects crsOECD to hold at least one CrsBody with a ReportingFI. Any exception, including one
   * from the writer, is logged by the catch block and rethrown unchanged, so the caller gets no
   * partial result.
   */
  public static int eseguiControlloReportingFI(
      CRSOECD crsOECD, DiagnosticWriter writer, Dataset dataset, boolean runningOnIbm,String nomeFile)
      throws WriterException, Exception {
    try {
      // Only the first CrsBody is examined; an empty body list makes get(0) throw, which reaches
      // the catch below.
      CrsBodyType crs =
          crsOECD.getCrsBody().get(0);
      CorrectableOrganisationPartyType reportingFI = crs.getReportingFI();
      // Most records below are positioned at the ReportingFI element itself rather than at the
      // offending child element.
      Locator loc = reportingFI.sourceLocation();

      // legge sendingCompanyIN per eventuale controllo 14
      String sendingCompanyIN = crsOECD.getMessageSpec().getSendingCompanyIN();

      int result = 0;
      // Every check shares this Errore, so a field a later check does not set keeps its earlier
      // value.
      Errore errore = new Errore();
      errore.setNomeFile(nomeFile);

      // controllo 3 o 5
      List<CountryCodeType> resCountryCode = reportingFI.getResCountryCode();
      if (resCountryCode.isEmpty()) {
        // controllo 3
        log.info("campo ResCountryCode assente");
        errore.setErrorCode("003");
        errore.setTag("ResCountryCode");
        errore.setBloccoPadre("ReportingFI");
        errore.setValoreErrato("");
        setLocator(loc, errore);
        writer.writeScartoRecord(errore, dataset);
        result = 1;
        // With runningOnIbm the first failure ends validation; otherwise the method keeps going so
        // that every failure is recorded, and result stays 1.
        if (runningOnIbm) {
          return result;
        }
      }
      // controllo 5
      if (resCountryCode.size() > 1) {
        log.info("campo ResCountryCode non univoco");
        errore.setErrorCode("005");
        errore.setTag("ResCountryCode");
        errore.setBloccoPadre("ReportingFI");
        errore.setValoreErrato("");
        setLocator(loc, errore);
        writer.writeScartoRecord(errore, dataset);
        result = 1;
        if (runningOnIbm) {
          return result;
        }
      }
      // controllo 4
      if (!resCountryCode.isEmpty()) {
        // Only the first code is compared, so a list with IT followed by FR gets 005 above but no
        // 004 here.
        CountryCodeType primoResCountryCode = resCountryCode.get(0);
        if (primoResCountryCode != CountryCodeType.IT) {
          log.info("ResCountryCode errato");
          errore.setErrorCode("004");
          errore.setTag("ResCountryCode");
          errore.setBloccoPadre("ReportingFI");
          errore.setValoreErrato(primoResCountryCode.value());
          setLocator(loc, errore);
          writer.writeScartoRecord(errore, dataset);
          result = 1;
          if (runningOnIbm) {
            return result;
          }
        }
      }

      // campo IN: controlli 3, 5, 8, 9

      // gestione campo IN

      List<OrganisationINType> inList = reportingFI.getIN();

      // controllo 3
      if (inList.isEmpty()) {
        log.info("campo IN assente");
        errore.setErrorCode("003");
        errore.setTag("IN");
        errore.setBloccoPadre("ReportingFI");
        errore.setValoreErrato("");
        setLocator(loc, errore);
        writer.writeScartoRecord(errore, dataset);
        result = 1;
        if (runningOnIbm) {
          return result;
        }
      }

      // controllo 5
      if (inList.size() > 2) {
        log.info("Campo IN con molteplicitï¿½ maggiore di 2");
        errore.setErrorCode("005");
        errore.setTag("IN");
        errore.setBloccoPadre("ReportingFI");
        errore.setValoreErrato("");
        // Unlike the other IN checks, this record is positioned at the first IN element.
        setLocator(inList.get(0).sourceLocation(), errore);
        writer.writeScartoRecord(errore, dataset);
        result = 1;
        if (runningOnIbm) {
          return result;
        }
      }

      // These flags let a second TIN or OICRID be reported as 008, and let a missing TIN be
      // reported after the loop.
      boolean tinTrovato = false;
      boolean oicridTrovato = false;

      for (OrganisationINType in : inList) {
        String inValue = in.getValue();
        CountryCodeType issuedBy = in.getIssuedBy();
        // controllo 3
        if (issuedBy == null) {
          log.info("Attributo issuedBy del campo IN assente");
          errore.setErrorCode("003");
          errore.setTag("IN");
          errore.setBloccoPadre("ReportingFI");
          errore.setValoreErrato("");
          setLocator(loc, errore);
          writer.writeScartoRecord(errore, dataset);
          result = 1;
          if (runningOnIbm) {
            return result;
          }
        }
        // controllo 4
        else if (issuedBy != CountryCodeType.IT) {
          log.info("Attributo issuedBy del campo IN errato");
          errore.setErrorCode("004");
          errore.setTag("IN");
          errore.setBloccoPadre("ReportingFI");
          errore.setValoreErrato(issuedBy.value());
          setLocator(loc, errore);
          writer.writeScartoRecord(errore, dataset);
          result = 1;
          if (runningOnIbm) {
            return result;
          }
        }
        // controllo 3, attributo inType del campo IN
        String inType = in.getINType();

        // The INType check runs even when issuedBy already failed, so in full mode one IN entry
        // can produce several records.
        if (inType == null) {
          log.info("attributo INType del campo IN assente");
          errore.setErrorCode("003");
          errore.setTag("IN");
          errore.setBloccoPadre("ReportingFI");
          errore.setValoreErrato("");
          setLocator(loc, errore);
          writer.writeScartoRecord(errore, dataset);
          result = 1;
          if (runningOnIbm) {
            return result;
          }
        } else if (inType.equals("TIN")) {

          if (tinTrovato) {
            log.info("IN con INType=TIN duplicato");
            errore.setErrorCode("008");
            errore.setTag("IN");
            errore.setBloccoPadre("ReportingFI");
            errore.setValoreErrato("");
            setLocator(loc, errore);
            writer.writeScartoRecord(errore, dataset);
            result = 1;
            if (runningOnIbm) {
              return result;
            }
          }

          // setta il campo TINreportingFI del dataset
          dataset.setTinReportingFI(inValue);

          // The TIN is stored in the Dataset before its format is checked, and a later TIN
          // overwrites an earlier one, so the Dataset holds the last TIN seen even if it is
          // invalid.
          tinTrovato = true;

          // controllo 4
          if (inValue.length() != LUNGHEZZA_TOT_IN) {
            // A TIN must have exactly 11 characters. Only then is it passed to CodiceFiscale.isCF,
            // and only a TIN that passes both checks is compared with SendingCompanyIN.
            log.info("lunghezza campo IN errata");
            errore.setErrorCode("004");
            errore.setTag("IN");
            errore.setBloccoPadre("ReportingFI");
            errore.setValoreErrato(inValue);
            setLocator(loc, errore);
            writer.writeScartoRecord(errore, dataset);
            result = 1;
            if (runningOnIbm) {
              return result;
            }

          } else if (!CodiceFiscale.isCF(inValue)) {
            // controllo 6
            log.info("Codice fiscale IN formalmente errato");
            errore.setErrorCode("006");
            errore.setTag("IN");
            errore.setBloccoPadre("ReportingFI");
            errore.setValoreErrato(inValue);
            setLocator(loc, errore);
            writer.writeScartoRecord(errore, dataset);
            result = 1;
            if (runningOnIbm) {
              return result;
            }
          } else {

            // controllo 14
            if (sendingCompanyIN != null && !inValue.equals(sendingCompanyIN)) {
              // Runs only when SendingCompanyIN is present; the comparison is exact and
              // case-sensitive.
              log.info("Campo IN diverso da quello del campo SendingCompanyIN");
              errore.setErrorCode("014");
              errore.setTag("IN");
              errore.setBloccoPadre("ReportingFI");
              errore.setValoreErrato(inValue);
              setLocator(loc, errore);
              writer.writeScartoRecord(errore, dataset);
              result = 1;
              if (runningOnIbm) {
                return result;
              }
            }
          }

        } else if (inType.equals("OICRID")) {

          if (oicridTrovato) {
            // controllo 8
            log.info("IN con INType=OICRID duplicato");
            errore.setErrorCode("008");
            errore.setTag("IN");
            errore.setBloccoPadre("ReportingFI");
            errore.setValoreErrato("");
            setLocator(loc, errore);
            writer.writeScartoRecord(errore, dataset);
            result = 1;
            if (runningOnIbm) {
              return result;
            }
          }

          // setta il campo OICRIDreportingFI del dataset
          dataset.setOicridReportingFI(inValue);

          // Like the TIN, the OICRID is stored before validation, and the last one seen wins.
          oicridTrovato = true;

          // controllo 4
          if (inValue.isEmpty() || inValue.length() > LUNGHEZZA_TOT_IN) {
            // controllo 4
            log.info("Lunghezza secondo campo IN errata");
            // An OICRID must have 1 to 11 characters, all digits, since matches tests the whole
            // string. For example, 00123 passes, 123456789012 fails on length and 12A fails on
            // format, both with code 004.
            errore.setErrorCode("004");
            errore.setTag("IN");
            errore.setBloccoPadre("ReportingFI");
            errore.setValoreErrato(inValue);
            setLocator(loc, errore);
            writer.writeScartoRecord(errore, dataset);
            result = 1;
            if (runningOnIbm) {
              return result;
            }
          } else if (!inValue.matches("[0-9]*")) {

            // controllo 4
            log.info("Formato secondo campo IN errato");
            errore.setErrorCode("004");
            errore.setTag("IN");
            errore.setBloccoPadre("ReportingFI");
            errore.setValoreErrato(inValue);
            setLocator(loc, errore);
            writer.writeScartoRecord(errore, dataset);
            result = 1;
            if (runningOnIbm) {
              return result;
            }
          }
        } else {
          // Any INType other than exactly TIN or OICRID is reported, with the type itself as the
          // wrong value.
          log.info("attributo INType del campo IN errato");
          errore.setErrorCode("004");
          errore.setTag("IN");
          errore.setBloccoPadre("ReportingFI");
          errore.setValoreErrato(inType);
          setLocator(loc, errore);
          writer.writeScartoRecord(errore, dataset);
          result = 1;
          if (runningOnIbm) {
            return result;
          }
        }

      }
      // Also raised when only an OICRID is present. In full mode an empty IN list gets two 003
      // records: one for the empty list and one here.
      if (!tinTrovato) {
        // controllo 3
        log.info("IN con INType=TIN duplicato non trovato");
        errore.setErrorCode("003");
        errore.setTag("IN");
        errore.setBloccoPadre("ReportingFI");
        errore.setValoreErrato("");
        setLocator(loc, errore);
        writer.writeScartoRecord(errore, dataset);
        result = 1;
        if (runningOnIbm) {
          return result;
        }
      }

      // controllo 9
      if (inList.size() == 2) {
        // Check 9 applies only to exactly two entries. Equal values, such as the same number given
        // as both TIN and OICRID, are reported at the second IN.
        String in1 = inList.get(0).getValue();
        String in2 = inList.get(1).getValue();
        if (in1.equals(in2)) {
          log.info("ReportingFI: Primo campo IN uguale al secondo campo IN");
          errore.setErrorCode("009");
          errore.setTag("IN");
          errore.setBloccoPadre("ReportingFI");
          errore.setValoreErrato("");
          setLocator(inList.get(1).sourceLocation(), errore);
          writer.writeScartoRecord(errore, dataset);
          result = 1;
          if (runningOnIbm) {
            return result;
          }
        }
      }
      // gestione campo Name

      List<NameOrganisationType> nameList = reportingFI.getName();

      // controllo 3
      if (nameList.isEmpty()) {
        log.info("campo Name assente");
        errore.setErrorCode("003");
        errore.setTag("Name");
        errore.setBloccoPadre("ReportingFI");
        errore.setValoreErrato("");
        setLocator(loc, errore);
        writer.writeScartoRecord(errore, dataset);
        result = 1;
        if (runningOnIbm) {
          return result;
        }
      }
      // controllo 5
      else if (nameList.size() > 1) {
        log.info("campo Name non univoco");
        errore.setErrorCode("005");
        errore.setTag("Name");
        errore.setBloccoPadre("ReportingFI");
        errore.setValoreErrato("");
        setLocator(loc, errore);
        writer.writeScartoRecord(errore, dataset);
        result = 1;
        if (runningOnIbm) {
          return result;
        }
      } else {
        // Only a single Name reaches the value and nameType checks.
        NameOrganisationType name = nameList.get(0);
        String nameValue = name.getValue();

        // controllo 3
        if (nameValue.isEmpty() || nameValue.trim().equals("")) {
          // A value made only of spaces counts as empty.
          log.info("campo Name vuoto");
          errore.setErrorCode("003");
          errore.setTag("Name");
          errore.setBloccoPadre("ReportingFI");
          errore.setValoreErrato("");
          setLocator(loc, errore);
          writer.writeScartoRecord(errore, dataset);
          result = 1;
          if (runningOnIbm) {
            return result;
          }
        }

        // controlli 4 attributo nameType
        OECDNameTypeEnumType nameType = name.getNameType();

        // Only OECD_201 is rejected; a missing nameType compares unequal and passes.
        if (nameType == OECDNameTypeEnumType.OECD_201) {
          log.info("attributo nameType del campo Name errato");
          errore.setErrorCode("004");
          errore.setTag("Name");
          errore.setBloccoPadre("ReportingFI");
          errore.setValoreErrato(nameType.value());
          setLocator(loc, errore);
          writer.writeScartoRecord(errore, dataset);
          result = 1;
          if (runningOnIbm) {
            return result;
          }
        }
      }
      
      DocSpecType docSpec = reportingFI.getDocSpec();
      // ControllerDocSpec writes its own records, and its 1 is merged into result. In full mode it
      // runs even after earlier failures, and the DocSpec is stored in the Dataset whether or not
      // it passed.
      if (ControllerDocSpec.eseguiControlloDocSpec(crsOECD,docSpec, TIPO_BLOCCO, dataset, writer, runningOnIbm, nomeFile) == 1) {
        result = 1;
      }
      dataset.setDocSpecReportingFI(docSpec);
      
      return result;
    } catch (Exception e) {
      // Logs and rethrows, so the declared return value is never produced after an exception.
      log.error("Errore in eseguiControlloReportingFI");
      log.error(e);
      throw e;
    }
  }

  /**
   * Copies the SAX position when a locator exists. With a null locator the Errore keeps whatever
   * row and column an earlier check set.
   */
  private static void setLocator(Locator loc, Errore errore) {
    if (loc != null) {
      errore.setNumeroRiga(loc.getLineNumber());
      errore.setNumeroColonna(loc.getColumnNumber());
    }
  }
}
