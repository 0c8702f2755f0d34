package com.pelreria.paylink.service.dto;

import java.io.Serializable;

/**
 * Host and port of the syslog server in logback.xml.
 */
public class SysLogDTO implements Serializable {
	private static final long serialVersionUID = 1L;

	private String host;
	/**
	 * The port is a String as written in logback.xml and is not checked to be numeric here.
	 */
	private String port;

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}
}
