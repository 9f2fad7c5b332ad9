/*
 * Exercises CodiceFiscale.isCF on the numeric code and the personal code: check digit, month
 * letter, length and omocodia letters.
 */
package it.zallavo.entrate.crs.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CodiceFiscaleTest {

	@Test
	public void codiceNumerico() {
		// Check digit traced: even indexes add 0+2+4+6+8=20, odd ones doubled less 9 add
		// 2+6+1+5+9=23; sum 43 gives (10-3)%10=7.
		assertTrue(CodiceFiscale.isCF("01234567897"));
		assertFalse(CodiceFiscale.isCF("01234567890"));
		assertFalse(CodiceFiscale.isCF("0123456789A"));
	}

	@Test
	public void codicePersonaFisica() {
		assertTrue(CodiceFiscale.isCF("RSSMRA80A01H501U"));
		assertFalse(CodiceFiscale.isCF("RSSMRA80A01H501A"));
		assertFalse(CodiceFiscale.isCF("RSSMRA80Z01H501U"));
		assertFalse(CodiceFiscale.isCF("RSSMRA80A01H501"));
	}

	@Test
	public void omocodia() {
		// 501 -> 50M: la cifra sostituita dalla lettera cambia il carattere di controllo
		assertTrue(CodiceFiscale.isCF("RSSMRA80A01H50MM"));
		assertFalse(CodiceFiscale.isCF("RSSMRA80A01H50MU"));
	}
}
