/*
 * Edits logback.xml on disk to change the root logger level and the syslog host and port, and
 * reads the syslog settings back. getXMLFilePath checks two candidate locations under the user.dir
 * working directory, a Config folder and then temp/webapp/WEB-INF/classes, and keeps those that
 * exist. The update methods rewrite every file found, while getSysLogDetails reads only the first.
 * Parsing turns off external entities, and parse or I/O errors go to ExceptionUtil.throwBadReqExp
 * with LOGBACK_XML_UPDTATING_ERROR.
 */
package com.pelreria.paylink.service.util;

import com.pelreria.paylink.service.dto.SysLogDTO;
import com.pelreria.paylink.service.exception.BadRequestException;
import com.pelreria.paylink.service.exception.ErrorCode;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Modify the logback.xml file content during runtime
 * 
 * Change logging level and syslog configuration
 */
public class LogbackConfiguration{

  private static final Logger LOG = LoggerFactory.getLogger(LogbackConfiguration.class);
  
  private static final String USER_DIR = "user.dir"; // Working directory
  
  /**
   * Resolved against user.dir, giving for example <working
   * dir>/temp/webapp/WEB-INF/classes/logback.xml.
   */
  private static final String DEV_FILE_PATH = "temp"+ File.separator + "webapp" + File.separator + "WEB-INF"+ File.separator + "classes"; // Relative path of the project
  
  private static final String PROD_FILE_PATH = "Config"; // Directory of the config file
  
  private static final String FILE_NAME = "logback.xml"; 


  /**
   * Each file is expected to have a root element with a level child that carries a value
   * attribute. The level is upper-cased, e.g. "debug" becomes "DEBUG", and each file is written
   * back on its own.
   */
  public void updateRootLoggingLevel(String loggingLevel) throws BadRequestException {
    try {
      for (File object : getXMLFilePath()) {

        LOG.info("Updating root logger level in " + object.getName() + " file");
        SAXBuilder builder = new SAXBuilder();
        // External general and parameter entities are turned off before any file is parsed.
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        Document doc = builder.build(object);
        Element rootNode = doc.getRootElement();
        Element root = rootNode.getChild("root");
        Element rootLevel = root.getChild("level");
        rootLevel.getAttribute("value").setValue(loggingLevel.toUpperCase());

        updateXML(doc, object);
      }
    } catch (IOException| JDOMException io) {
      LOG.error("Error while updating xml file ", io);
      ExceptionUtil.throwBadReqExp(ErrorCode.LOGBACK_XML_UPDTATING_ERROR);
    }
  }

  public SysLogDTO updateSysLogDetails(SysLogDTO sysLogDTO) throws BadRequestException {
    try {
      for (File object : getXMLFilePath()) {
        LOG.info("Updating syslog server configuration in " + object.getName() + " file");
        SAXBuilder builder = new SAXBuilder();
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        Document doc = builder.build(object);
        Element rootNode = doc.getRootElement();
        List<Element> list = rootNode.getChildren("appender");

        // Only appenders that already have a syslogHost or port child are changed. Each element
        // present is overwritten on its own with the DTO value, and appenders without them are
        // left untouched.
        for (Element element : list) {
          String host = element.getChildText("syslogHost");
          if (host != null) {
            element.getChild("syslogHost").setText(sysLogDTO.getHost());
          }

          String port = element.getChildText("port");
          if (port != null) {
            element.getChild("port").setText(sysLogDTO.getPort());
          }

        }

        updateXML(doc, object);
      }
    } catch (IOException| JDOMException io) {
      LOG.error("Error while updating xml file ", io);
      ExceptionUtil.throwBadReqExp(ErrorCode.LOGBACK_XML_UPDTATING_ERROR);
    }

    // Returns the DTO it was given, not values read back from the file.
    return sysLogDTO;
  }

  public SysLogDTO getSysLogDetails() throws BadRequestException {
    SysLogDTO sysLogDTO = new SysLogDTO();
    try {
      // Only the first found file is read, which is the Config copy whenever that file exists.
      File fileTemp = getXMLFilePath().get(0);

      LOG.info("Getting syslog server configuration details in " + fileTemp.getName() + " file");
      SAXBuilder builder = new SAXBuilder();
      builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
      builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      Document doc = builder.build(fileTemp);
      Element rootNode = doc.getRootElement();
      List<Element> list = rootNode.getChildren("appender");
      // If several appenders have a syslogHost, the last one wins and its port is taken with it;
      // with none, the DTO keeps its unset fields.
      for (Element element : list) {

        String value = element.getChildText("syslogHost");

        if (value != null) {
          sysLogDTO.setHost(value);
          sysLogDTO.setPort(element.getChildText("port"));
        }
      }
    } catch (IOException| JDOMException io) {
      LOG.error("Error while updating xml file ", io);
      ExceptionUtil.throwBadReqExp(ErrorCode.LOGBACK_XML_UPDTATING_ERROR);
    }

    return sysLogDTO;
  }


  /**
   * The Config path is added before the development path, so index 0 prefers it; the list can hold
   * both, either or neither.
   */
  private List<File> getXMLFilePath() {
    String workingDir = System.getProperty(USER_DIR);
    List<File> result = new ArrayList<>();
    	String filePathTemp = workingDir+
    	    File.separator + PROD_FILE_PATH + File.separator + FILE_NAME;
    	File xmlFile = new File(filePathTemp);
    	if(xmlFile.exists()) {
      result.add(xmlFile);
    	}
    	
    	LOG.info("Loding file from : " + filePathTemp);
    	
    	filePathTemp = workingDir +
        File.separator + DEV_FILE_PATH + File.separator + FILE_NAME;
    	xmlFile = new File(filePathTemp);
    	if(xmlFile.exists()) {
    	result.add(xmlFile);
    	}
    	
    LOG.info("Loding file from : " + filePathTemp);
  return result;
  }


  /**
   * Pretty-prints the document over the original file; write errors are only logged, so the
   * calling method continues as if it succeeded.
   */
  private void updateXML(Document doc, File file) {
    XMLOutputter xmlOutput = new XMLOutputter();

    // Formatting XML
    xmlOutput.setFormat(Format.getPrettyFormat());
    try {
      xmlOutput.output(doc, new FileWriter(file));
      LOG.info("Updating syslog server configuration is completed");
    } catch (IOException e) {
      LOG.error("Error while updating xml file ", e);
    }
  }
}
