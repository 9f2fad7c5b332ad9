/*
 * Static helpers over a parsed CRS message and OECD document-type codes. They read the IN
 * identifiers of the first CrsBody's ReportingFI, left-pad strings with zeros, separate OECD0 to
 * OECD3 from OECD10 to OECD13, and map each of the latter onto its counterpart.
 */
package it.zallavo.entrate.crs.controller;

import java.util.List;

import oecd.ties.crs.v1.CRSOECD;
import oecd.ties.crs.v1.CrsBodyType;
import oecd.ties.crs.v1.OrganisationINType;
import oecd.ties.stf.v4.OECDDocTypeIndicEnumType;

public class CrsCommons {

  /**
   * Restituisce vero se il campo IN del blocco ReportingFI contiene piu' di un valore.
   * 
   * @param crsOECD
   * @return
   */
  public static boolean presenteOICR(CRSOECD crsOECD) {

    // Counts entries without looking at INType, so two TIN entries also give true; an empty body
    // list throws.
    return crsOECD.getCrsBody().get(0).getReportingFI().getIN().size() > 1;
  }

  /**
   * Riempie una stringa di zeri prima del valore fino a giungere alla lunghezza indicata.
   * 
   * @param value
   * @param length
   * @return
   */
  public static String riempiZeriPrima(String value, int length) {
    if (value.length() == length) {
      return value;
    }
    StringBuilder sb = new StringBuilder(value);
    // A value already at least as long as length comes back unchanged because the loop never runs.
    // For example, riempiZeriPrima("123", 5) gives 00123, while riempiZeriPrima("123456", 4) gives
    // 123456.
    while (sb.length() < length) {
      sb.insert(0, "0");
    }
    return sb.toString();
  }
  
  /**
   * restiruisce il valore del campo IN del blocco ReportingFI
   * 
   * se presente restituisce l'id OICR altrimenti il TIN.
   * 
   * @param crsOECD
   * @return
   */
  public static String getInReportingFI(CRSOECD crsOECD) {
    String result = null;
    List<OrganisationINType> list =
        crsOECD.getCrsBody().get(0).getReportingFI().getIN();
    for (OrganisationINType in : list) {
      // An OICRID is returned as soon as it is met; otherwise the last TIN is returned, or null if
      // neither is present. Putting the constant first makes a null INType simply not match.
      if ("OICRID".equals(in.getINType())) {
        return in.getValue();
      } else if ("TIN".equals(in.getINType())) {
        result = in.getValue();
      }
    }
    return result;
  }
  
  /**
   * Distingue i tipi documento OECD0-OECD3 da quelli OECD10-OECD13.
   *
   * @param docTypeIndic
   * @return <code>true</code> se il tipo documento e' OECD0, OECD1, OECD2 o OECD3.
   */
  static boolean diTest(OECDDocTypeIndicEnumType docTypeIndic) {
    // Constants not listed fall to default and give false, as do OECD10 to OECD13; a null argument
    // throws NullPointerException at the switch.
    switch (docTypeIndic) {
      case OECD_0:
      case OECD_1:
      case OECD_2:
      case OECD_3:
        return true;
      case OECD_10:
      case OECD_11:
      case OECD_12:
      case OECD_13:
        return false;
      default:

        break;
    }
    return false;
  }
  
  /**
   * Indica se il blocco ReportingGroup di input e' vuoto.
   *
   * @param reportingGroup
   * @return sempre <code>false</code>.
   */
 public static boolean isEmpty(CrsBodyType.ReportingGroup reportingGroup) {
  // Ignores its argument and always returns false.
  return false;
}

  /**
   * equivale al tipo documento equivalente in ambiente di produzione.
   *
   * @param docTypeIndic
   * @return documento equivalente in produzione.
   */
  public static OECDDocTypeIndicEnumType
      valoreTestEquivalente(OECDDocTypeIndicEnumType docTypeIndic) {
    OECDDocTypeIndicEnumType result = docTypeIndic;
    // Codes outside OECD10 to OECD13 are returned unchanged: OECD_11 becomes OECD_1, while OECD_1
    // stays OECD_1.
    switch (result) {
      case OECD_10:
        result = OECDDocTypeIndicEnumType.OECD_0;
        break;
      case OECD_11:
        result = OECDDocTypeIndicEnumType.OECD_1;
        break;
      case OECD_12:
        result = OECDDocTypeIndicEnumType.OECD_2;
        break;
      case OECD_13:
        result = OECDDocTypeIndicEnumType.OECD_3;
        break;
      default:
        break;
    }
    return result;
  }

}
