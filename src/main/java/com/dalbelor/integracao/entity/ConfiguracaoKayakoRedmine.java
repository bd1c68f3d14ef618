/*
 * Stores one row of connection settings for integrating Kayako, Redmine and Gercon: service
 * addresses, access keys, and the server, schema or namespace, user and password of each database.
 * Lombok generates accessors, equals, hashCode and toString over all fields, while JPA assigns the
 * id and version.
 */
package com.dalbelor.integracao.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Version;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Entity
@Data
@EqualsAndHashCode
@ToString
public class ConfiguracaoKayakoRedmine implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Stays null until the entity is first persisted, and then the provider chooses how to
     * generate it; the column is never rewritten by updates.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(name = "id", updatable = false, nullable = false)
    private Long id = null;

    /**
     * JPA raises this on each update and rejects a write made from a stale copy, so concurrent
     * edits of the settings fail instead of overwriting each other.
     */
    @Version
    @Column(name = "version")
    private int version = 0;

    // configuracao servico Kayako
    @Column
    private String serverKayako;
    @Column
    private String apiKeyKayako;
    @Column
    private String secretKeyKayako;
    @Column
    private String serverDatabaseKayako;
    @Column
    private String schemaDatabaseKayako;
    @Column
    private String userDatabaseKayako;
    @Column
    private String passwordDatabaseKayako;

    // configuracao serviço Redmine
    @Column
    private String serverRedmine;
    @Column
    private String acessKeyRedmine;

    // configuracao servico Redmine Database
    @Column
    private String serverDatabaseRedmine;
    @Column
    private String schemaDatabaseRedmine;
    @Column
    private String userDatabaseRedmine;
    @Column
    private String passwordDatabaseRedmine;

    // configuracao serviço Gercon
    @Column
    private String serverDatabaseGercon;
    @Column
    private String namespaceDatabaseGercon;
    @Column
    private String userDatabaseGercon;
    @Column
    private String passwordDatabaseGercon;

    /**
     * The Lombok-generated equals calls this on the other object, so equality holds only when both
     * sides accept each other's type.
     */
    public boolean canEqual(Object other) {
        return other instanceof ConfiguracaoKayakoRedmine;
    }

}
