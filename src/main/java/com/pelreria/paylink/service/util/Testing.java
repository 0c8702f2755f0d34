/*
 * Builds a JAXB context for the transaction request DTO and prints a hand-filled request to
 * standard output as indented XML. It then reads a request from a fixed local file and prints it
 * back with the same marshaller, round-tripping the XML mapping.
 */
package com.pelreria.paylink.service.util;

import com.pelreria.paylink.service.dto.TransactionRequestDTO;

import java.io.FileInputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

public class Testing {
	public static void main(String[] args) throws Exception {
		JAXBContext context = JAXBContext.newInstance(TransactionRequestDTO.class);

		Marshaller m = context.createMarshaller();
		// for pretty-print XML in JAXB
		m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);

		TransactionRequestDTO dto = new TransactionRequestDTO();
		dto.setAccountNum("91XXXXXXXDXXXX12");
		dto.setAmount("1235");
		dto.setCustomerName("ADBCCCC");
		dto.setTenderType("CREDIT");

		// Write to System.out
		m.marshal(dto, System.out);

		FileInputStream f = new FileInputStream("P:/Acme/Sample Inputs/file drop/SampleReqXml.in1");

		Unmarshaller um = context.createUnmarshaller();
		// The cast requires the file's root element to map straight to TransactionRequestDTO.
		TransactionRequestDTO rqDTO = (TransactionRequestDTO) um.unmarshal(f);

		m.marshal(rqDTO, System.out);

	}
}
