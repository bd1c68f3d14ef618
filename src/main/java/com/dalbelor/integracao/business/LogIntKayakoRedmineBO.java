/*
 * Stateless facade over the log DAO. It fetches log rows by situation, by number or by both, and
 * saves and deletes them. Pendente rows represent queued work, and the controller also checks them
 * before letting the same number be integrated immediately.
 */
package com.dalbelor.integracao.business;

import com.dalbelor.integracao.dd.SituacaoIntegracao;
import com.dalbelor.integracao.entity.LogIntKayakoRedmine;
import com.dalbelor.integracao.persistence.LogIntKayakoRedmineDAO;

import java.util.Calendar;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Stateless;

@Stateless
public class LogIntKayakoRedmineBO {

	@EJB
	private LogIntKayakoRedmineDAO logDAO;

	public List<LogIntKayakoRedmine> obterLogIntegracaoPendente() { 
		return logDAO.obterLogIntegracaoPorStatus(SituacaoIntegracao.Pendente); 
	}

	public List<LogIntKayakoRedmine> obterLogIntegracaoErro() { 
		return logDAO.obterLogIntegracaoPorStatus(SituacaoIntegracao.Erro); 
	}

	public List<LogIntKayakoRedmine> obterLogIntegracaoPorNumero(Long numero) { 
		return logDAO.obterLogIntegracaoPorNumero(numero); 
	}

	/**
	 * An empty result is what allows the controller to claim this number.
	 */
	public List<LogIntKayakoRedmine> obterLogIntegracaoPorNumeroPendente(Long numero) { 
		return logDAO.obterLogIntegracaoPorStatusNumero(SituacaoIntegracao.Pendente, numero); 
	}
	
	/**
	 * Passes Pendente and a moment five seconds before now. For example, a call at 10:00:10 passes
	 * 10:00:05.
	 */
	public List<LogIntKayakoRedmine> obterLogIntegracaoPendenteParaIntegrar() {
		Calendar agora = Calendar.getInstance();
		agora.add(Calendar.SECOND, -5); 
		return logDAO.obterLogIntegracaoPorStatusDataMax(SituacaoIntegracao.Pendente, agora); 
	}

	/**
	 * Loads the entity by id first, so the DAO removes the loaded instance.
	 */
	public void removerLogIntegracao(Long id) { 
		LogIntKayakoRedmine log = logDAO.obterLogIntegracao(id);
		logDAO.removerLogIntegracao(log); 
	}

	public void removerLogIntegracao(LogIntKayakoRedmine log) { 
		logDAO.removerLogIntegracao(log); 
	}

	public void gravarLogIntegracao(LogIntKayakoRedmine log) { 
		logDAO.gravarLogIntegracao(log); 
	}

	public LogIntKayakoRedmine obterLogIntegracao(Long id) { 
		return logDAO.obterLogIntegracao(id); 
	}
}
