/*
 * Maps a CARDBIN_ISSUER row to a JPA entity holding a name, a creation stamp and the
 * CardbinRangeEntity rows that point back to it. The range side owns the link, so the list
 * reflects what is stored in CARDBIN_RANGE rather than driving it. JSON output leaves the list
 * out, so an issuer serializes as its own columns only.
 */
package com.pelreria.paylink.persist.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelreria.paylink.persist.util.LocalDateTimePersistenceConverter;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * A card issuer and its BIN ranges.
 */
@Entity
@Table(name = "CARDBIN_ISSUER")
@JsonIgnoreProperties(value = {"cardbinRanges"})
public class CardbinIssuerEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	// The database assigns the key on insert, so a new issuer has a null ID until it is saved;
	// ranges can only store a link to it after that.
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "CARDBIN_ISSUER_ID")
	private Integer cardbinIssuerId;

	@Column(name = "NAME")
	private String name;

	@Column(name = "CREATED_BY")
	private String createdBy;

	// The creation stamp is set by the caller; nothing here fills it on insert.
	@Column(name = "CREATED_TIME")
	@Convert(converter = LocalDateTimePersistenceConverter.class)
	private LocalDateTime createdTime;

	// mappedBy makes CardbinRangeEntity.cardbinIssuer the owning side, so adding a range to this
	// list alone writes nothing; the range's issuer must be set. Because the class-level JSON
	// ignore drops this list, serializing a range and its issuer cannot loop back through the
	// issuer's ranges.
	@OneToMany(mappedBy = "cardbinIssuer")
	private List<CardbinRangeEntity> cardbinRanges;

	public CardbinIssuerEntity() {
	}

	public Integer getCardbinIssuerId() {
		return cardbinIssuerId;
	}

	public void setCardbinIssuerId(Integer cardbinIssuerId) {
		this.cardbinIssuerId = cardbinIssuerId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}

	public LocalDateTime getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(LocalDateTime createdTime) {
		this.createdTime = createdTime;
	}

	public List<CardbinRangeEntity> getCardbinRanges() {
		return cardbinRanges;
	}

	public void setCardbinRanges(List<CardbinRangeEntity> cardbinRanges) {
		this.cardbinRanges = cardbinRanges;
	}
}
