/*
 * Unmarshaller listener that keeps the chain of the elements being unmarshalled, so that an error
 * met during unmarshalling can name the element and its parent block. Each element is named by
 * the class bound to it; the root stays once unmarshalling ends, with no parent.
 */
package it.zallavo.entrate.crs.util;

import java.util.LinkedList;

import javax.xml.bind.Unmarshaller;

public class SettanomeListener extends Unmarshaller.Listener {

	/**
	 * Nomi degli elementi aperti, l'ultimo e' quello in corso di unmarshalling.
	 */
	private final LinkedList<String> nomi = new LinkedList<>();

	@Override
	public void beforeUnmarshal(Object target, Object parent) {
		nomi.addLast(target.getClass().getSimpleName());
	}

	@Override
	public void afterUnmarshal(Object target, Object parent) {
		if (nomi.size() > 1) {
			nomi.removeLast();
		}
	}

	/**
	 * @return nome dell'elemento in corso di unmarshalling, null se nessuno
	 */
	public String getNome() {
		return nomi.isEmpty() ? null : nomi.getLast();
	}

	/**
	 * @return nome del blocco padre, null se l'elemento non ne ha
	 */
	public String getNomePadre() {
		return nomi.size() < 2 ? null : nomi.get(nomi.size() - 2);
	}

}
