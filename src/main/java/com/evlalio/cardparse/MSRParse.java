/*
 * Parses card track 1 and track 2 strings into public fields by regular expression, and splits
 * track 1's name field further into surname, first name, middle initial, title and suffix.
 * parseTrack1 matches the track and hands the name group to nameParse, which picks nameParseSlash
 * or nameParseSpace. Both name parsers append into the shared name fields. Both track parsers
 * write accountNumber, expirationDate and serviceCode, so the later successful call wins.
 */
package com.evlalio.cardparse;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MSRParse
{
	/**
	 * Written by whichever of parseTrack1 or parseTrack2 matched last; a failed match leaves the
	 * earlier values.
	 */
	public String accountNumber;
	public String expirationDate;
	public String serviceCode;

	public String firstName;
	public String middleInitial;
	public String surname;
	public String title;
	public String suffix;

	public String track1DiscretionaryData;
	public String track2DiscretionaryData;

	private byte[] track1;
	private byte[] track2;
	
	/**
	 * Track 2 is parsed after track 1, so the account, expiry and service code printed are track
	 * 2's.
	 */
	public static void main(String[] args) 
	{
		String t1 = "%B4266841088889999^BUSH JR/GEORGE W.MR^0809101100001100000000046000000?";
		String t2 = ";4266841088889999=080910110000046?";

		MSRParse mp = new MSRParse();
		
		mp.parseTrack1(t1.getBytes());
		mp.parseTrack2(t2.getBytes());

		System.out.println("T1: "+t1);
		System.out.println("T2: "+t2);
		
		System.out.println("account number: "+mp.accountNumber);
		System.out.println("expirationDate: "+mp.expirationDate);
		System.out.println("firstName: "+mp.firstName);
		System.out.println("middleInitial: "+mp.middleInitial);
		System.out.println("suffix: "+mp.suffix);
		System.out.println("surname: "+mp.surname);
		System.out.println("titile: "+mp.title);
		System.out.println("serviceCode: "+mp.serviceCode);
		System.out.println("track1DiscretionaryData: "+mp.track1DiscretionaryData);
		System.out.println("track2DiscretionaryData: "+mp.track2DiscretionaryData);
	}	

	/**
	 * Picks the layout by whether any slash appears. An IndexOutOfBoundsException from either
	 * parser is reported on stderr and leaves the fields as filled so far.
	 */
	void nameParse(String str)
	{
		if ( str == null || str.length() == 0 )
			return;
		
		char format = ' ';

		// a slash anywhere means "SURNAME/FIRST" layout, otherwise "FIRST SURNAME"
		for ( int i = 0; i < str.length(); i++ )
		{
			char c = str.charAt(i);
			if ( c == '/' )
			{
				format = '/';
				break;
			}
		}

		try
		{
			switch( format )
			{
			case '/':
				nameParseSlash(str);
				break;
			case ' ':
				nameParseSpace(str);
				break;
			}
		}
		catch( IndexOutOfBoundsException e )
		{
			System.err.println("warning: name parse get fail");
		}
	}

	/**
	 * Reads from the right. A final word of one or two characters becomes the suffix, the next
	 * word the surname, then a one-character word the middle initial, and the rest the first name.
	 * E.g. "JANE Q DOE JR" gives suffix JR, surname DOE, middle initial Q and first name JANE. A
	 * single word becomes firstName, with surname left empty.
	 */
	void nameParseSpace(String str) throws IndexOutOfBoundsException
	{
		String part = str.trim();
		int n;
		
		for ( n = part.length()-1; n >= 0; n-- )
		{
			char c = part.charAt(n);
			if ( c == ' ' )
			{
				n++;
				break;
			}
		}

		if ( n > 0 )
		{
			if ( (part.length() - n <= 2) )
			{
				for ( int i = n; i < part.length(); i++ )
				{
					suffix = suffix + part.charAt(i);
				}
				// Steps back onto the separating space so that the substring below drops the
				// suffix.
				n = n - 1;
			}
			else
			{
				n = part.length();
			}
		}
		else
			n = part.length();
					
		part = part.substring(0, n);

		n = part.length();
		for ( n = n-1; n >= 0; n-- )
		{
			char c = part.charAt(n);
			if ( c == ' ' )
			{
				n++;
				break;
			}
		}

		if ( n > 0 )
		{
			surname = part.substring(n);
			surname = surname.trim();
			part = part.substring(0, n);
		}

		part = part.trim();
		for ( n = part.length()-1; n > 0 ; n-- )
		{
			char c = part.charAt(n);
			if ( c == ' ' )
			{
				n++;
				break;
			}
		}

		if ( part.length() - n == 1 )
		{
			middleInitial = middleInitial + part.charAt(n);
			part = part.substring(0, n);
			part = part.trim();
		}
		
		firstName = part.trim();
	}
	
	/**
	 * Before the slash is the surname, with a trailing word of up to three characters taken as the
	 * suffix. After the slash, text past the last dot is the title, and the first letter of the
	 * last word is the middle initial. E.g. "DOE JR/JANE Q.MS" yields surname DOE, suffix JR,
	 * title MS, middle initial Q and first name JANE.
	 */
	void nameParseSlash(String str) throws IndexOutOfBoundsException
	{
		int i;
		String fpart = "", bpart = "";
		
		for ( i = 0; i < str.length(); i++ )
		{
			char c = str.charAt(i);
			if ( c == '/' )
			{
				i++;
				break;
			}
			fpart = fpart + str.charAt(i);		
		}

		for ( ; i < str.length(); i++ )
		{
			bpart = bpart + str.charAt(i);		
		}

		fpart = fpart.trim();
		for ( i = fpart.length()-1 ; i >= 0; i-- )
		{
			char c = fpart.charAt(i);
			if ( c == ' ' )
			{
				i++;
				break;
			}
		}

		int n;
		if ( i > 0 )
		{
			if ( (fpart.length()-1 - i) <= 2 )
			{
				for ( n = i; n < fpart.length(); n++ )
					suffix = suffix + fpart.charAt(n);
			}
			else
				i = fpart.length();
		}		
		else
			i = fpart.length();

		for ( n = 0; n < i; n++ )
			surname = surname + fpart.charAt(n);
		surname = surname.trim();

		for ( i = bpart.length()-1; i >= 0; i-- )
			if ( bpart.charAt(i) == '.' )
				break;

		if ( i > 0 )
		{
			for ( n = i+1; n < bpart.length(); n++ )
				title = title + bpart.charAt(n);
			bpart = bpart.substring(0, i);
		}
		
		for ( i = bpart.length()-1; i >= 0; i-- )
			if ( bpart.charAt(i) == ' ' )
				break;

		if ( i > 0 )
		{
			// Only the first character after the last space is kept, so "JANE QUINN" gives middle
			// initial Q and first name JANE.
			if ( ((bpart.length()-1 - i) > 0) )
			{
				middleInitial = middleInitial + bpart.charAt(i+1);
				bpart = bpart.substring(0, i);
			}
		}

		firstName = bpart.trim();
	}
	
	public boolean parseTrack1(byte[] t1)
	{
		// Reset to empty strings rather than null, because the name parsers concatenate onto them.
		title = "";
		surname = "";
		suffix = "";
		middleInitial = "";
		firstName = "";

		track1 = t1;
		
		if ( t1 == null )
			return false;

		String s = new String(t1);

		Pattern p = null;
		Pattern p1 = null;
		
		// The groups are account (1-19 digits or *), name (2-26 chars), a 4-char expiry, a 3-char
		// service code, and discretionary data up to the last '?'. The fallback p1 drops both
		// sentinels, so it accepts a track with no end '?'.
		p  = Pattern.compile("%?[B\\*]([0-9\\*]{1,19})\\^(.{2,26})\\^([0-9\\*]{4})(.{3})(.*)\\?");
		p1 = Pattern.compile("[B\\*]([0-9\\*]{1,19})\\^(.{2,26})\\^([0-9\\*]{4})(.{3})(.*)");
		
		Matcher m = p.matcher(s);
		Matcher m1 = p1.matcher(s);
		
		if ( m.find() )
		{
			String[] ss = new String[m.groupCount()];
			for ( int i = 1; i <= m.groupCount(); i++ )
				ss[i-1] = m.group(i);
			
			accountNumber = ss[0];
			String name = ss[1];
			nameParse(name);
			expirationDate = ss[2];
			serviceCode = ss[3];
			track1DiscretionaryData = ss[4];
			return true;
		}
		else
		if ( m1.find() )
		{
			String[] ss = new String[m1.groupCount()];
			for ( int i = 1; i <= m1.groupCount(); i++ )
				ss[i-1] = m1.group(i);
			
			accountNumber = ss[0];
			String name = ss[1];
			nameParse(name);
			expirationDate = ss[2];
			serviceCode = ss[3];
			track1DiscretionaryData = ss[4];
			return true;
		}
		else
		{
			return false;
		}
	}

	public boolean parseTrack2(byte[] t2)
	{
		track2 = t2;
		
		if ( t2 == null )
			return false;

		String s = new String(t2);
		
		Pattern p = null;
		Pattern p1 = null;
		
		// Same layout as track 1 without the name, and nothing is reset first. E.g.
		// ";1234=2512101XYZ?" gives account 1234, expiry 2512, service code 101 and discretionary
		// XYZ.
		p   = Pattern.compile(";?([0-9\\*]{1,19})=([0-9\\*]{4})(.{3})(.*)\\?");
		p1  = Pattern.compile(   "([0-9\\*]{1,19})=([0-9\\*]{4})(.{3})(.*)");

		Matcher m = p.matcher(s);
		Matcher m1 = p1.matcher(s);

		if ( m.find() )
		{
			String[] ss = new String[m.groupCount()];
			for ( int i = 1; i <= m.groupCount(); i++ )
				ss[i-1] = m.group(i);
			
			accountNumber = ss[0];
			expirationDate = ss[1];
			serviceCode = ss[2];
			track2DiscretionaryData = ss[3];
			return true;
		}
		else
		if ( m1.find() )
		{			
			String[] ss = new String[m1.groupCount()];
			for ( int i = 1; i <= m1.groupCount(); i++ )
				ss[i-1] = m1.group(i);
			
			accountNumber = ss[0];
			expirationDate = ss[1];
			serviceCode = ss[2];
			track2DiscretionaryData = ss[3];
			return true;
		}
		
		return false;
	}
}
