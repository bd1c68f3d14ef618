/*
 * Singleton EJB that keeps the same ticket from being integrated twice at once. Claims are checked
 * and added under a write lock. Releasing only timestamps the ticket. A timer every three seconds
 * then drops tickets released more than three seconds ago. A claim therefore outlives its release
 * by roughly three to six seconds.
 */
package com.dalbelor.integracao.business;

import com.dalbelor.integracao.entity.LogIntKayakoRedmine;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.ejb.AccessTimeout;
import javax.ejb.EJB;
import javax.ejb.Lock;
import javax.ejb.LockType;
import javax.ejb.Schedule;
import javax.ejb.Singleton;

@Singleton
public class IntKayakoRemineController {

	@EJB
	private LogIntKayakoRedmineBO logBO;
	private Logger logger = Logger.getLogger("com.dalbelor.integracao.ws.business.IntKayakoRemineController");
	/**
	 * Numbers currently claimed. The list is static and shared by every caller.
	 */
	private static List<Long> LISTAEMPROCESSAMENTO = new ArrayList<Long>();
	/**
	 * Maps each ticket number to the moment its release was requested. A second release of the
	 * same number overwrites that moment.
	 */
	private static Map<Long,Date> LISTAREMOVER = new HashMap<Long,Date>();

	/**
	 * A caller that waits more than three seconds for the lock gets a timeout exception instead of
	 * a claim.
	 */
	@Lock(LockType.WRITE)
	@AccessTimeout(value=3, unit= TimeUnit.SECONDS)
	public void inserirTicketProcessamento(Long numeroTicket) throws Exception {
		logger.info("Iniciando ticket " + numeroTicket + " as " + new Date() + "!");
		List<LogIntKayakoRedmine> listaPendente = logBO.obterLogIntegracaoPorNumeroPendente(numeroTicket);
		// A claim is refused if the number is already in the list or has any Pendente log row.
		if(!LISTAEMPROCESSAMENTO.contains(numeroTicket) && listaPendente.isEmpty()){
			logger.info("Inserindo ticket " + numeroTicket + " as " + new Date() + "!");
			LISTAEMPROCESSAMENTO.add(numeroTicket); 
		}else{
			throw new Exception("Ticket n\u00c3\u00bamero " + numeroTicket + " j\u00c3\u00a1 est\u00c3\u00a1 sendo integrado!");
		}
	}

	/**
	 * A singleton's methods default to a write lock, so this is serialized with claims and sweeps.
	 */
	public void removerTicketProcessamento(Long numeroTicket) {
		LISTAREMOVER.put(numeroTicket, new Date());
	}

	// Releases tickets that were marked for removal more than 3 seconds ago
	@Schedule(hour="*", minute="*", second="*/3", persistent=false)
	private void removerTicketPendentesProcessamento() {
		Calendar agora = Calendar.getInstance();
		// For example, a sweep at 10:00:09 uses a cutoff of 10:00:06. A ticket marked at 10:00:05
		// is released, while one marked at 10:00:07 waits for the 10:00:12 sweep.
		agora.add(Calendar.SECOND, -3);
		Long key;
		Date dataRemove;
		for (Iterator<Long> iterator = LISTAREMOVER.keySet().iterator(); iterator.hasNext();) {
			key = iterator.next();
			dataRemove = LISTAREMOVER.get(key);
			if(dataRemove.before(agora.getTime())){
				logger.info("Removendo ticket " + key + " as " + new Date() + "!");
				LISTAEMPROCESSAMENTO.remove(key);
				// Removing through the iterator avoids a ConcurrentModificationException on the
				// map.
				iterator.remove();
			}
		}
	}
}
