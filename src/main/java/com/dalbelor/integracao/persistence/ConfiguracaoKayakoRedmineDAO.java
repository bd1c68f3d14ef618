/*
 * Reads and saves the integration configuration through the "gercon" persistence context, and
 * treats the first row as the configuration in effect.
 */
package com.dalbelor.integracao.persistence;

import com.dalbelor.integracao.entity.ConfiguracaoKayakoRedmine;

import java.util.List;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

/**
 *  
 * <p>
 * 
 * Efetua as operaçoes de  banco de dados relativas ao objeto de configuração do sistema
 * 
 *
 */
@Stateless
public class ConfiguracaoKayakoRedmineDAO {

	@PersistenceContext(unitName = "gercon")
	private EntityManager em;

	public void gravarConfiguracaoKayakoRedmine(ConfiguracaoKayakoRedmine config)
	{
		// merge inserts a new configuration or updates the row with the same identity, and it
		// returns a managed copy while the argument stays detached.
		em.merge(config);

	}	
	public ConfiguracaoKayakoRedmine obterConfiguracaoKayakoRedmine()
	{
		
		TypedQuery<ConfiguracaoKayakoRedmine> query = em.createQuery("SELECT c FROM ConfiguracaoKayakoRedmine c", ConfiguracaoKayakoRedmine.class);
		
		List<ConfiguracaoKayakoRedmine> listConfig = query.getResultList();
		// An empty table yields null, so callers must handle a missing configuration.
		if (listConfig.isEmpty())
			return null;
		else
			return listConfig.get(0);

		
	}	
	
}
