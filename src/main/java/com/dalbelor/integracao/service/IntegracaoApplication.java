/*
 * Turns on JAX-RS, with its resources mapped under the application's root path.
 */
package com.dalbelor.integracao.service;

import javax.ws.rs.ApplicationPath;
import javax.ws.rs.core.Application;

@ApplicationPath("/")
public class IntegracaoApplication extends Application {
}
