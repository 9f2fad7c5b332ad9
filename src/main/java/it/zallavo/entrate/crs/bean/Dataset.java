/*
 * Carries results from one CRS check to later ones. ControllerAccountReport stores on it the list
 * of examined AccountReports, pairing each report's DocSpec with a fiscal code. The other fields
 * hold the year, the MessageSpec, the reporting FI identifiers and DocSpec, the holder and
 * controlling-person counters and two check outcomes. All of them are plain getters and setters
 * with no validation, so counters start at 0 and references at null.
 */
package it.zallavo.entrate.crs.bean;

import java.util.List;

import oecd.ties.crs.v1.MessageSpecType;
import oecd.ties.stf.v4.DocSpecType;

public class Dataset {

    private String anno;
    private MessageSpecType messageSpec;
    private String tinReportingFI;
    private String oicridReportingFI;
    private DocSpecType docSpecReportingFI;
    /**
     * Replaced as a whole by ControllerAccountReport at the end of its run. It stays null until
     * then, and keeps its previous value when that check returns early.
     */
    private List<DatasetAccountReport> accountReportList;
    private int accountHolderCount;
    private int controllingPersonCount;
    // esito esecuzione controllo blocco MessageSpec
    private int esitoMessageSpec;
    // esito confronto AddressType
    private int esitoAddressType;

    public String getAnno() {
        return anno;
    }

    public void setAnno(String anno) {
        this.anno = anno;
    }

    public void setEsitoMessageSpec(int esitoMessageSpec) {
        this.esitoMessageSpec = esitoMessageSpec;
    }

    public int getEsitoMessageSpec() {
        return esitoMessageSpec;
    }

    public String getTinReportingFI() {
        return tinReportingFI;
    }

    public void setTinReportingFI(String tinReportingFI) {
        this.tinReportingFI = tinReportingFI;
    }

    public void setEsitoAddressType(int esitoAddressType) {
        this.esitoAddressType = esitoAddressType;
    }

    public int getEsitoAddressType() {
        return esitoAddressType;
    }

    public String getOicridReportingFI() {
        return oicridReportingFI;
    }

    public void setOicridReportingFI(String oicridReportingFI) {
        this.oicridReportingFI = oicridReportingFI;
    }

    public void setDocSpecReportingFI(DocSpecType docSpecReportingFI) {
        this.docSpecReportingFI = docSpecReportingFI;
    }

    public DocSpecType getDocSpecReportingFI() {
        return docSpecReportingFI;
    }

    public void setAccountReportList(List<DatasetAccountReport> accountReportList) {
        this.accountReportList = accountReportList;
    }

    public List<DatasetAccountReport> getAccountReportList() {
        return accountReportList;
    }

    public MessageSpecType getMessageSpec() {
        return messageSpec;
    }

    public void setMessageSpec(MessageSpecType messageSpec) {
        this.messageSpec = messageSpec;
    }

    public int getAccountHolderCount() {
        return accountHolderCount;
    }

    public void setAccountHolderCount(int accountHolderCount) {
        this.accountHolderCount = accountHolderCount;
    }

    public int getControllingPersonCount() {
        return controllingPersonCount;
    }

    public void setControllingPersonCount(int controllingPersonCount) {
        this.controllingPersonCount = controllingPersonCount;
    }

    /**
     * Immutable pair recorded for each AccountReport. codiceFiscale is the value of the last TIN
     * issued by IT for an individual holder, or the last IT-issued IN of type "TIN" for an
     * organisation, or an empty string when no such identifier exists.
     */
    public static class DatasetAccountReport {

        private DocSpecType docSpecType;
        private String codiceFiscale;

        public DatasetAccountReport(DocSpecType docSpecType, String codiceFiscale) {
            this.docSpecType = docSpecType;
            this.codiceFiscale = codiceFiscale;
        }

        public DocSpecType getDocSpecType() {
            return docSpecType;
        }

        public String getCodiceFiscale() {
            return codiceFiscale;
        }

    }

}
