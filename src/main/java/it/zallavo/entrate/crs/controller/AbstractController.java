/*
 * Base of the file controllers: one entry point that runs every check on the file described by
 * CampiUtili and returns 0 when it passes, 1 when it fails.
 */
package it.zallavo.entrate.crs.controller;

import it.zallavo.entrate.crs.bean.CampiUtili;

public abstract class AbstractController {

	/**
	 * Esegue il controllo del file.
	 * 
	 * @param campiUtili
	 *            dati del file da controllare
	 * @return esito, 0 se il file e' corretto, 1 altrimenti
	 * @throws Exception
	 */
	public abstract int eseguiControllo(CampiUtili campiUtili) throws Exception;

}
