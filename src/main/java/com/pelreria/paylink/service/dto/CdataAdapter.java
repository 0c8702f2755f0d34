package com.pelreria.paylink.service.dto;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Marshalling wraps the value in CDATA markers, and unmarshalling returns it unchanged.
 */
public class CdataAdapter extends XmlAdapter<String,String>{
    @Override
    public String marshal(String v) throws Exception {
			// Null input produces the text "null" inside the markers, because StringBuilder
			// appends null that way.
			StringBuilder builder = new StringBuilder();
			builder.append("<![CDATA[");
			builder.append(v);
			builder.append("]]>");
    	return builder.toString();
    }

    @Override
    public String unmarshal(String v) throws Exception {
        return v;
    }
}
