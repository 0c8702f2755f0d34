/*
 * Spring singleton helper for transaction history that masks card numbers for display and renders
 * the current time as text.
 */
package com.pelreria.paylink.service.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class TransactionHistoryUtil {

  private final Character MASK = '*';

  public String maskCardNumber(String cardNumber) {
    if(cardNumber != null) {
      StringBuilder maskedCardNumber = new StringBuilder(cardNumber);
      // Keeps the first character and the last four and masks everything between. For example,
      // "4111222233334444" becomes "4***********4444". Strings of five or fewer characters come
      // back unchanged, and null returns null.
      for (int i=1;i<maskedCardNumber.length();i++) {
        if (i < (maskedCardNumber.length()-4))
          maskedCardNumber.setCharAt(i, MASK);
      }
      return maskedCardNumber.toString();
    } else {
      return null;
    }
  }

  public String getCurrentDateAsString() {
    return convertDateToString(new Date());
  }

  private String convertDateToString(Date date) {
    // A new SimpleDateFormat is built per call because that class is not thread-safe and this bean
    // is shared.
    String formattedDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH).format(date);
    return formattedDate;
  }

}
