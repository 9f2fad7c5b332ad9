/*
 * Validates a CRS XML submission in two stages and reports every problem as an Errore through a
 * DiagnosticWriter. First it unmarshals the file against bundled XSDs into a CRSOECD tree. Then it
 * runs a chain of checks: version, raw text sequences, MessageSpec, CrsBody cardinality,
 * ReportingFI, ReportingGroup, AccountReport and address checks, and checks across all DocSpec
 * blocks. Each check returns 1 on error and 0 otherwise, and eseguiControllo combines them before
 * calling success or faile and closing the writers. When sistema is "IBM" the chain stops at the
 * first failing step; otherwise later steps keep running so that more errors are collected. The
 * SettanomeListener field is filled during unmarshalling and later read to fill in the tag and
 * parent block of error records.
 */
package it.zallavo.entrate.crs.controller;

import it.zallavo.entrate.crs.bean.CampiUtili;
import it.zallavo.entrate.crs.bean.Dataset;
import it.zallavo.entrate.crs.bean.Errore;
import it.zallavo.entrate.crs.util.SettanomeListener;
import it.zallavo.entrate.crs.writer.DiagnosticWriter;
import it.zallavo.entrate.crs.writer.WriterException;

import java.io.FileInputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.UnmarshalException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.ValidationEvent;
import javax.xml.bind.ValidationEventLocator;
import javax.xml.bind.util.ValidationEventCollector;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.Location;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import oecd.ties.crs.v1.CRSOECD;
import oecd.ties.crs.v1.CorrectableAccountReportType;
import oecd.ties.crs.v1.CrsBodyType;
import oecd.ties.stf.v4.DocSpecType;
import oecd.ties.stf.v4.OECDDocTypeIndicEnumType;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/**
 * Controller di validazione di un file crs.<br/>
 * 
 */
public class ControllerCRS extends AbstractController {

	/**
	 * DiagnosticWriter.
	 */
	private DiagnosticWriter writer;

	/**
	 * DiagnosticWriter2.
	 */
	private DiagnosticWriter writer2;

	/**
	 * Listener per lo unmarshalling.
	 */
	private SettanomeListener listener = new SettanomeListener();
	
	/** Logger. */
	private static Logger log = Logger.getLogger(ControllerCRS.class);

	/**
	 * Costruttore.
	 * 
	 * @param writer
	 *            Writer.
	 */
	public ControllerCRS(final DiagnosticWriter writer, final DiagnosticWriter writer2) {
		// writer receives every discard record; writer2 may be null and is only written to when
		// the whole file passes.
		this.writer = writer;
		this.writer2 = writer2;
	}

	/**
	 * @see it.zallavo.entrate.crs.controller.AbstractController#eseguiControllo(it.zallavo.entrate.crs.bean.CampiUtili).
	 */
	@Override
	public int eseguiControllo(final CampiUtili campiUtili) throws Exception {
		// Starts at 1 so that a null tree from validazione or an exception leaves the outcome as
		// failure and the finally block calls faile.
		int esito = 1;
		
		int esitoVersione = 0;
		int esitoCrsOECD = 0;
		int esitoCrs = 0;
		int esitoControlloDocSpecTotali = 0;
		int esitoSequenze = 0;
		Dataset dataset = new Dataset();

		// getSistema must not be null, since equals is called on it directly.
		boolean runningOnIbm = campiUtili.getSistema().equals("IBM");
		
		boolean almenoUnErrore = false;
		boolean erroreBloccante = false;

		// Opened before validation because validazione already writes structural errors through
		// it; it is closed in the finally block on every path.
		writer.open();
		try {

			// Null when unmarshalling threw, in which case no check below runs and esito stays 1.
			CRSOECD crsOECD = validazione(campiUtili, writer, runningOnIbm);

			if (crsOECD != null) {
				log.info("Inizio controlli");
		
				// esitoCrsOECD is still 0 here, so it only serves as the starting value for the
				// version result.
				esitoVersione = controlloVersione(crsOECD, writer, dataset, esitoCrsOECD, runningOnIbm, campiUtili.getNomeFile());
				almenoUnErrore = esitoVersione == 1 || almenoUnErrore;
					
				// Outside IBM the sequence check always runs; on IBM it runs only if the version
				// check passed.
				if (!runningOnIbm || (runningOnIbm && !almenoUnErrore)) {
					esitoSequenze = controllaSequenze(writer, runningOnIbm, campiUtili.getNomeFile(), campiUtili);
					if (esitoSequenze == 1) {
						almenoUnErrore = true;
						// A sequence error is blocking on both platforms: it also sets
						// erroreBloccante, which halts every later step outside IBM.
						erroreBloccante = true;
					}
				}
	
				// The same gate guards each remaining step: outside IBM only a blocking sequence
				// error stops it, on IBM any earlier error does. For example, a wrong version on a
				// non-IBM run still lets MessageSpec and the later checks run.
				if ((!runningOnIbm && !erroreBloccante) || (runningOnIbm && !almenoUnErrore)) {
					// The returned Dataset replaces the local one, and its esitoMessageSpec is
					// read both here and in the final outcome.
					dataset = ControllerMessageSpec.eseguiControlloMessageSpec(crsOECD, writer, dataset, runningOnIbm, campiUtili.getNomeFile());
					almenoUnErrore = (dataset.getEsitoMessageSpec() == 1) || almenoUnErrore;
				}
				
				if ((!runningOnIbm && !erroreBloccante) || (runningOnIbm && !almenoUnErrore)) {
					esitoCrsOECD = controlloCrs(crsOECD, writer, esitoCrsOECD, runningOnIbm, campiUtili.getNomeFile());
					almenoUnErrore = (esitoCrsOECD == 1) || almenoUnErrore;
				}

				if ((!runningOnIbm && !erroreBloccante) || (runningOnIbm && !almenoUnErrore)) {
					esitoCrs = esitoCrs(crsOECD, writer, dataset, runningOnIbm, campiUtili.getNomeFile());
					almenoUnErrore = (esitoCrs == 1) || almenoUnErrore;
				}
				
				// Last step of the chain, so its result feeds only the final outcome and not
				// almenoUnErrore.
				if ((!runningOnIbm && !erroreBloccante) || (runningOnIbm && !almenoUnErrore)) {
					esitoControlloDocSpecTotali = controlliCumulatiDocSpec(crsOECD, writer, dataset, runningOnIbm, campiUtili.getNomeFile());
				} 				
				
				// effettuo delle valorizzazioni per il flusso di scrittura statistiche
				valorizzaInformazioniStatistiche(crsOECD, dataset);
				
				// Ritorno l'esito finale
				if (esitoVersione == 1 || esitoSequenze == 1 || dataset.getEsitoMessageSpec() == 1 || esitoCrsOECD == 1 || esitoCrs == 1 || esitoControlloDocSpecTotali == 1) {
					// Any single step returning 1 makes the whole file fail, whichever steps were
					// skipped.
					esito = 1;
				} else {
					esito = 0;
				}
					
			}
		}  catch (Exception e) {
			// Logged and rethrown; esito is still 1 at this point, because it is only assigned
			// after all checks, so the finally block records a failure.
			log.error(e);
			throw e;
		} finally {
			// On success both writers receive the dataset, and writer2 is only opened here with
			// open2.
			if (esito == 0) {
				writer.success(dataset);
				if (writer2 != null) {
					writer2.open2();
					writer2.success2(dataset);
				}
				log.info("  ");
				
			} else {
				writer.faile(dataset);
			}
			// chiudo il writer indicando il nome file solo se non sono in ambiente ibm
			if (!campiUtili.getSistema().equals("IBM")) {
				writer.close(campiUtili.getNomeFile());
			} else {
				writer.close();
			}
			if (writer2 != null) {
				writer2.close();
			}

		}
		// Reached only when no exception escaped.
		log.info("Fine controlli");
		return esito;
	}

	/**
	 * Validazione crs.
	 * 
	 * @param writer
	 *            writer
	 * @param runningOnIbm 
	 * 				indica se stiamo eseguendo su sistema IBM		
	 * @return esito
	 * @throws Exception 
	 */
	private CRSOECD validazione(final CampiUtili campiUtili, final DiagnosticWriter writer, final boolean runningOnIbm) throws Exception {
		final String pathXSD = "CrsXML_v1.0.xsd";
		CRSOECD crsOECD = null;
		ValidationEventCollector vec = null;

		try {
			SchemaFactory sf = SchemaFactory
					.newInstance("http://www.w3.org/2001/XMLSchema");
			
			// The schema is built from five classpath XSDs, listing the shared type schemas before
			// the CRS root schema that uses them.
			log.info("Apertura file xsd");

			// Creo l'oggetto dove sono inserite le informazioni in arrivo dai
			// vari file xsd
			final Schema schema = sf.newSchema(new Source[] {
					new StreamSource(ControllerCRS.class.getClassLoader()
							.getResourceAsStream("it/zallavo/entrate/crs/oecdtypes_v4.1.xsd")),
					new StreamSource(ControllerCRS.class.getClassLoader()
							.getResourceAsStream(
									"it/zallavo/entrate/crs/isocrstypes_v1.0.xsd")),
					new StreamSource(ControllerCRS.class.getClassLoader()
							.getResourceAsStream(
									"it/zallavo/entrate/crs/CommonTypesFatcaCrs_v1.1.xsd")),
					new StreamSource(ControllerCRS.class.getClassLoader()
							.getResourceAsStream(
									"it/zallavo/entrate/crs/FatcaTypes_v1.1.xsd")),		
					new StreamSource(ControllerCRS.class.getClassLoader()
							.getResourceAsStream(
									"it/zallavo/entrate/crs/CrsXML_v1.0.xsd")) 
			});

			log.info("xsd caricati");

			// Parser senza risoluzione delle entità esterne
			final SAXParserFactory spf = SAXParserFactory.newInstance();
			// Namespace awareness is needed so that the namespaced CRS elements match the schema
			// and the JAXB bindings.
			spf.setNamespaceAware(true);
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			final XMLReader xmlReader = spf.newSAXParser().getXMLReader();

			SAXSource source;

			// On IBM the content comes from a String in CampiUtili; otherwise the file is read
			// from the path in getFileName, while getNomeFile is only the name shown in error
			// records.
			if (runningOnIbm) {
				source = new SAXSource(xmlReader, new InputSource(new StringReader(campiUtili.getFileContent())));
			} else {
				source = new SAXSource(xmlReader, new InputSource(new FileInputStream(campiUtili.getFileName())));
			}

			// creo il contesto
			JAXBContext jaxbContext = JAXBContext.newInstance(CRSOECD.class);
			
			// Setting the schema makes unmarshal validate while it parses, so structural errors
			// surface as validation events.
			Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();

			// Imposto lo schema
			unmarshaller.setSchema(schema);
			
			// Aziono un listener
			unmarshaller.setListener(listener);
			
			// creo un validation event collector
			vec = new ValidationEventCollector();

			// ValidationEventCollector stores every event and lets unmarshalling continue only on
			// warnings; an error or fatal error stops it with an UnmarshalException.
			unmarshaller.setEventHandler(vec);

			// valido il documento con lo schema caricato in precedenza
			long start = System.currentTimeMillis();

			// The parser reads the source here, and the result is the CRSOECD root.
			crsOECD = (CRSOECD) unmarshaller.unmarshal(source);
	
			long end = System.currentTimeMillis();
			log.info("unmarshal file eseguita in " + (end - start) + " ms");

		} catch (SAXParseException parseException) {
			// None of these handlers rethrows, so the caller only sees a null result; the
			// structural error records come from the collected events in the finally block.
			log.error("Errore in validazione");
			log.error(parseException);
			log.error("Line Number: " + parseException.getLineNumber());
			log.error("Column: " + parseException.getColumnNumber());
			
		} catch (final UnmarshalException e) {
			log.error("Errore in validazione");
			log.error(e);
			// JAXB wraps the parser's exception, and its cause is where the line and column come
			// from.
			final Throwable cause = e.getCause();
			if (cause instanceof SAXParseException) {
				final SAXParseException parseException = (SAXParseException) cause;
				log.error("Line Number: " + parseException.getLineNumber());
				log.error("Column: " + parseException.getColumnNumber());
			}
		} catch (final Exception e) {
			log.error("Errore in validazione");
			log.error(e);
		} finally {
			// se si è verificato un evento lo gestisco
			if (vec != null && vec.hasEvents()) {
				// One Errore with code 002 is shared by all events; tag and parent block come from
				// the listener as it stands after unmarshalling, with an empty parent when it has
				// none.
				final Errore errore = new Errore();
				errore.setNomeFile(campiUtili.getNomeFile());
				log.info("Errore di validazione");
				errore.setErrorCode("002");
				errore.setTag(listener.getNome());
				if (listener.getNomePadre() != null) {
					errore.setBloccoPadre(listener.getNomePadre());
				} else {
					errore.setBloccoPadre("");
				}

				// One structural error is written per event; when an event has no locator, the row
				// and column of the previous event are kept.
				for (final ValidationEvent ve : vec.getEvents()) {
					log.info(ve.getMessage());
					final ValidationEventLocator vel = ve.getLocator();
					if (vel != null) {
						errore.setNumeroRiga(vel.getLineNumber());
						errore.setNumeroColonna(vel.getColumnNumber());
					}
					writer.handleStructuralError(errore);
				}
			}
		}

		return crsOECD;
	}

	/**
	 * Controllo sulla versione.
	 * 
	 * @param crsOECD
	 *            bean
	 * @param writer
	 *            writer
	 * @param esito
	 *            esito
	 * @param runningOnIbm 
	 * 				indica se stiamo eseguendo su sistema IBM		
	 *
	 * @return esito
	 * @throws WriterException
	 */
	private int controlloVersione(final CRSOECD crsOECD, final DiagnosticWriter writer,
			final Dataset dataset, final int esito, final boolean runningOnIbm, final String nomeFile)
			throws WriterException {
		// esito is the starting result, returned unchanged when the version is present and equals
		// "1.0".
		int esitoVersione = esito;
		
		final Locator loc = crsOECD.sourceLocation();
		final Errore errore = new Errore();
		errore.setNomeFile(nomeFile);
		
		// Controllo sulla versione
		
		if (crsOECD.getVersion() == null) {
			// A missing version gives code 003. A version such as "2.0" instead gives code 004
			// with "2.0" as the wrong value, and both cases return 1.
			log.info("Versione del file inesistente");
			errore.setErrorCode("003");
			errore.setTag("CRSOECD versione");
			errore.setBloccoPadre(listener.getNomePadre());
			setNumCol(loc, errore);
			writer.writeScartoRecord(errore, dataset);
			esitoVersione = 1;
			if (runningOnIbm) {
				return esitoVersione;
			}
		} else if (!crsOECD.getVersion().equals("1.0")) {
			log.info("Versione del file non corretta");
			
			errore.setErrorCode("004");
			errore.setTag("CRSOECD versione");
			errore.setBloccoPadre(listener.getNomePadre());
			setNumCol(loc, errore);
			errore.setValoreErrato(crsOECD.getVersion());
			writer.writeScartoRecord(errore, dataset);
			esitoVersione = 1;
			if (runningOnIbm) {
				return esitoVersione;
			}
			
		}

		return esitoVersione;
	}

	/**
	 * Controllo sul tag CRSBody .
	 * 
	 * @param crsOECD
	 *            bean
	 * @param writer
	 *            writer
	 * @param esito
	 *            esito
	 * @param runningOnIbm 
	 * 				indica se stiamo eseguendo su sistema IBM		
	 *
	 * @return esito
	 * @throws WriterException
	 */
	private int controlloCrs(final CRSOECD crsOECD, final DiagnosticWriter writer, final int esito, 
			final boolean runningOnIbm, final String nomeFile) throws WriterException {
		// An empty CrsBody list gives code 003 with the root's location, more than one gives code
		// 005 with row and column 0, and exactly one returns esito unchanged. Both error records
		// are written with a null dataset.
		int esitoLocale = esito;
		final Locator loc = crsOECD.sourceLocation();
		final Errore errore = new Errore();
		errore.setNomeFile(nomeFile);
		final List<CrsBodyType> listaCrs = crsOECD.getCrsBody();
		if (listaCrs.isEmpty()) {
			// Se CRS è vuoto scarto il nodo
			log.info("Blocco CrsBody inesistente");
			errore.setErrorCode("003");
			errore.setTag("CrsBody");
			errore.setBloccoPadre(listener.getNomePadre());
			setNumCol(loc, errore);
			writer.writeScartoRecord(errore, null);
			esitoLocale = 1;
			
		} else if (listaCrs.size() > 1) {
			// Se CRS è non univoco segnalo l'errore
			log.info("Blocco CrsBody non univoco");
			errore.setErrorCode("005");
			errore.setTag("CrsBody");
			errore.setBloccoPadre(listener.getNomePadre());
			errore.setNumeroRiga(0);
			errore.setNumeroColonna(0);
			writer.writeScartoRecord(errore, null);
			esitoLocale = 1;
		}
		return esitoLocale;
	}

	/**
	 * Controllo sul tag CRS crs.
	 * 
	 * @param crsOECD
	 *            bean
	 * @param writer
	 *            writer
	 * @param dataset
	 *            dataset del file
	 * @param runningOnIbm
	 *            true se sistema IBM			
	 * @return esitoCRS
	 * @throws WriterException
	 */
	private int esitoCrs(final CRSOECD crsOECD, final DiagnosticWriter writer,
			final Dataset dataset, final boolean runningOnIbm, final String nomeFile) throws WriterException, Exception {
		int esitoCrs;
		boolean esitoAccountReport = false;
		int esitoAddressType = 0;
		
		boolean almenoUnErrore = false;
		
		// Controlli sul ReportingFI
		almenoUnErrore = (ControllerReportingFI.eseguiControlloReportingFI(crsOECD, writer, dataset, runningOnIbm, nomeFile) == 1) || almenoUnErrore;

		// 1° ControllerReportingGroup.eseguiControlloReportingGroup
		if (!runningOnIbm || (runningOnIbm && !almenoUnErrore)) {
			// ReportingFI is always checked; this step and the next two follow the same rule as
			// eseguiControllo, skipping on IBM once an earlier step failed.
			int esitoReportingGroup = ControllerReportingGroup.eseguiControlloReportingGroup(crsOECD, writer, dataset, runningOnIbm, nomeFile);
			almenoUnErrore = (esitoReportingGroup == 1) || almenoUnErrore;
		}

		// 2° ControllerAccountReport.eseguiControlloReportingGroupAccountReport
		if (!runningOnIbm || (runningOnIbm && !almenoUnErrore)) {
			esitoAccountReport = ControllerAccountReport.eseguiControlloReportingGroupAccountReport(crsOECD, writer, dataset, runningOnIbm, nomeFile) == 1;
			almenoUnErrore = esitoAccountReport || almenoUnErrore;
		}
		// 3° ControllerAddressType.eseguiControlloAddressType
		if (!runningOnIbm || (runningOnIbm && !almenoUnErrore)) {
			// The address check returns an object rather than an int, and its esitoAddressType
			// carries the 0 or 1 result.
			esitoAddressType = ControllerAddressType.eseguiControlloAddressType(crsOECD, writer, dataset, runningOnIbm, nomeFile).getEsitoAddressType();
			almenoUnErrore = (esitoAddressType == 1) || almenoUnErrore;
		}

		// Valorizzo l'esito CRS
		if (!almenoUnErrore) {
			// The result is 1 if any sub-check that ran returned 1.
			esitoCrs = 0;
		} else {
			esitoCrs = 1;
		}
		
		return esitoCrs;
	}
	
	/**
	 * Metodo per il controllo di tutti i DocSpec.
	 * @param crsOECD crsOECD
	 * @param writer writer
	 * @param dataset dataset
	 * @return esito controlli
	 * @throws Exception eccezione
	 */
	private int controlliCumulatiDocSpec(final CRSOECD crsOECD, final DiagnosticWriter writer, final Dataset dataset, final boolean runningOnIbm, final String nomeFile) throws Exception {
		// A single Errore is reused for every record below, so fields set for one error can carry
		// over to the next.
		final Errore errore = new Errore();
		errore.setNomeFile(nomeFile);
		int esitoControlloDocSpecTotali = 0;
		
		// Only the first CrsBody is examined.
		CrsBodyType body = crsOECD.getCrsBody().get(0);
		
		List<DocSpecType> listaDocSpecType = new ArrayList<>();
		// The ReportingFI DocSpec goes first, followed by each AccountReport DocSpec in document
		// order, so the ReportingFI test flag sets the reference.
		listaDocSpecType.add(body.getReportingFI().getDocSpec());
		for (CrsBodyType.ReportingGroup reportingGroup : body.getReportingGroup()) {
			for (CorrectableAccountReportType accountReport : reportingGroup.getAccountReport()) {
				listaDocSpecType.add(accountReport.getDocSpec());
			}
		}

		// Controllo su DocTypeIndic, che non ci siano valori mescolati fra "test" e non "test"
		
		DocSpecType primoDocSpec = listaDocSpecType.get(0);
		// Every DocTypeIndic must agree with the first one on being a test value. For example, a
		// test ReportingFI followed by a non-test AccountReport gives code 007 with that report's
		// value; the loop then breaks, so at most one 007 is written.
		boolean diTest = CrsCommons.diTest(primoDocSpec.getDocTypeIndic());
		
		for (DocSpecType docSpecType : listaDocSpecType) {
			OECDDocTypeIndicEnumType docTypeIndic = docSpecType.getDocTypeIndic();
			if (diTest != CrsCommons.diTest(docTypeIndic)) {
				log.info("Blocco DocTypeIndic con valori mescolati test e non test");
				errore.setErrorCode("007");
				errore.setTag("DocTypeIndic");
				errore.setBloccoPadre("DocSpec");
				errore.setValoreErrato(docTypeIndic.value());
				setNumCol(docSpecType.sourceLocation(), errore);
				writer.writeScartoRecord(errore, dataset);
				
				esitoControlloDocSpecTotali = 1;
				if (runningOnIbm) {
					return esitoControlloDocSpecTotali;
				}
				break;
			}
		}

		// Controllo su DocRefId e CorrDocRefId , che non ci siano valori duplicati nel singolo file
	
		Set<String> doppioni = new HashSet<>(listaDocSpecType.size());
		
		// The set is shared with the CorrDocRefId loop, so a CorrDocRefId equal to any DocRefId
		// also counts as a duplicate. Null or empty ids are skipped. With DocRefIds A, B, A the
		// second A gives code 009, and outside IBM every later repeat is reported as well.
		for (DocSpecType docSpec : listaDocSpecType) {
			String docRefId = docSpec.getDocRefId();
			
			if ((docRefId == null) || (docRefId.isEmpty())) {
				continue;
			} else {
				if (doppioni.contains(docRefId)) {
					log.info("DocRefId duplicati nel file");
					errore.setErrorCode("009");
					errore.setTag("DocRefId");
					errore.setBloccoPadre("");
					errore.setValoreErrato(docRefId);	
					setNumCol(docSpec.sourceLocation(), errore);
					writer.writeScartoRecord(errore, dataset);
					
					esitoControlloDocSpecTotali = 1;
					if (runningOnIbm) {
						return esitoControlloDocSpecTotali;
					}
				}
				doppioni.add(docRefId);
			}
		}
		
		// Runs after all DocRefIds are in the set. For example, a CorrDocRefId B next to DocRefIds
		// A and B gives code 009 on tag CorrDocRefId.
		for (DocSpecType docSpec : listaDocSpecType) {
			String corrDocRefId = docSpec.getCorrDocRefId();
			
			if ((corrDocRefId == null) || (corrDocRefId.isEmpty())) {
				continue;
			} else {
				if (doppioni.contains(corrDocRefId)) {
					log.info("CorrDocRefId duplicati nel file");
					errore.setErrorCode("009");
					errore.setTag("CorrDocRefId");
					errore.setBloccoPadre("");
					errore.setValoreErrato(corrDocRefId);	
					setNumCol(docSpec.sourceLocation(), errore);
					writer.writeScartoRecord(errore, dataset);
					
					esitoControlloDocSpecTotali = 1;
					if (runningOnIbm) {
						return esitoControlloDocSpecTotali;
					}
				}
				doppioni.add(corrDocRefId);
			}
		}	
		
		return esitoControlloDocSpecTotali;
	}
	
	/**
	 * Controllo sule sequenze.
	 * 
	 * @param writer
	 *            writer
	 * @param runningOnIbm 
	 * 				indica se stiamo eseguendo su sistema IBM		
	 * @param nomeFile
	 *            nome del file
	 * @param campiUtili
	 *            campi con il contenuto del file
	 *
	 * @return esitoControlloEventi
	 * @throws WriterException 
	 * @throws Exception 
	 */
	public static int controllaSequenze(final DiagnosticWriter writer, 
			final boolean runningOnIbm, final String nomeFile, final CampiUtili campiUtili) 
			throws WriterException, Exception {
		// Works on the raw text from getFileContent, independently of the JAXB tree, so that text
		// must be filled on both platforms.
		log.info("Inizio controllo sequenze");
		final long start = System.currentTimeMillis();

		int esitoControlloSequenze = 0;

		try {
			final Errore errore = new Errore();
			errore.setNomeFile(nomeFile);
			
			// Creo una factory per il parser XML
			final XMLInputFactory factory = XMLInputFactory.newInstance();
			
			// Coalescing makes adjacent character data, including expanded references, arrive as a
			// single CHARACTERS event, so the checks below see each text run whole.
			factory.setProperty(XMLInputFactory.IS_COALESCING, true);
			// Nessuna risoluzione delle entità esterne
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

			// Creo un parser XML 
			final XMLStreamReader xr = 		factory.createXMLStreamReader(new StringReader(campiUtili.getFileContent()));

			// tags works as a stack of local names: the last entry is the current element and the
			// one before it is the parent reported as bloccoPadre.
			final LinkedList<String> tags = new LinkedList<>();
			// currentTag collects text only after the latest start element; any later end element
			// clears insideTag, so only the text of elements without child elements reaches the
			// control-character check.
			StringBuilder currentTag = new StringBuilder();
			boolean insideTag = false;

			// (?U) gives \p{Cntrl} its Unicode meaning, which also covers tab, line feed and
			// carriage return, so a leaf value containing them is reported too.
			final Pattern patternCntrl = Pattern.compile("(?U)\\p{Cntrl}");

			while (xr.hasNext()) {
				 final int eventType = xr.next();

				 switch (eventType) {
				 	case XMLStreamReader.START_ELEMENT:
						currentTag.setLength(0); // Reset del tag
						insideTag = true;
						tags.addLast(xr.getName().getLocalPart());
				 		break;
				 	
				 	case XMLStreamReader.CHARACTERS:
						String text = xr.getText();
						if (text.toUpperCase().matches(".*(/\\*|--|&#|;NBSP;|;QUOT;|;AMP;|;LT;|;GT;|;COPY;|;REG;|;ACUTE;|;LAQUO;|;RAQUO;|;IEXCL;|;AGRAVE;|;AACUTE;|;EGRAVE;|;EACUTE;|;IGRAVE;|;IACUTE;|;OGRAVE;|;OACUTE;|;UGRAVE;|;UACUTE;).*")) {
							errore.setErrorCode("004");
							// With an empty stack the tag is empty, and with fewer than two
							// entries the parent block is empty.
							errore.setTag(tags.size() >= 1 ? tags.get(tags.size() - 1) : "");
							errore.setBloccoPadre(tags.size() >= 2 ? tags.get(tags.size() - 2) : "");
							// Control characters in the reported value are replaced by dots.
							errore.setValoreErrato(patternCntrl.matcher(text).replaceAll("."));
							// Ottengo riga e colonna
							final Location loc = xr.getLocation();
							if (loc != null) {
								errore.setNumeroRiga(loc.getLineNumber());
								errore.setNumeroColonna(loc.getColumnNumber());
							}
							log.info("Trovata Mispelled Character Entity alla riga " + errore.getNumeroRiga()
									+ " e colonna " + errore.getNumeroColonna());
							writer.writeScartoRecord(errore, null);
							// Outside IBM scanning continues, so one file can produce several 004
							// records.
							esitoControlloSequenze = 1;
						} 
						if (insideTag) {
							currentTag.append(text);
						}
				       break;
				     
				 	case XMLStreamReader.END_ELEMENT:
				 		// insideTag is true only if no other element ended since the last start
				 		// element, which is what limits this check to leaf elements.
				 		if (insideTag) {
				 			// Ottengo il contenuto del tag
				 			String content = currentTag.toString();
				 			// Utilizzo una RegEx Java che genera le sequenze di controllo unicode C0 e C1 + Delete char, compreso quindi \x00-\x1F\x7F-\x9F
				 			if (patternCntrl.matcher(content).find()) {
				 				log.info("Trovata carattere di controllo unicode");
				 				errore.setErrorCode("004");
				 				errore.setTag(tags.size() >= 1 ? tags.get(tags.size() - 1) : "");
				 				errore.setBloccoPadre(tags.size() >= 2 ? tags.get(tags.size() - 2) : "");
				 				errore.setValoreErrato(patternCntrl.matcher(content).replaceAll("."));

				 				// Ottengo riga e colonna
				 				final Location loc  =xr.getLocation();
				 	
				 				if (loc != null) {
				 					errore.setNumeroRiga(loc.getLineNumber());
				 					errore.setNumeroColonna(loc.getColumnNumber());
				 				}
				 	
				 				// Written with a null dataset, like the other records from this
				 				// scan.
				 				writer.writeScartoRecord(errore, null);
				 				esitoControlloSequenze = 1;
				 			}
				 		}

				 		// Reset
				 		currentTag.setLength(0);
				 		insideTag = false;
				 		// Popping on every end element keeps the stack aligned with nesting depth;
				 		// this case then falls into the empty default.
				 		tags.removeLast();
				 	default:
				 		// Ignora altri tipi di evento.
				 }
				 
				// On IBM the scan stops at the first error found.
				if (esitoControlloSequenze == 1 && runningOnIbm) {
					break;
				}
			}
		} catch (final Exception e) {
			// Rethrown so that eseguiControllo's finally block records the file as failed.
			log.error("Errore durante il controllo delle sequenze", e);
			throw e;
		}

		log.info("Controllo sequenze eseguito in " + (System.currentTimeMillis() - start) + " ms");
		return esitoControlloSequenze;
	}

	/**
	 * Metodo per valorizzare riga e colonna.
	 * 
	 * @param loc
	 *            locatore
	 * @param errore
	 *            errore
	 */
	private static void setNumCol(final Locator loc, final Errore errore) {
		// A null locator leaves whatever row and column the Errore already holds.
		if (loc != null) {
			errore.setNumeroRiga(loc.getLineNumber());
			errore.setNumeroColonna(loc.getColumnNumber());
		}
	}
	
	/**
	 * Valorizzazione informazioni statistiche.
	 * @param crsOECD crs da controllare
	 * @param dataset dataset
	 */
	private void valorizzaInformazioniStatistiche(final CRSOECD crsOECD, final Dataset dataset) {
		// Runs whenever the tree exists, even after failed checks, and reads only the first
		// CrsBody.
		CrsBodyType body = crsOECD.getCrsBody().get(0);
		int accountHolderCount = 0;
		int controllingPersonCount = 0;
		for (CrsBodyType.ReportingGroup reportingGroup : body.getReportingGroup()) {
			for (CorrectableAccountReportType accountReport : reportingGroup.getAccountReport()) {
				// Each AccountReport counts as one account holder, and its controlling persons are
				// summed. For example, reports with 0, 3 and 1 controlling persons spread over two
				// groups give 3 holders and 4 controlling persons.
				accountHolderCount++;
				controllingPersonCount += accountReport.getControllingPerson().size();
			}
		}
		dataset.setAccountHolderCount(accountHolderCount);
		dataset.setControllingPersonCount(controllingPersonCount);
	}

}
