/**
 * Puts every type in this package into one XML namespace and qualifies child elements.
 */
@XmlSchema(namespace = "http://www.paylink.example/payGuardian_site_config", elementFormDefault = XmlNsForm.QUALIFIED)
package com.pelreria.paylink.service.jaxb;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
