/*
 * Either syncs one Kayako ticket to Redmine right away, or queues a Kayako or Redmine number as a
 * Pendente log row for later processing. The immediate path first claims the ticket in the
 * singleton controller, then builds the client from the stored configuration and calls
 * updateRedmine. It records the outcome and then hands the ticket back for delayed release.
 */
package com.dalbelor.integracao.business;

import com.dalbelor.integracao.IntegracaoKayakoRedmine;
import com.dalbelor.integracao.dd.SituacaoIntegracao;
import com.dalbelor.integracao.dd.TipoTarefa;
import com.dalbelor.integracao.entity.LogIntKayakoRedmine;

import java.util.Date;

import javax.ejb.EJB;
import javax.ejb.Stateless;

@Stateless
public class IntKayakoRedmineBO {

	@EJB
	private LogIntKayakoRedmineBO logBO;
	@EJB
	private ConfiguracaoKayakoRedmineBO configBO;
	@EJB
	private IntKayakoRemineController controller;

	/**
	 * Always returns a filled log: OK with an empty message, or Erro with the exception's message.
	 * An OK log is persisted only when updateRedmine reports a change.
	 */
	public LogIntKayakoRedmine efetuarIntegracaoKayakoParaRedmine(Long numeroTicket) {
		LogIntKayakoRedmine log = new LogIntKayakoRedmine();
		log.setNumero(numeroTicket);
		log.setTipo(TipoTarefa.Kayako);
		log.setData(new Date());

		boolean inserido = false;
		try {
			// Throws if the ticket is already claimed or still has a Pendente log. The attempt
			// then goes to the catch and is saved as Erro.
			controller.inserirTicketProcessamento(numeroTicket);
			inserido = true;
			IntegracaoKayakoRedmine integracao = configBO.obterIntegracao();
			// The ticket number is narrowed to int here.
			Boolean updated = integracao.updateRedmine(numeroTicket.intValue());
			log.setSituacao(SituacaoIntegracao.OK);
			log.setMensagem("");
			if (updated) {
				logBO.gravarLogIntegracao(log);
			}
		} catch (Exception e) {
			log.setSituacao(SituacaoIntegracao.Erro);
			log.setMensagem(e.getMessage());
			logBO.gravarLogIntegracao(log);
		} finally {
			// Only a call whose insert was accepted marks the ticket; a rejected call leaves the
			// running one blocked. The release itself happens later in the scheduled sweep.
			if (inserido) {
				controller.removerTicketProcessamento(numeroTicket);
			}
		}
		return log;		
	}

	/**
	 * Only queues the work. While this Pendente row exists, an immediate integration of the same
	 * number is rejected by the controller.
	 */
	public void efetuarIntegracaoKayakoParaRedmineJob(Long numeroTicket) {
		LogIntKayakoRedmine entity = new LogIntKayakoRedmine();
		entity.setNumero(numeroTicket);
		entity.setTipo(TipoTarefa.Kayako);
		entity.setData(new Date());
		entity.setSituacao(SituacaoIntegracao.Pendente);
		entity.setMensagem("");
		logBO.gravarLogIntegracao(entity);
	}

	/**
	 * Same as the Kayako queueing, but the number is a Redmine task, tagged Redmine.
	 */
	public void efetuarIntegracaoRedmineParaKayakoJob(Long numeroTarefa) {
		LogIntKayakoRedmine entity = new LogIntKayakoRedmine();
		entity.setNumero(numeroTarefa);
		entity.setTipo(TipoTarefa.Redmine);
		entity.setData(new Date());
		entity.setSituacao(SituacaoIntegracao.Pendente);
		entity.setMensagem("");
		logBO.gravarLogIntegracao(entity);
	}	
}
