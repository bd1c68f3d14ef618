/*
 * Serves integration logs as JSON under /log: pending entries, error entries, entries by number
 * and deletion by id. Each route delegates to the business object.
 */
package com.dalbelor.integracao.service;

import com.dalbelor.integracao.business.LogIntKayakoRedmineBO;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

/**
 * <p>
 * 
 * Servicos REST sobre a entidade LogIntKayakoRedmine
 * 
 * 
 */

@Stateless
@Produces("application/json")
@Path("/log")
public class LogIntKayakoRedmineService {

	@EJB
	private LogIntKayakoRedmineBO logBO;

	@GET
	@Path("/pendentes")
	public Response obterLogIntegracaoPendente() {
		return Response.ok(logBO.obterLogIntegracaoPendente()).build();
	}	

	@GET
	@Path("/erros")
	public Response obterLogIntegracaoErro() {
		return Response.ok(logBO.obterLogIntegracaoErro()).build();
	}	
	
	
	/**
	 * The pattern admits digits only, so /log/numero/12 reaches this method while /log/numero/abc
	 * matches no route.
	 */
	@GET
	@Path("/numero/{numero:[0-9][0-9]*}")
	public Response obterLogIntegracaoPorNumero(@PathParam("numero") Long numero) {
		return Response.ok(logBO.obterLogIntegracaoPorNumero(numero)).build();
	}
	
	@DELETE
	@Path("/delete/{id:[0-9][0-9]*}")	
	public Response deleteLogIntegracao(@PathParam("id") Long id){
		
		// The reply is 200 with no body once removal returns, and an exception propagates instead.
		logBO.removerLogIntegracao(id);
		return Response.ok().build();
		
	}

}
