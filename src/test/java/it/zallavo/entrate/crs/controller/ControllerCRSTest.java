/*
 * Validates variants of the example file esempi/CRS701_valido.xml through ControllerCRS, as the
 * start joins it, and checks the records written by the real DiagnosticWriter.
 */
package it.zallavo.entrate.crs.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import it.zallavo.entrate.crs.bean.CampiUtili;
import it.zallavo.entrate.crs.writer.DiagnosticWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ControllerCRSTest {

	/**
	 * Matches the sample file's DocTypeIndic and DocRefId pair exactly, newline and tabs included,
	 * so varia finds it; tests change the indicator or append a sibling right after this fragment.
	 */
	private static final String DOC_SPEC_AR2 = "<stf:DocTypeIndic>OECD1</stf:DocTypeIndic>\n\t\t\t\t\t<stf:DocRefId>IT202501234567897AR0000000002</stf:DocRefId>";

	/**
	 * Read once for the whole class; strings are immutable, so each test builds its variant with
	 * replace and no test sees another's change.
	 */
	private static String esempio;

	/**
	 * JUnit gives each test a fresh folder and deletes it afterwards, so the files written by
	 * esegui never collide between runs.
	 */
	@Rule
	public TemporaryFolder cartella = new TemporaryFolder();

	/**
	 * Return code of the most recent esegui call; every call overwrites it, so read it right after
	 * the call being checked.
	 */
	private int esito;

	/**
	 * Text of the second output of the most recent call; it is empty when the controller never
	 * opened or wrote that output.
	 */
	private String statistiche;

	@BeforeClass
	public static void leggiEsempio() throws Exception {
		esempio = new String(Files.readAllBytes(Paths.get("esempi", "CRS701_valido.xml")), StandardCharsets.UTF_8);
	}

	/**
	 * Runs one check and returns the first output, the discard and outcome records. The XML is
	 * both written to a temporary file and passed as content, while the short name is fixed to
	 * prova.xml, which is why every expected record says file=prova.xml. Two separate streams keep
	 * the first output and the statistics apart, although the command-line start sends both to
	 * standard output.
	 */
	private String esegui(final String xml, final String sistema) throws Exception {
		final File file = cartella.newFile();
		Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		final CampiUtili campiUtili = new CampiUtili();
		campiUtili.setFileContent(xml);
		campiUtili.setFileName(file.getPath());
		campiUtili.setNomeFile("prova.xml");
		campiUtili.setSistema(sistema);
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final ByteArrayOutputStream out2 = new ByteArrayOutputStream();
		esito = new ControllerCRS(new DiagnosticWriter(out), new DiagnosticWriter(out2)).eseguiControllo(campiUtili);
		statistiche = out2.toString("UTF-8");
		return out.toString("UTF-8");
	}

	/**
	 * The assertion fails the test when the sample no longer contains the fragment; without it
	 * replace would return the unchanged sample and the test would check a valid file.
	 */
	private static String varia(final String da, final String a) {
		assertTrue(da, esempio.contains(da));
		return esempio.replace(da, a);
	}

	/**
	 * Parameter order is (sistema, xml), the reverse of esegui; it is used where only the return
	 * code matters, mostly for files expected to pass.
	 */
	private int esito(final String sistema, final String xml) throws Exception {
		esegui(xml, sistema);
		return esito;
	}

	/** Esegue il controllo completo e verifica lo scarto del file con i record attesi. */
	private void scarto(final String xml, final String... attesi) throws Exception {
		// An empty sistema selects the full check, which collects every error; the fragments are
		// matched with contains, so each may be any part of a record line.
		final String uscita = esegui(xml, "");
		for (final String atteso : attesi) {
			assertTrue(uscita, uscita.contains(atteso));
		}
		assertTrue(uscita, uscita.contains("ESITO;SCARTATO;"));
		assertEquals(1, esito);
	}

	@Test
	public void fileValidoInEntrambiISistemi() throws Exception {
		// Lines end with System.lineSeparator, so carriage returns are removed before the exact
		// comparison to keep it valid on any platform.
		String uscita = esegui(esempio, "");
		assertEquals(0, esito);
		assertEquals("ESITO;OK;anno=2025;tinReportingFI=01234567897;oicridReportingFI=;accountHolder=2;controllingPerson=1\n"
				+ "FINE;file=prova.xml\n", uscita.replace("\r", ""));
		// A passing file gives the header written by open2 followed by one row with the same
		// figures as the outcome line, the absent OICRID being an empty field.
		assertEquals("STATISTICHE;anno;tinReportingFI;oicridReportingFI;accountHolder;controllingPerson\n2025;01234567897;;2;1\n",
				statistiche.replace("\r", ""));

		uscita = esegui(esempio, "IBM");
		assertEquals(0, esito);
		// In IBM mode the test expects the same OK outcome but no closing FINE line.
		assertTrue(uscita, uscita.startsWith("ESITO;OK;anno=2025;") && !uscita.contains("FINE"));
	}

	@Test
	public void ibmSiFermaAlPrimoErroreIlControlloCompletoLiRaccoglieTutti() throws Exception {
		// Changing the last digit of SendingCompanyIN should give two records: code 006 on the
		// sending company and code 014 on the ReportingFI IN, which still holds the original
		// value.
		final String xml = varia("<crs:SendingCompanyIN>01234567897", "<crs:SendingCompanyIN>01234567898");
		final String completo = "SCARTO;file=prova.xml;riga=3;colonna=19;bloccoPadre=MessageSpecType;tag=SendingCompanyIN;codice=006;valore=01234567898";
		scarto(xml, completo, "bloccoPadre=ReportingFI;tag=IN;codice=014;valore=01234567897", "FINE;file=prova.xml");
		// A failed file leaves the second output empty, not even the header line.
		assertEquals("", statistiche);

		final String uscita = esegui(xml, "IBM");
		assertEquals(1, esito);
		// IBM mode must stop after the first record: it starts with the same SendingCompanyIN
		// record, with neither the 014 record nor FINE.
		assertTrue(uscita, uscita.startsWith(completo) && !uscita.contains("codice=014") && !uscita.contains("FINE"));
	}

	@Test
	public void erroreStrutturaleConRigaEColonna() throws Exception {
		// The regex also removes the whitespace before the element, and the structural record is
		// expected with a real row and column and an empty value.
		scarto(esempio.replaceFirst("\\s*<crs:MessageType>CRS</crs:MessageType>", ""),
				"STRUTTURALE;file=prova.xml;riga=7;colonna=21;bloccoPadre=CRSOECD;tag=MessageSpecType;codice=002;valore=");
	}

	@Test
	public void versione() throws Exception {
		scarto(varia("stf:v4\" version=\"1.0\"", "stf:v4\""), "tag=CRSOECD versione;codice=003;");
		scarto(varia("stf:v4\" version=\"1.0\"", "stf:v4\" version=\"2.0\""), "tag=CRSOECD versione;codice=004;valore=2.0");
	}

	@Test
	public void sequenze() throws Exception {
		// The record carries the row and column of the LastName value, with Name as its parent
		// block.
		scarto(varia(">Rossi<", ">Ros--si<"), "riga=45;colonna=31;bloccoPadre=Name;tag=LastName;codice=004;valore=Ros--si");
		// il carattere di controllo e' bloccante: i controlli sul MessageSpec non partono
		final String xml = varia(">Rossi<", ">Ros\tsi<").replace(">01234567897</crs:SendingCompanyIN>", ">0123</crs:SendingCompanyIN>");
		// The test expects the tab to be written as a dot in the reported value.
		scarto(xml, "tag=LastName;codice=004;valore=Ros.si");
		// Runs the same file again to prove no record mentions SendingCompanyIN, whose shortened
		// value would otherwise be a second error.
		assertFalse(esegui(xml, "").contains("SendingCompanyIN"));
	}

	@Test
	public void messageSpec() throws Exception {
		scarto(varia("IT2025012345678970000000001", "IT2024012345678970000000001"), "tag=MessageRefID;codice=007;");
		// A shortened MessageRefID gives 013 rather than the 007 given by a wrong year or a wrong
		// middle part.
		scarto(varia("IT2025012345678970000000001", "IT202501234567897000001"), "tag=MessageRefID;codice=013;");
		scarto(varia("IT2025012345678970000000001", "IT2025123456789030000000001"), "tag=MessageRefID;codice=007;");
		scarto(varia("<crs:TransmittingCountry>IT", "<crs:TransmittingCountry>FR"), "tag=TransmittingCountry;codice=004;valore=FR");
		scarto(varia("</crs:MessageTypeIndic>", "</crs:MessageTypeIndic><crs:CorrMessageRefId>IT2025012345678970000000000</crs:CorrMessageRefId>")
				.replace("CRS701", "CRS702"), "tag=CorrMessageRefId;codice=008;");
		// Replacing every IT2025 prefix keeps the references' year equal to the new period's year,
		// so the record expected is the one on ReportingPeriod.
		scarto(varia("2025-12-31", "2015-12-31").replace("IT2025", "IT2015"), "tag=ReportingPeriod;codice=004;");
	}

	@Test
	public void crsBodyUnivoco() throws Exception {
		final String body = esempio.substring(esempio.indexOf("<crs:CrsBody>"), esempio.indexOf("</crs:CRS_OECD>"));
		// Appends a copy of the whole CrsBody before the root closes; the duplicate is reported
		// with row and column 0 and no parent block.
		scarto(esempio.replace("</crs:CRS_OECD>", body + "</crs:CRS_OECD>"), "riga=0;colonna=0;bloccoPadre=;tag=CrsBody;codice=005;");
	}

	@Test
	public void reportingFI() throws Exception {
		scarto(varia("<crs:ResCountryCode>IT", "<crs:ResCountryCode>FR"), "bloccoPadre=ReportingFI;tag=ResCountryCode;codice=004;valore=FR");
		scarto(varia("<crs:IN issuedBy=\"IT\" INType=\"TIN\">01234567897", "<crs:IN issuedBy=\"IT\" INType=\"TIN\">12345678903"),
				"bloccoPadre=ReportingFI;tag=IN;codice=014;valore=12345678903");
		// For ReportingFI the nameType attribute is reported with tag Name and the attribute's
		// value, while Organisation reports it with tag nameType.
		scarto(varia("<crs:Name>Banca", "<crs:Name nameType=\"OECD201\">Banca"), "bloccoPadre=ReportingFI;tag=Name;codice=004;valore=OECD201");
		// con l'OICRID i riferimenti usano l'OICRID riempito di zeri
		final String oicr = varia("01234567897</crs:IN>", "01234567897</crs:IN><crs:IN issuedBy=\"IT\" INType=\"OICRID\">98765</crs:IN>");
		// Worked example: OICRID 98765 padded with zeros to 11 digits gives 00000098765, so the
		// references must start IT2025 followed by 00000098765; with that rewrite the file passes
		// and its statistics show 98765 in the OICRID column.
		assertEquals(0, esito("", oicr.replace("IT202501234567897", "IT202500000098765")));
		assertTrue(statistiche.contains("2025;01234567897;98765;2;1"));
		// Without the rewrite the references still use the TIN, and both MessageRefID (007) and
		// DocRefId (004) are rejected.
		scarto(oicr, "tag=MessageRefID;codice=007;", "tag=DocRefId;codice=004;");
		scarto(oicr.replace("98765", "9876A"), "bloccoPadre=ReportingFI;tag=IN;codice=004;valore=9876A");
	}

	@Test
	public void reportingGroup() throws Exception {
		scarto(varia("</crs:ReportingGroup>", "</crs:ReportingGroup><crs:ReportingGroup></crs:ReportingGroup>"),
				"bloccoPadre=CrsBody;tag=ReportingGroup;codice=005;");
		scarto(varia("</crs:AccountReport>\n\t\t</crs:ReportingGroup>", "</crs:AccountReport><crs:PoolReport><crs:DocSpec>"
				+ "<stf:DocTypeIndic>OECD1</stf:DocTypeIndic><stf:DocRefId>IT202501234567897AR0000000003</stf:DocRefId></crs:DocSpec>"
				+ "<crs:AccountCount>1</crs:AccountCount><crs:AccountPoolReportType>P</crs:AccountPoolReportType>"
				+ "<crs:PoolBalance currCode=\"EUR\">1.00</crs:PoolBalance></crs:PoolReport></crs:ReportingGroup>"),
				"bloccoPadre=ReportingGroup;tag=PoolReport;codice=008;");
	}

	@Test
	public void accountReport() throws Exception {
		scarto(varia(">15000.00<", ">-5.00<"), "bloccoPadre=AccountReport;tag=AccountBalance;codice=004;valore=-5.00");
		// Replacing the AcctNumberType attribute with ClosedAccount="true" leaves the 15000.00
		// balance, which is expected to give 007.
		scarto(varia("AcctNumberType=\"OECD601\"", "ClosedAccount=\"true\""), "tag=AccountBalance;codice=007;valore=15000.00");
		scarto(varia(">IT60X0542811101000000123456<", ">IT6OX<"), "tag=AccountNumber;codice=004;valore=IT6OX");
		scarto(varia("CRS101", "CRS102"), "tag=ControllingPerson;codice=008;");
		final int inizio = esempio.indexOf("<crs:ControllingPerson>");
		final String senzaControllingPerson = esempio.substring(0, inizio)
				+ esempio.substring(esempio.indexOf("</crs:ControllingPerson>") + "</crs:ControllingPerson>".length());
		scarto(senzaControllingPerson, "tag=ControllingPerson;codice=003;");
		final String vuoto = esempio.substring(0, esempio.indexOf("<crs:ReportingGroup>") + "<crs:ReportingGroup>".length())
				+ esempio.substring(esempio.indexOf("</crs:ReportingGroup>"));
		scarto(vuoto, "bloccoPadre=ReportingGroup;tag=AccountReport;codice=003;");
		assertEquals(0, esito("", vuoto.replace("CRS701", "CRS703")));
	}

	@Test
	public void personaFisica() throws Exception {
		scarto(varia("RSSMRA80A01H501U", "RSLUWY31K01E474N"), "bloccoPadre=Individual;tag=TIN;codice=004;valore=RSLUWY31K01E474N");
		// The letter O sits where CodiceFiscale's pattern allows only digits or the letters L M N
		// P Q R S T U V, so the pattern rejects the code before its check character is computed.
		scarto(varia("BNCLCU75D45F205T", "BNULWG18I70Y3N1W"), "bloccoPadre=Individual;tag=TIN;codice=004;valore=BNULWG18I70Y3N1W");
		scarto(varia("<crs:FirstName>Mario</crs:FirstName>", "<crs:FirstName>Mario</crs:FirstName><crs:MiddleName>Luigi</crs:MiddleName>"),
				"tag=MiddleName;codice=008;valore=Luigi");
		scarto(varia("<crs:LastName>Rossi", "<crs:LastName xnlNameType=\"x\">Rossi"), "tag=xnlNameType;codice=008;valore=x");
		scarto(varia("</crs:Address>\n\t\t\t\t\t\t<crs:BirthInfo>", "</crs:Address><crs:Nationality>DE</crs:Nationality><crs:BirthInfo>"),
				"tag=Nationality;codice=008;valore=DE");
		scarto(varia("1980-01-01", "1899-01-01"), "bloccoPadre=BirthInfo;tag=BirthDate;codice=004;valore=1899-01-01");
		scarto(varia("AcctNumberType=\"OECD601\"", "UndocumentedAccount=\"true\""), "tag=ResCountryCode;codice=004;valore=DE",
				"tag=CountryCode;codice=004;valore=DE", "tag=AddressFree;codice=004;valore=Hauptstrasse 5, 10115 Berlin");
		// duplicato solo la stessa coppia emittente-valore
		final String tin = "<crs:TIN issuedBy=\"IT\">RSSMRA80A01H501U</crs:TIN>";
		assertEquals(0, esito("", varia(tin, tin + "<crs:TIN issuedBy=\"DE\">12345</crs:TIN><crs:TIN issuedBy=\"DE\">RSSMRA80A01H501U</crs:TIN>")));
		scarto(varia(tin, tin + "<crs:TIN issuedBy=\"DE\">12345</crs:TIN><crs:TIN issuedBy=\"DE\">12345</crs:TIN>"),
				"bloccoPadre=Individual;tag=TIN;codice=009;valore=12345");
	}

	@Test
	public void organizzazione() throws Exception {
		// Dropping the INType attribute keeps a value with a valid check digit, yet it is still
		// expected to be rejected with 004.
		scarto(varia("INType=\"TIN\">12345678903", ">12345678903"), "bloccoPadre=Organisation;tag=IN;codice=004;valore=12345678903");
		scarto(varia("INType=\"TIN\">12345678903", "INType=\"TIN\">12345678904"), "tag=IN;codice=004;valore=12345678904");
		scarto(varia("<crs:Name>Esempio", "<crs:Name nameType=\"OECD201\">Esempio"), "tag=nameType;codice=004;valore=OECD201");
		scarto(varia("<crs:ResCountryCode>FR</crs:ResCountryCode>\n\t\t\t\t\t\t<crs:IN", "<crs:IN"),
				"bloccoPadre=Organisation;tag=ResCountryCode;codice=003;");
		// duplicato solo la stessa terna emittente-INType-valore
		final String in = "<crs:IN issuedBy=\"IT\" INType=\"TIN\">12345678903</crs:IN>";
		final String fr = "<crs:IN issuedBy=\"FR\" INType=\"HRB\">222</crs:IN>";
		assertEquals(0, esito("", varia(in, in + "<crs:IN issuedBy=\"FR\" INType=\"SIREN\">111</crs:IN><crs:IN issuedBy=\"DE\" INType=\"HRB\">222</crs:IN>" + fr)));
		scarto(varia(in, in + fr + fr), "bloccoPadre=Organisation;tag=IN;codice=009;valore=222");
	}

	@Test
	public void indirizzi() throws Exception {
		// A value of one space is expected to count as missing, giving 003 rather than a format
		// error.
		scarto(varia("<cfc:City>Paris</cfc:City>", "<cfc:City> </cfc:City>"), "bloccoPadre=AddressFix;tag=City;codice=003;");
		scarto(varia(">Hauptstrasse 5, 10115 Berlin<", "> <"), "bloccoPadre=Address;tag=AddressFree;codice=003;");
	}

	@Test
	public void docSpec() throws Exception {
		scarto(varia(DOC_SPEC_AR2, DOC_SPEC_AR2.replace("OECD1", "OECD2")), "bloccoPadre=DocSpec;tag=DocTypeIndic;codice=007;valore=OECD2");
		scarto(varia("AR0000000002", "FI0000000002"), "tag=DocRefId;codice=004;valore=IT202501234567897FI0000000002");
		scarto(varia("IT202501234567897AR0000000002", "IT202401234567897AR0000000002"), "tag=DocRefId;codice=007;");
		scarto(varia(DOC_SPEC_AR2, DOC_SPEC_AR2 + "<stf:CorrDocRefId>IT202501234567897AR0000000009</stf:CorrDocRefId>"),
				"tag=CorrDocRefId;codice=008;");
		scarto(varia(DOC_SPEC_AR2, DOC_SPEC_AR2 + "<stf:CorrMessageRefId>X</stf:CorrMessageRefId>"), "tag=CorrMessageRefId;codice=008;valore=X");
	}

	@Test
	public void docSpecNelFile() throws Exception {
		// Renaming the DocRefId's suffix to 0000000001 is expected to give 009 at a row and column
		// of the file with an empty parent block.
		scarto(varia("AR0000000002", "AR0000000001"), "riga=63;colonna=18;bloccoPadre=;tag=DocRefId;codice=009;valore=IT202501234567897AR0000000001");
		scarto(varia(DOC_SPEC_AR2, DOC_SPEC_AR2.replace("OECD1", "OECD11")), "bloccoPadre=DocSpec;tag=DocTypeIndic;codice=007;valore=OECD11");
		// correzione (CRS702, OECD2) che punta a un DocRefId dello stesso file
		final String correzione = varia(DOC_SPEC_AR2, DOC_SPEC_AR2.replace("OECD1", "OECD2")
				+ "<stf:CorrDocRefId>IT202501234567897AR0000000001</stf:CorrDocRefId>").replace("CRS701", "CRS702");
		// Only the 009 record on CorrDocRefId is asserted; the return code and any other records
		// of this file are not checked.
		final String uscita = esegui(correzione, "");
		assertTrue(uscita, uscita.contains("tag=CorrDocRefId;codice=009;valore=IT202501234567897AR0000000001"));
	}
}
