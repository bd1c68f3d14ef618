/*
 * Exposes the integration configuration at /config as JSON. GET returns what the business object
 * reads, and POST passes the received body to it for saving.
 */
package com.dalbelor.integracao.service;

import com.dalbelor.integracao.business.ConfiguracaoKayakoRedmineBO;
import com.dalbelor.integracao.entity.ConfiguracaoKayakoRedmine;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

/**
 *
 * <p>
 * 
 * Servicos REST sobre a entidade ConfiguracaoKayakoRedmine
 * 
 * 
 */
@Stateless
@Consumes("application/json")
@Produces({ "application/json" })
@Path("/config")
public class ConfiguracaoKayakoRedmineService {

	@EJB
	private ConfiguracaoKayakoRedmineBO configBO;

	@GET
	public Response obterConfiguracaoKayakoRedmine() {

		// If the business object returns null, the reply is 200 with no body.
		return Response.ok(configBO.obterConfiguracaoKayakoRedmine()).build();

	}

	@POST
	public Response gravarConfiguracaoKayakoRedmine(ConfiguracaoKayakoRedmine config) {

		configBO.gravarConfiguracaoKayakoRedmine(config);
		// The reply is 200 with no body, and an exception from saving propagates to the container.
		return Response.ok().build();
	}
}
