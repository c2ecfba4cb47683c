/*
 * Converts between Calendar values and UTC text with millisecond precision and a trailing 'Z'; a
 * null input gives a null output in either direction.
 */
package com.radiusnetworks.statuskit.api;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public final class Timestamps {
  private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

  /**
   * SimpleDateFormat keeps mutable state, so each thread gets its own formatter.
   */
  private static final ThreadLocal<SimpleDateFormat> FORMATTER = new ThreadLocal<SimpleDateFormat>() {
    @Override
    protected SimpleDateFormat initialValue() {
      return createFormatter();
    }

    protected SimpleDateFormat createFormatter() {
      SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
      formatter.setTimeZone(UTC);
      return formatter;
    }
  };

  public static Calendar parse(String value) throws ParseException {
    Calendar calendar = null;
    if (value != null) {
      calendar = Calendar.getInstance();
      // The parsed instant is set on a Calendar in the default time zone; text that does not fit
      // the pattern throws ParseException.
      calendar.setTime(FORMATTER.get().parse(value));
    }
    return calendar;
  }

  public static String valueOf(Calendar value) {
    return value == null ? null : FORMATTER.get().format(value.getTime());
  }

}
