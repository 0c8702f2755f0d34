/*
 * Maps each AID_FILTER row to a JPA entity whose only field is its id, which the database's
 * identity column generates on insert.
 */
package com.pelreria.paylink.persist.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * One EMV application id filter row.
 */
@Entity
@Table(name = "AID_FILTER")
public class AidFilterEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "AID_FILTER_ID")
	private Integer aidFilterId;

	/**
	 * JPA needs this no-argument constructor to build instances from rows.
	 */
	public AidFilterEntity() {
	}

	public Integer getAidFilterId() {
		return aidFilterId;
	}

	public void setAidFilterId(Integer aidFilterId) {
		this.aidFilterId = aidFilterId;
	}
}
