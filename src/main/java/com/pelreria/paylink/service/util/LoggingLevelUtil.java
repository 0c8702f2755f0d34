/*
 * Supplies the fixed list of selectable logging level names, Info and Debug, filled from a private
 * enum when the class loads.
 */
package com.pelreria.paylink.service.util;

import java.util.ArrayList;
import java.util.List;

import org.springframework.util.CollectionUtils;

/**
 * Util for getting the logging level list
 */
public class LoggingLevelUtil {
  
  private static List<String> loggingLevelList = new ArrayList<>();
  
  private static enum LoggingLevels{
    Info,
    Debug
  }
  
  static {
    for (LoggingLevels loggingLevel: LoggingLevels.values() ) {
      loggingLevelList.add(loggingLevel.toString());
    }
  }
  
  public static List<String> getLoggingLevelList(){
    
    // Refills the list from the enum if it has been emptied; the same shared, mutable list
    // instance is returned on every call.
    if(CollectionUtils.isEmpty(loggingLevelList)) {
      for (LoggingLevels loggingLevel : LoggingLevels.values()) {
        loggingLevelList.add(loggingLevel.toString());
      }
      
    }
    return loggingLevelList;
  }
}
