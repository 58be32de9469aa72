/*
 * Both methods build a new SimpleDateFormat on each call, since that class is not thread-safe;
 * Locale.US keeps the digits ASCII whatever the device language.
 */
package com.alvaza.beatboxprincesssongsoffline.donate;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Timestamps as stored in the feed tables' last_update: one text format both ways.
 */
public final class DateUtils
{
	private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

	public static String currentTimestamp()
	{
		return new SimpleDateFormat(FORMAT, Locale.US).format(new Date());
	}

	/** Returns null for text in another format. */
	public static Date parse(String text)
	{
		try
		{
			return new SimpleDateFormat(FORMAT, Locale.US).parse(text);
		}
		catch(ParseException e)
		{
			return null;
		}
	}
}
