/*
 * System a logged number belongs to: Kayako ticket or Redmine task.
 */
package com.dalbelor.integracao.dd;

public enum TipoTarefa {

	Kayako,
	Redmine
	
}
