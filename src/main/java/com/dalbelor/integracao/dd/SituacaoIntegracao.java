/*
 * Outcome states of an integration log row: failed, succeeded, or queued.
 */
package com.dalbelor.integracao.dd;

public enum SituacaoIntegracao {

	Erro,
	OK,
	Pendente
	
}
