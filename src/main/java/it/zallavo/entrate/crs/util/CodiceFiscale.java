/*
 * Formal check of an Italian codice fiscale: the 11-digit numeric code with its check digit, or
 * the 16-character personal code with its layout (omocodia letters allowed in the digit places)
 * and its check character.
 */
package it.zallavo.entrate.crs.util;

import java.util.regex.Pattern;

public class CodiceFiscale {

	/**
	 * Codice numerico: 11 cifre.
	 */
	private static final Pattern NUMERICO = Pattern.compile("[0-9]{11}");

	/**
	 * Codice alfanumerico: cognome e nome, anno, mese, giorno, comune, carattere di controllo.
	 */
	private static final Pattern ALFANUMERICO = Pattern
			.compile("[A-Z]{6}[0-9LMNPQRSTUV]{2}[ABCDEHLMPRST][0-9LMNPQRSTUV]{2}[A-Z][0-9LMNPQRSTUV]{3}[A-Z]");

	/**
	 * Valori dei caratteri in posizione dispari, da A (o 0) a Z.
	 */
	private static final int[] DISPARI = { 1, 0, 5, 7, 9, 13, 15, 17, 19, 21, 2, 4, 18, 20, 11, 3, 6, 8, 12, 14,
			16, 10, 22, 25, 24, 23 };

	/**
	 * @param codice
	 *            codice fiscale da controllare
	 * @return true se il codice e' formalmente corretto
	 */
	public static boolean isCF(String codice) {
		if (NUMERICO.matcher(codice).matches()) {
			int somma = 0;
			for (int i = 0; i < 10; i++) {
				int cifra = codice.charAt(i) - '0';
				if (i % 2 == 1) {
					cifra *= 2;
					if (cifra > 9) {
						cifra -= 9;
					}
				}
				somma += cifra;
			}
			return (10 - somma % 10) % 10 == codice.charAt(10) - '0';
		}
		if (ALFANUMERICO.matcher(codice).matches()) {
			int somma = 0;
			for (int i = 0; i < 15; i++) {
				char c = codice.charAt(i);
				int valore = Character.isDigit(c) ? c - '0' : c - 'A';
				// le posizioni dispari (1a, 3a, ...) hanno indice pari
				somma += (i % 2 == 0) ? DISPARI[valore] : valore;
			}
			return codice.charAt(15) == 'A' + somma % 26;
		}
		return false;
	}

}
