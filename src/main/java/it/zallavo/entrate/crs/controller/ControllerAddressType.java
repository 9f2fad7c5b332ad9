/*
 * Checks the postal addresses in a parsed CRS message and reports each blank value as a rejection
 * record. The public entry point walks the first CRS body, handing each party's address list to a
 * private checker, which pulls the AddressFix and AddressFree parts out of the mixed content with
 * getContentValue. Every failure writes a record through the DiagnosticWriter and sets the
 * dataset's address outcome to 1. With runningOnIbm set, the walk stops after the first failing
 * section. Without it, the walk goes on so that every blank value is reported.
 */
package it.zallavo.entrate.crs.controller;

import it.zallavo.entrate.crs.bean.Dataset;
import it.zallavo.entrate.crs.bean.Errore;
import it.zallavo.entrate.crs.writer.DiagnosticWriter;

import java.util.Iterator;
import java.util.List;

import javax.xml.bind.JAXBElement;

import oecd.ties.commontypesfatcacrs.v1.AddressFixType;
import oecd.ties.commontypesfatcacrs.v1.AddressType;
import oecd.ties.crs.v1.AccountHolderType;
import oecd.ties.crs.v1.CRSOECD;
import oecd.ties.crs.v1.ControllingPersonType;
import oecd.ties.crs.v1.CorrectableAccountReportType;
import oecd.ties.crs.v1.CorrectableOrganisationPartyType;
import oecd.ties.crs.v1.CrsBodyType;
import oecd.ties.crs.v1.OrganisationPartyType;
import oecd.ties.crs.v1.PersonPartyType;
import oecd.ties.isocrstypes.v1.CountryCodeType;

import org.apache.log4j.Logger;
import org.xml.sax.Locator;

public class ControllerAddressType {

  private static Logger log = Logger.getLogger(ControllerCRS.class);


  /**
   * Visits the reporting FI first, then, for every account report in every reporting group, the
   * individual holder, the organisation holder and each controlling person's individual, in that
   * order. Returns the same dataset it was given, updated in place.
   */
  public static Dataset eseguiControlloAddressType(CRSOECD crsOECD, DiagnosticWriter writer, Dataset dataset, boolean runningOnIbm, String nomeFile) throws Exception {
    try {
      // Only the first CrsBody is checked. An empty body list throws IndexOutOfBoundsException,
      // which the catch below logs and rethrows.
      CrsBodyType crs = crsOECD.getCrsBody().get(0);

      CorrectableOrganisationPartyType reportingFI = crs.getReportingFI();
      controlloAddressType(reportingFI.getAddress(), reportingFI.getResCountryCode(), writer, dataset, "ReportingFI", runningOnIbm, nomeFile);
      // Early exit after each section: once a check has set the outcome to 1 and runningOnIbm is
      // true, later sections are skipped.
      if (dataset.getEsitoAddressType() == 1 && runningOnIbm) return dataset;
      for (CrsBodyType.ReportingGroup reportingGroup : crs.getReportingGroup()) {
        for (CorrectableAccountReportType correctableAccountReportType : reportingGroup.getAccountReport()) {
          AccountHolderType accountHolder = correctableAccountReportType.getAccountHolder();

          PersonPartyType individual = accountHolder.getIndividual();

          // A holder may be an individual, an organisation or both, so each is checked on its own
          // null test.
          if (individual != null) {
            List<AddressType> addressList = individual.getAddress();
            controlloAddressType(addressList, individual.getResCountryCode(), writer, dataset, "Individual", runningOnIbm, nomeFile);
            if (dataset.getEsitoAddressType() == 1 && runningOnIbm) return dataset;
          }

          OrganisationPartyType organisation = accountHolder.getOrganisation();

          if (organisation != null) {
            List<AddressType> addressList = organisation.getAddress();
            controlloAddressType(addressList, organisation.getResCountryCode(), writer, dataset, "Organisation", runningOnIbm, nomeFile);
            if (dataset.getEsitoAddressType() == 1 && runningOnIbm) return dataset;
          }

          for (ControllingPersonType controllingPersonType : correctableAccountReportType.getControllingPerson()) {
            PersonPartyType controllingPersonIndividual = controllingPersonType.getIndividual();

            if (controllingPersonIndividual != null) {
              List<AddressType> addressList = controllingPersonIndividual.getAddress();
              controlloAddressType(addressList, controllingPersonIndividual.getResCountryCode(), writer, dataset, "Individual", runningOnIbm, nomeFile);
              if (dataset.getEsitoAddressType() == 1 && runningOnIbm) return dataset;
            }
          }
        }
      }

      return dataset;

    } catch (Exception e) {
      log.error("Errore in eseguiControlloAddressType");
      log.error(e);

      throw e;
    }
  }

  /**
   * One Errore instance is reused for every failure in the list. Each write therefore sends the
   * fields set just before it, and a later failure overwrites an earlier one.
   */
  private static Dataset controlloAddressType(List<AddressType> addressList, List<CountryCodeType> resCountryCode, DiagnosticWriter writer, Dataset dataset, String bloccoPadre, boolean runningOnIbm, String nomeFile) throws Exception {
    try {
      Errore errore = new Errore();
      errore.setNomeFile(nomeFile);
      for (AddressType address : addressList) {
        Locator loc = address.sourceLocation();
        AddressFixType addressFixType = getContentValue(address, "AddressFix");
        // An address with no AddressFix element skips the City check entirely.
        if (addressFixType != null) {
          String city = addressFixType.getCity();
          // A null City and one made only of whitespace are both rejected with code 003. For a
          // null City, String.valueOf records the text "null" as the wrong value.
          if ((city == null) || (city.trim().isEmpty())) {
            log.info("Il campo City non può essere blank");
            errore.setErrorCode("003");
            errore.setTag("City");
            errore.setBloccoPadre("AddressFix");
            errore.setValoreErrato(String.valueOf(city));
            setNumCol(loc, errore);
            writer.writeScartoRecord(errore, dataset);
            dataset.setEsitoAddressType(1);
            // On IBM the first blank value ends the whole list. Otherwise later addresses are
            // still checked.
            if (runningOnIbm) return dataset;
          }
        }
        // AddressFree is checked independently of AddressFix, so a single address can produce two
        // records.
        String addressFree = getContentValue(address, "AddressFree");
        // An absent AddressFree is accepted. Only a present one that trims to "" is an error.
        if ((addressFree != null) && addressFree.trim().isEmpty()) {
          log.info("Il campo AddressFree non può essere blank");
          errore.setErrorCode("003");
          errore.setTag("AddressFree");
          errore.setBloccoPadre("Address");
          errore.setValoreErrato(String.valueOf(addressFree));
          setNumCol(loc, errore);
          writer.writeScartoRecord(errore, dataset);
          dataset.setEsitoAddressType(1);
          if (runningOnIbm) return dataset;
        }
      }
      return dataset;

    } catch (Exception e) {
      log.error("Errore in eseguiControlloAddressType");
      log.error(e);

      throw e;
    }
  }

  /**
   * Without a source locator, row and column are set to 0 so that a reused Errore carries no stale
   * position.
   */
  private static void setNumCol(Locator loc, Errore errore) {
    if (loc != null) {
      errore.setNumeroRiga(loc.getLineNumber());
      errore.setNumeroColonna(loc.getColumnNumber());
    } else {
      errore.setNumeroRiga(0);
      errore.setNumeroColonna(0);
    }
  }


  // Returns the value of the last content element whose local name matches paramName, or null.
  public static <T> T getContentValue(AddressType address, String paramName) {
    T valore = null;
    List<JAXBElement<?>> content = address.getContent();
    for (Iterator<JAXBElement<?>> iterator = content.iterator(); iterator.hasNext(); ) {
      JAXBElement<?> element = iterator.next();
      Object value = element.getValue();
      if (element.getName().getLocalPart().equals(paramName)) {
        // The cast is unchecked. A wrong T at the call site fails with ClassCastException only
        // where the caller assigns the result.
        valore = (T) value;
      }
    }
    return valore;
  }
}
