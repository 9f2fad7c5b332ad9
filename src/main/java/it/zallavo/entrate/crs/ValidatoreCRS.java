/*
 * Command-line start: validates one CRS XML file with ControllerCRS, printing every record and the
 * outcome on standard output, then the statistics when the file passes. Exits with 0 when the
 * file passes, 1 when it fails, 2 when the file cannot be read.
 */
package it.zallavo.entrate.crs;

import it.zallavo.entrate.crs.bean.CampiUtili;
import it.zallavo.entrate.crs.controller.ControllerCRS;
import it.zallavo.entrate.crs.writer.DiagnosticWriter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class ValidatoreCRS {

	/**
	 * @param args
	 *            percorso del file CRS e, facoltativo, il sistema (IBM: si ferma al primo errore)
	 */
	public static void main(final String[] args) throws Exception {
		if (args.length < 1 || args.length > 2) {
			System.err.println("Uso: java -jar crs-1.0-jar-with-dependencies.jar <file CRS xml> [IBM]");
			System.exit(2);
		}
		final Path file = Paths.get(args[0]);
		final CampiUtili campiUtili = new CampiUtili();
		try {
			campiUtili.setFileContent(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
		} catch (IOException e) {
			System.err.println("File non leggibile: " + args[0]);
			System.exit(2);
		}
		campiUtili.setFileName(file.toString());
		campiUtili.setNomeFile(file.getFileName().toString());
		campiUtili.setSistema(args.length == 2 ? args[1] : "");

		final DiagnosticWriter writer = new DiagnosticWriter(System.out);
		final DiagnosticWriter writer2 = new DiagnosticWriter(System.out);
		System.exit(new ControllerCRS(writer, writer2).eseguiControllo(campiUtili));
	}

}
