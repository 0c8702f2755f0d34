package com.pelreria.paylink.service.jpos;

/*
 * Provides a common interface for various Ingenico Flavors of JposEntrys
 */
public interface PayGuardianJposEntry  {

}
