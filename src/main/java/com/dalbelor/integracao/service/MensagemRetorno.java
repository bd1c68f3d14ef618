/*
 * Builds the short status replies of the integration endpoints, as an XML document or a JSON
 * object that holds the situation name and a message.
 */
package com.dalbelor.integracao.service;

import com.dalbelor.integracao.dd.SituacaoIntegracao;

public class MensagemRetorno {
	
	public static String GerarXML(SituacaoIntegracao situacao, String mensagem) {

		String retorno = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>";
		retorno = retorno + "<integracao>";
		retorno = retorno + "<status>" +situacao.toString()+ "</status>";
		// A null message becomes "null". The ampersand is replaced first so later entities are not
		// escaped twice, so "a<b" becomes "a&lt;b".
		retorno = retorno + "<msg>"+String.valueOf(mensagem).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")+"</msg>";		
		retorno =  retorno + "</integracao>";
		
		return retorno;
}		
		
	public static String GerarJSON (SituacaoIntegracao situacao, String mensagem) {
	
			String retorno="";
			
			retorno = "{ \"integracao\" : ";
			retorno = retorno +"{ \"status\" :\""+ situacao.toString() + "\",";
			retorno = retorno + " \"msg\" :\""+mensagem +"\"}";
			retorno = retorno + "}";
			
			return retorno;
}		
}
