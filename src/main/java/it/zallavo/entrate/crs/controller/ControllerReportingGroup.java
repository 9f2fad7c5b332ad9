/*
 * Checks the ReportingGroup blocks of the first CrsBody: at most one block is allowed, and no
 * block may contain a Sponsor, an Intermediary or any PoolReport. Each failure is written as a
 * discard record on one reused Errore and makes the result 1. With runningOnIbm the method returns
 * at the first failure; otherwise it reports them all.
 */
package it.zallavo.entrate.crs.controller;

import it.zallavo.entrate.crs.bean.Dataset;
import it.zallavo.entrate.crs.bean.Errore;
import it.zallavo.entrate.crs.writer.DiagnosticWriter;
import it.zallavo.entrate.crs.writer.WriterException;

import java.util.List;

import oecd.ties.crs.v1.CRSOECD;
import oecd.ties.crs.v1.CorrectableOrganisationPartyType;
import oecd.ties.crs.v1.CrsBodyType;

import org.apache.log4j.Logger;
import org.xml.sax.Locator;

public class ControllerReportingGroup {
  /**
   * Logger di log4j.
   */
  private static Logger log = Logger.getLogger(ControllerReportingGroup.class);

  /**
   * metodo pubblico per l'esecuzione dei controlli sulla sezione ReportingGroup.
   * @param crsOECD
   * @param writer
   * @param dataset
   * @param runningOnIbm
   * @param nomeFile
   * @return
   * @throws WriterException
   * @throws Exception
   */
  public static int eseguiControlloReportingGroup(
      CRSOECD crsOECD, DiagnosticWriter writer, Dataset dataset, boolean runningOnIbm,String nomeFile)
      throws WriterException, Exception {
    try {
      // Reads only the first CrsBody; an empty body list throws, and the catch below logs and
      // rethrows.
      CrsBodyType crs =
          crsOECD.getCrsBody().get(0);
      List<CrsBodyType.ReportingGroup> reportingGroupList = crs.getReportingGroup();
      Errore errore = new Errore();
      errore.setNomeFile(nomeFile);
      // With no ReportingGroup at all, every check is skipped and the method returns 0.
      int esito = 0;
      
      // controllo 5
      if (reportingGroupList.size() > 1) {
        log.info("Blocco ReportingGroup non univoco");
        errore.setErrorCode("005");
        errore.setTag("ReportingGroup");
        errore.setBloccoPadre("CrsBody");
        // Positioned at the first group, and, unlike the per-group records, written with a null
        // Dataset.
        setNumCol(reportingGroupList.get(0).sourceLocation(), errore);
        writer.writeScartoRecord(errore, null);
        esito = 1;
        if (runningOnIbm) {
          return esito;
        }
      }

      //su ciascun blocco reportingGroup
      for (CrsBodyType.ReportingGroup reportingGroup : reportingGroupList) {
        // Every group is checked, including the extra ones already counted by check 5.
        Locator loc = reportingGroup.sourceLocation();

        // controllo 8 su Sponsor
        CorrectableOrganisationPartyType sponsor = reportingGroup.getSponsor();
        if (sponsor != null) {
          log.info("campo Sponsor non previsto");
          errore.setErrorCode("008");
          errore.setTag("Sponsor");
          errore.setBloccoPadre("ReportingGroup");
          setNumCol(loc, errore);
          writer.writeScartoRecord(errore, dataset);
          esito = 1;
          if (runningOnIbm) {
            return esito;
          }
        }

        // controllo 8 su Intermediary
        CorrectableOrganisationPartyType intermediary = reportingGroup.getIntermediary();
        if (intermediary != null) {
          log.info("campo Intermediary non previsto");
          errore.setErrorCode("008");
          errore.setTag("Intermediary");
          errore.setBloccoPadre("ReportingGroup");
          setNumCol(loc, errore);
          writer.writeScartoRecord(errore, dataset);
          esito = 1;
          if (runningOnIbm) {
            return esito;
          }
        }

        //controllo 8 su PoolReport
        if(!reportingGroup.getPoolReport().isEmpty()) {
          // A PoolReport list with any entries yields one record per group, not one per entry.
          log.info("Blocco PoolReport non previsto");
          errore.setErrorCode("008");
          errore.setTag("PoolReport");
          errore.setBloccoPadre("ReportingGroup");
          log.info("PoolReport");
          log.info("ReportingGroup");
          setNumCol(loc, errore);
          writer.writeScartoRecord(errore, dataset);
          esito = 1;
          if (runningOnIbm) {
            return esito;
          }
        }
      }

      return esito;
    } catch (Exception e) {
      // Logs and rethrows, so writer failures reach the caller unchanged.
      log.error("Errore in eseguiControlloReportingGroup");
      log.error(e);
      throw e;
    }
  }

  /**
   * viene settata il locator a 0 se non presente.
   * @param loc
   * @param errore
   */
  private static void setNumCol(Locator loc, Errore errore)
  {
    // A missing locator resets row and column to 0, so a position set by an earlier check does not
    // carry over on the shared Errore.
    if(loc!=null)
    {
      errore.setNumeroRiga(loc.getLineNumber());
      errore.setNumeroColonna(loc.getColumnNumber());    
    }
    else
    {
      errore.setNumeroRiga(0);
      errore.setNumeroColonna(0);
    }
  }
}
