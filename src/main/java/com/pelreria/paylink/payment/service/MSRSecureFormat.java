/*
 * Enumerates the five values a secure-format setting can take.
 */
package com.pelreria.paylink.payment.service;

public enum MSRSecureFormat {    
	MagneSafeV1,
	MagneSafeV2,
	SecureMag,
	SecureMagV2,
	BlueFin
}
