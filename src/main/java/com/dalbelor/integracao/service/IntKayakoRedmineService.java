/*
 * Starts integration runs between Kayako and Redmine for a given id. The kayako route runs the
 * transfer and reports the resulting log's situation and message as XML. The two job routes start
 * a run and answer OK, and the Redmine route answers in JSON.
 */
package com.dalbelor.integracao.service;

import com.dalbelor.integracao.business.IntKayakoRedmineBO;
import com.dalbelor.integracao.dd.SituacaoIntegracao;
import com.dalbelor.integracao.entity.LogIntKayakoRedmine;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

/**
 * 
 * 
 * <p>
 * Servicos REST de integracao entre Kayako e Redmine
 * 
 * 
 */

@Stateless
@Path("/integracao")
public class IntKayakoRedmineService {

	@EJB
	private IntKayakoRedmineBO integracaoBO;

	@GET
	@Path("/kayako/{id:[0-9][0-9]*}")
	@Produces("application/xml")
	public Response kayako(@PathParam("id") Long id) {

		 LogIntKayakoRedmine entity  = integracaoBO.efetuarIntegracaoKayakoParaRedmine(id);
			return Response.ok(MensagemRetorno.GerarXML(entity.getSituacao(),entity.getMensagem())).build();

	}
	
	@GET
	@Path("/kayakojob/{id:[0-9][0-9]*}")
	@Produces("application/xml")
	public Response kayakoJob(@PathParam("id") Long id) {

		integracaoBO.efetuarIntegracaoKayakoParaRedmineJob(id);
			// The reply is OK whatever the job call did, unless that call throws.
			return Response.ok(MensagemRetorno.GerarXML(SituacaoIntegracao.OK,"")).build();

	}

	
	@GET
	@Path("/redmine/{id:[0-9][0-9]*}")
	@Produces("application/json")
	public Response redmineJob(@PathParam("id") Long id) {

		integracaoBO.efetuarIntegracaoRedmineParaKayakoJob(id);			
		
		return Response.ok(MensagemRetorno.GerarJSON(SituacaoIntegracao.OK, "")).build();

	}
	
}
