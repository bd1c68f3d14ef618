/*
 * Stateless EJB that saves and loads the stored integration configuration through the DAO and
 * turns it into a ready IntegracaoKayakoRedmine client for the Kayako, Redmine and Gercon servers
 * and databases.
 */
package com.dalbelor.integracao.business;

import com.dalbelor.integracao.IntegracaoKayakoRedmine;
import com.dalbelor.integracao.entity.ConfiguracaoKayakoRedmine;
import com.dalbelor.integracao.persistence.ConfiguracaoKayakoRedmineDAO;

import javax.ejb.EJB;
import javax.ejb.Stateless;

@Stateless
public class ConfiguracaoKayakoRedmineBO {

	@EJB
	private ConfiguracaoKayakoRedmineDAO configDAO;

	/**
	 * Saving is delegated to the DAO, which decides whether to insert or update.
	 */
	public void gravarConfiguracaoKayakoRedmine(ConfiguracaoKayakoRedmine config) { 
		configDAO.gravarConfiguracaoKayakoRedmine(config); 
	}

	public ConfiguracaoKayakoRedmine obterConfiguracaoKayakoRedmine() { 
		return configDAO.obterConfiguracaoKayakoRedmine(); 
	}

	/**
	 * The configuration is reloaded on every call, so saved changes take effect on the next
	 * integration. If the DAO returns null, the getters throw NullPointerException.
	 */
	public IntegracaoKayakoRedmine obterIntegracao() {
		ConfiguracaoKayakoRedmine configuracao = obterConfiguracaoKayakoRedmine();
		// The arguments are positional: Kayako server, keys and database; then Redmine server, key
		// and database; then Gercon database. Their order must match the constructor's parameter
		// order.
		return new IntegracaoKayakoRedmine(configuracao.getServerKayako(), configuracao.getApiKeyKayako(), 
				configuracao.getSecretKeyKayako(), configuracao.getServerDatabaseKayako(), configuracao.getSchemaDatabaseKayako(), 
				configuracao.getUserDatabaseKayako(), configuracao.getPasswordDatabaseKayako(), configuracao.getServerRedmine(), 
				configuracao.getAcessKeyRedmine(), configuracao.getServerDatabaseRedmine(), configuracao.getSchemaDatabaseRedmine(), 
				configuracao.getUserDatabaseRedmine(), configuracao.getPasswordDatabaseRedmine(), configuracao.getServerDatabaseGercon(), 
				configuracao.getNamespaceDatabaseGercon(), configuracao.getUserDatabaseGercon(), configuracao.getPasswordDatabaseGercon());
	}

}
