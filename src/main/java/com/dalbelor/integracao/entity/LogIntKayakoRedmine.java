/*
 * JPA entity for one integration log row: the ticket or task number, which system it came from as
 * a TipoTarefa, a timestamp, its SituacaoIntegracao and a message stored as a large object.
 * Lombok's @Data generates the getters and setters that the job controller calls.
 */
package com.dalbelor.integracao.entity;

import com.dalbelor.integracao.dd.SituacaoIntegracao;
import com.dalbelor.integracao.dd.TipoTarefa;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.Data;

/**
 * One integration run or queued job entry for a Kayako ticket or a Redmine task.
 */
@Entity
@Data
public class LogIntKayakoRedmine implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(name = "id", updatable = false, nullable = false)
    private Long id = null;

    @Column
    private Long numero;

    /**
     * EnumType.ORDINAL stores each constant's position, so reordering or inserting constants in
     * TipoTarefa or SituacaoIntegracao changes how rows already stored read back.
     */
    @Enumerated(EnumType.ORDINAL)
    @Column
    private TipoTarefa tipo;

    @Temporal(TemporalType.TIMESTAMP)
    @Column
    private Date data;

    @Enumerated(EnumType.ORDINAL)
    @Column
    private SituacaoIntegracao situacao;

    @Lob
    @Column
    private String mensagem;

}
