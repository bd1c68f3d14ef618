package com.dalbelor.integracao.business;

import com.dalbelor.integracao.IntegracaoKayakoRedmine;
import com.dalbelor.integracao.dd.SituacaoIntegracao;
import com.dalbelor.integracao.dd.TipoTarefa;
import com.dalbelor.integracao.entity.LogIntKayakoRedmine;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.EJB;
import javax.ejb.Schedule;
import javax.ejb.Singleton;

@Singleton
public class IntKayakoRedmineJobController {

	@EJB
	private LogIntKayakoRedmineBO logBO;
	@EJB
	private ConfiguracaoKayakoRedmineBO configBO;
	private Logger logger = Logger.getLogger("com.dalbelor.integracao.business.IntKayakoRedmineJobController");

	/**
	 * Runs the entries queued by the job calls, as the synchronous call does: true makes the entry
	 * OK, false removes it, an exception makes it Erro. A run that processed entries then ranks the
	 * Redmine issues.
	 */
	@Schedule(hour="*", minute="*", second="*/5", persistent=false)
	private void integrarPendentes() {
		List<LogIntKayakoRedmine> pendentes = logBO.obterLogIntegracaoPendenteParaIntegrar();
		for (LogIntKayakoRedmine log : pendentes) {
			try {
				// Each entry gets its own integration, built from the configuration stored at that moment.
				IntegracaoKayakoRedmine integracao = configBO.obterIntegracao();
				Boolean updated = log.getTipo() == TipoTarefa.Kayako ? integracao.updateRedmine(log.getNumero().intValue())
						: integracao.updateKayako(log.getNumero().intValue());
				if (updated) {
					log.setSituacao(SituacaoIntegracao.OK);
					log.setMensagem("");
					logBO.gravarLogIntegracao(log);
				} else {
					logBO.removerLogIntegracao(log);
				}
			} catch (Exception e) {
				log.setSituacao(SituacaoIntegracao.Erro);
				log.setMensagem(e.getMessage());
				logBO.gravarLogIntegracao(log);
			}
		}
		if (!pendentes.isEmpty()) {
			try {
				IntegracaoKayakoRedmine integracao = configBO.obterIntegracao();
				integracao.sortedIssues();
				integracao.closeConectionsJDBC();
			} catch (Exception e) {
				logger.log(Level.WARNING, "Ordenação das issues falhou", e);
			}
		}
	}
}
