/*
 * Queries, loads, removes and saves integration log entries in the "gercon" persistence context,
 * filtering by situation, by a cutoff date or by number. Each query returns its result list, which
 * is empty when nothing matches, and saving merges the log.
 */
package com.dalbelor.integracao.persistence;

import com.dalbelor.integracao.dd.SituacaoIntegracao;
import com.dalbelor.integracao.entity.LogIntKayakoRedmine;

import java.util.Calendar;
import java.util.List;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

/**
 *  
 * <p>
 * 
 * Efetua as operaçoes de banco de dados relativas ao objeto de log de integraçao
 * 
 *
 */
@Stateless
public class LogIntKayakoRedmineDAO {

	@PersistenceContext(unitName = "gercon")
	private EntityManager em;

	public List<LogIntKayakoRedmine> obterLogIntegracaoPorStatus(SituacaoIntegracao situacao)
	{
		// The situation goes into the query text as its enum ordinal in quotes, so the third
		// constant becomes '2'. A null situacao throws NullPointerException here.
		String sql = "SELECT l FROM LogIntKayakoRedmine l where l.situacao = '" + situacao.ordinal() + "'";
		
		TypedQuery<LogIntKayakoRedmine> query = em.createQuery(sql, LogIntKayakoRedmine.class);
		
		return query.getResultList();
		
		
	}
	
	public List<LogIntKayakoRedmine> obterLogIntegracaoPorStatusDataMax(SituacaoIntegracao situacao, Calendar data)
	{
		// The cutoff is strict, so entries dated exactly at data are left out.
		String sql = "SELECT log FROM LogIntKayakoRedmine log "
				+ "WHERE log.situacao = :situac and log.data < :dataFim";
		
		TypedQuery<LogIntKayakoRedmine> query = em.createQuery(sql, LogIntKayakoRedmine.class); 
		query.setParameter("situac", situacao);
		// Only the calendar's instant is bound, as a Date, and a null data fails here.
		query.setParameter("dataFim", data.getTime());		
		
		return query.getResultList();
		
	}	
	public List<LogIntKayakoRedmine> obterLogIntegracaoPorStatusNumero(SituacaoIntegracao situacao, Long numero)
	{
		String sql = "SELECT log FROM LogIntKayakoRedmine log "
				+ "WHERE log.situacao = :situac and log.numero = :numero";
		
		TypedQuery<LogIntKayakoRedmine> query = em.createQuery(sql, LogIntKayakoRedmine.class); 
		query.setParameter("situac", situacao);
		query.setParameter("numero", numero);		
		
		return query.getResultList();
		
	}	
	

	
	public List<LogIntKayakoRedmine> obterLogIntegracaoPorNumero(Long numero)
	{
		// The number is joined into the query text, so a null numero puts the word null into the
		// query.
		String sql = "SELECT l FROM LogIntKayakoRedmine l where l.numero = " + numero;
		
		TypedQuery<LogIntKayakoRedmine> query = em.createQuery(sql, LogIntKayakoRedmine.class);
		
		return query.getResultList();
		
		
	}
	
	public LogIntKayakoRedmine obterLogIntegracao(Long id) {
		// find returns null when no log has this id.
		return em.find(LogIntKayakoRedmine.class, id);
	}
	
	public void  removerLogIntegracao(LogIntKayakoRedmine log) {

		// remove needs an instance the context manages, and a detached log makes it throw
		// IllegalArgumentException.
		em.remove(log);
	}	
	

	public void gravarLogIntegracao(LogIntKayakoRedmine log)
	{
		em.merge(log);

	}	
	
}
