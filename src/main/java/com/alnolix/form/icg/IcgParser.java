/*
 * Turns the text lines of a form description into element objects and collects them in a list that
 * is handed on as one form. Each parse method reads one line: it finds bracketed tags such as
 * "[x:12]", converts their values and sets them on a new element object. The matching add method
 * then appends that element to the pending list. parseHeader replaces the pending list with a new
 * empty one. update passes the list to IcgContainer and starts a new header for the next form.
 */
package com.alnolix.form.icg;

import java.util.Vector;

public class IcgParser implements IcgConst
{
	
	/**
	 * Header of the form being read; parseHeader sets fields on this object rather than creating a
	 * new one.
	 */
	IcgHeader header;
	/**
	 * Each element field holds only the most recently parsed element of its kind. The next parse
	 * of the same kind replaces it, so its add method must be called before that.
	 */
	BitmapElement bitmap;
	TextElement text;
	ScrollingElement scrolling;
	SignatureElement signature;
	ButtonElement button;
	PinEntryElement pinentry;
	
	/**
	 * Pending list of the current form's objects. update sets it to null, so an add call made
	 * after update and before the next parseHeader throws a NullPointerException.
	 */
	Vector vector = null;
	
	public IcgParser()
	{
		header = new IcgHeader();
		vector = new Vector();
		
		// The header created here is used until update, which replaces it for the next form,
		// because parseHeader only sets fields on it and never replaces it.
		header = new IcgHeader();		
	}
	
	/**
	 * The select number picks which header line data is, from 1 to 9; any other number does
	 * nothing. The fixed text at the start of data is skipped by its length and is never checked,
	 * so a shorter line throws StringIndexOutOfBoundsException. A non-numeric value throws
	 * NumberFormatException.
	 */
	public void parseHeader(int select, String data)
	{	
		// Every call starts a new empty list, so anything added before the last header line of a
		// form is not in the list that update hands on.
		vector = new Vector();
		
		switch(select)
		{
		case 1:
			// The version is everything after the fixed prefix, up to the end of the line.
			header.setVersion(data.substring("Ingenico Form Generator - Version ".length()));
			break;
		case 2:
			header.setTargetDevice(data.substring("Target Device=".length()));
			break;
		case 3:
			header.setTargetApp(data.substring("Target App=".length()));
			break;
		case 4:
			// Only the single character straight after "[delimiter:" is taken as the path
			// delimiter.
			header.setPathDelimeter(data.charAt("FormPath->[delimiter:".length()));
			break;
		case 5:
			// For "FormNumber->[formnumber:12]" the prefix is 24 characters long, so start is 24
			// and the value read between start and the last ']' is "12".
			int start = "FormNumber->[formnumber:".length();
			int end = data.lastIndexOf(']');
			header.setFormNumber(new Integer(data.substring(start,end)));
			break;
		case 6:
			header.setBGColor(new Integer(data.substring("FormBGColor->[formbgcolor:".length(), data.lastIndexOf(']'))));
			break;
		case 7:
			header.setFGColor(new Integer(data.substring("FormFGColor->[formfgcolor:".length(), data.lastIndexOf(']'))));
			break;
		case 8:
			// The value ends at the first ']' here, not the last. A value of 0 sets true and any
			// other number sets false, so "[transparent:0]" gives true.
			header.setFormAttr(new Integer(data.substring("FormAttr->[transparent:".length(),data.indexOf(']'))).intValue()==0?true:false);
			break;
		case 9:
			header.setPath(data.substring("Reference Path Convention->".length()));
			break;
		}
	}
	
	/**
	 * The image path is taken from the start of data, so data must contain a ']'. Otherwise
	 * indexOf returns -1 and substring throws. Each tag is found by its first occurrence and ends
	 * at the next ']' after it. A tag that is absent leaves that setter uncalled.
	 */
	public void parseBitmap(String data)
	{	
		bitmap = new BitmapElement();
		int start=0,end;
				
		// the image path runs up to the first closing bracket
		start = data.indexOf(']');
		bitmap.setImagePath(data.substring(0,start));

		// "[x:" cannot match inside "[cx:" because the bracket must come directly before the x.
		// That is why x and cx are read separately even though cx is searched for later.
		if((start = data.indexOf("[x:"))!=-1)
		{
			end = data.indexOf(']',start);
			bitmap.setX(new Integer(data.substring(start+3,end)));
		}
		
		if((start = data.indexOf("[y:"))!=-1)
		{
			end = data.indexOf(']',start);
			bitmap.setY(new Integer(data.substring(start+3,end)));
		}
			
		if((start = data.indexOf("[cx:"))!=-1)
		{
			end = data.indexOf(']',start);
			bitmap.setCX(new Integer(data.substring(start+4,end)));
		}
			
		if((start = data.indexOf("[cy:"))!=-1)
		{
			end = data.indexOf(']',start);
			bitmap.setCY(new Integer(data.substring(start+4,end)));
		}
	}
	
	/**
	 * Reads up to 24 tags, each found by its first occurrence and ending at the next ']' after it.
	 * An absent tag leaves the element's default untouched. A tag with no closing bracket gets -1
	 * as its end, so substring throws.
	 */
	public void parsePinEntry(String data)
	{
		pinentry = new PinEntryElement();
		int start=-1,end;
		
		// The offset added to start is the tag's own length. For example, "[promptx:40]" found at
		// 0 gives substring(9, 11), which is "40".
		if((start = data.indexOf("[promptx:"))!=-1)
		{
			end = data.indexOf(']',start);
			pinentry.setPromptX(new Integer(data.substring(start+"[promptx:".length(),end)));
		}
		
		if((start = data.indexOf("[prompty:"))!=-1)
		{
			end = data.indexOf(']',start);
			pinentry.setPromptY(new Integer(data.substring(start+"[prompty:".length(),end)));
		}
		
		if((start = data.indexOf("[editx:"))!=-1)
		{
			end = data.indexOf(']',start);
			pinentry.setEditX(new Integer(data.substring(start+"[editx:".length(),end)));
		}
		
		if((start = data.indexOf("[edity:"))!=-1)
		{
			end = data.indexOf(']',start);
			pinentry.setEditY(new Integer(data.substring(start+"[edity:".length(),end)));
		}
		
		if((start = data.indexOf("[promptfgcolor:"))!=-1)
		{
			end = data.indexOf(']',start);
			pinentry.setPromptfgColor(new Integer(data.substring(start+"[promptfgcolor:".length(),end)));
		}
		
		if((start = data.indexOf("[promptbgcolor:"))!=-1)
		{
			end = data.indexOf(']',start);
			pinentry.setPromptbgColor(new Integer(data.substring(start+"[promptbgcolor:".length(),end)));
		}
		
		if((start = data.indexOf("[editfgcolor:"))!=-1)
		{
			end = data.indexOf(']',start);
			pinentry.setEditfgColor(new Integer(data.substring(start+"[editfgcolor:".length(),end)));
		}
		
		if((start = data.indexOf("[editbgcolor:"))!=-1)
		{
			end = data.indexOf(']',start);
			pinentry.setEditbgColor(new Integer(data.substring(start+"[editbgcolor:".length(),end)));
		}
		
		if((start = data.indexOf("[minkey:"))!=-1)
		{
			end = data.indexOf(']',start);
			pinentry.setMinkey(new Integer(data.substring(start+"[minkey:".length(),end)));
		}
		
		if((start = data.indexOf("[maxkey:"))!=-1)
		{
			end = data.indexOf(']',start);
			pinentry.setMaxkey(new Integer(data.substring(start+"[maxkey:".length(),end)));
		}
		
		if((start = data.indexOf("[cursortype:"))!=-1)
		{
			end = data.indexOf(']',start);
			pinentry.setCursorType(new Integer(data.substring(start+"[cursortype:".length(),end)));
		}
		
		if((start = data.indexOf("[font:"))!=-1)
		{
			end = data.indexOf(']',start);
			pinentry.setFont(new Integer(data.substring(start+"[font:".length(),end)));
		}
		
		if((start = data.indexOf("[direction:"))!=-1)
		{
			end = data.indexOf(']',start);
			// For direction, beep, keytype and noenterless, 0 maps to true and any other number to
			// false. That is the opposite of the mapping parseText uses.
			pinentry.setDirection((new Integer(data.substring(start+"[direction:".length(),end)).intValue())==0?true:false);
		}
		
		if((start = data.indexOf("[firstkeytimeout:"))!=-1)
		{
			end = data.indexOf(']',start);
			pinentry.setToFirstkey(new Integer(data.substring(start+"[firstkeytimeout:".length(),end)));
		}
		
		if((start = data.indexOf("[interkeytimeout:"))!=-1)
		{
			end = data.indexOf(']',start);
			pinentry.setToInterkey(new Integer(data.substring(start+"[interkeytimeout:".length(),end)));
		}
		
		if((start = data.indexOf("[promptmac:"))!=-1)
		{
			end = data.indexOf(']',start);
			// The MAC value is kept as a string, running up to the next ']'.
			pinentry.setPromptMac(data.substring(start+"[promptmac:".length(),end));
		}
		
		if((start = data.indexOf("[beep:"))!=-1)
		{
			end = data.indexOf(']',start);
			pinentry.setBeep((new Integer(data.substring(start+"[beep:".length(),end)).intValue())==0?true:false);
		}

		if((start = data.indexOf("[formattype:"))!=-1)
		{
			end = data.indexOf(']',start);
			pinentry.setFormattype(new Integer(data.substring(start+"[formattype:".length(),end)));
		}
	
		if((start = data.indexOf("[keytype:"))!=-1)
		{
			end = data.indexOf(']',start);
			pinentry.setKeytype((new Integer(data.substring(start+"[keytype:".length(),end)).intValue())==0?true:false);
		}
		
		if((start = data.indexOf("[keyindex:"))!=-1)
		{
			end = data.indexOf(']',start);
			pinentry.setKeyindex(new Integer(data.substring(start+"[keyindex:".length(),end)));
		}
	
		if((start = data.indexOf("[noenterless:"))!=-1)
		{
			end = data.indexOf(']',start);	
			pinentry.setNoenterless((new Integer(data.substring(start+"[noenterless:".length(),end)).intValue())==0?true:false);		
		}
		
		if((start = data.indexOf("[echochar:"))!=-1)
		{
			end = data.indexOf(']',start);
			// Only the one character after the colon is used. Any further characters before ']'
			// are ignored.
			pinentry.setEchochar(data.charAt(start+"[echochar:".length()));
		}
		
		if((start = data.indexOf("[len:"))!=-1)
		{
			end = data.indexOf(']',start);
			pinentry.setLength(new Integer(data.substring(start+"[len:".length(),end)));
		}
		
		// "[prompt:" needs the colon right after "prompt", so it does not match "[promptx:",
		// "[prompty:", "[promptmac:" or the prompt colour tags. The prompt text is cut at its
		// first ']', so it cannot contain that character.
		if((start = data.indexOf("[prompt:"))!=-1)
		{
			end = data.indexOf(']',start);
			pinentry.setPrompt(data.substring(start+"[prompt:".length(),end));
		}
	}
	
	/**
	 * Fills a new text element from tags, each ending at the next ']' after it. The flag tags map
	 * 0 to false and any other number to true.
	 */
	public void parseText(String data)
	{
		text = new TextElement();
		int start=-1,end;
		
		if((start = data.indexOf("[x:"))!=-1)
		{
			end = data.indexOf(']',start);
			text.setX(new Integer(data.substring(start+3,end)));
		}
		
		if((start = data.indexOf("[y:"))!=-1)
		{
			end = data.indexOf(']',start);
			text.setY(new Integer(data.substring(start+3,end)));
		}
		
		if((start = data.indexOf("[id:"))!=-1)
		{
			end = data.indexOf(']',start);
			text.setId(new Integer(data.substring(start+"[id:".length(),end)));
		}
		
		if((start = data.indexOf("[font:"))!=-1)
		{
			end = data.indexOf(']',start);
			text.setFont(new Integer(data.substring(start+"[font:".length(),end)));
		}
		
		if((start = data.indexOf("[italics:"))!=-1)
		{
			end = data.indexOf(']',start);
			// "[italics:1]" sets true and "[italics:0]" sets false. The same rule holds for
			// underline, reverse, hyperlink and justify.
			text.setItalics(new Integer(data.substring(start+"[italics:".length(),end)).intValue()==0?false:true);
		}
		
		if((start = data.indexOf("[underline:"))!=-1)
		{
			end = data.indexOf(']',start);
			text.setUnderline(new Integer(data.substring(start+"[underline:".length(),end)).intValue()==0?false:true);
		}
		
		if((start = data.indexOf("[reverse:"))!=-1)
		{
			end = data.indexOf(']',start);
			text.setReverse(new Integer(data.substring(start+"[reverse:".length(),end)).intValue()==0?false:true);
		}
		
		if((start = data.indexOf("[hyperlink:"))!=-1)
		{
			end = data.indexOf(']',start);
			text.setHyperlink(new Integer(data.substring(start+"[hyperlink:".length(),end)).intValue()==0?false:true);
		}
		
		if((start = data.indexOf("[justify:"))!=-1)
		{
			end = data.indexOf(']',start);
			text.setJustify(new Integer(data.substring(start+"[justify:".length(),end)).intValue()==0?false:true);
		}
		
		if((start = data.indexOf("[fgcolor:"))!=-1)
		{
			end = data.indexOf(']',start);
			text.setFGColor(new Integer(data.substring(start+"[fgcolor:".length(),end)));
		}
		
		if((start = data.indexOf("[bgcolor:"))!=-1)
		{
			end = data.indexOf(']',start);
			text.setBGColor(new Integer(data.substring(start+"[bgcolor:".length(),end)));
		}
		
		if((start = data.indexOf("[len:"))!=-1)
		{
			end = data.indexOf(']',start);
			text.setLength(new Integer(data.substring(start+"[len:".length(),end)));
		}
		
		if((start = data.indexOf("[text:"))!=-1)
		{
			end = data.indexOf(']',start);
			// The text value ends at the first ']' after the tag, so displayed text containing ']'
			// is cut short there.
			text.setText(data.substring(start+"[text:".length(),end));
		}
	}
	
	
	/**
	 * Fills a new scrolling element from the same tag pattern. transparent and show map 0 to false
	 * and any other number to true.
	 */
	public void parseScrolling(String data)
	{
		scrolling = new ScrollingElement();
		int start=-1,end;
		
		if((start = data.indexOf("[x:"))!=-1)
		{
			end = data.indexOf(']',start);
			scrolling.setX(new Integer(data.substring(start+"[x:".length(),end)));
		}
		
		if((start = data.indexOf("[y:"))!=-1)
		{
			end = data.indexOf(']',start);
			scrolling.setY(new Integer(data.substring(start+"[y:".length(),end)));
		}
		
		if((start = data.indexOf("[cx:"))!=-1)
		{
			end = data.indexOf(']',start);
			scrolling.setCX(new Integer(data.substring(start+"[cx:".length(),end)));
		}
		
		if((start = data.indexOf("[cy:"))!=-1)
		{
			end = data.indexOf(']',start);
			scrolling.setCY(new Integer(data.substring(start+"[cy:".length(),end)));
		}
		
		if((start = data.indexOf("[transparent:"))!=-1)
		{
			end = data.indexOf(']',start);
			scrolling.setTransparency((new Integer(data.substring(start+"[transparent:".length(),end)).intValue())==0?false:true);
		}
		
		if((start = data.indexOf("[fgcolor:"))!=-1)
		{
			end = data.indexOf(']',start);
			scrolling.setFGColor(new Integer(data.substring(start+"[fgcolor:".length(),end)));
		}
		
		if((start = data.indexOf("[bgcolor:"))!=-1)
		{
			end = data.indexOf(']',start);
			scrolling.setBGColor(new Integer(data.substring(start+"[bgcolor:".length(),end)));
		}
		
		if((start = data.indexOf("[bordercolor:"))!=-1)
		{
			end = data.indexOf(']',start);
			// "[bordercolor:" and "[bgcolor:" differ after "[b", so each is found separately.
			scrolling.setBDColor(new Integer(data.substring(start+"[bordercolor:".length(),end)));
		}
		
		if((start = data.indexOf("[show:"))!=-1)
		{
			end = data.indexOf(']',start);
			scrolling.setShow((new Integer(data.substring(start+"[show:".length(),end)).intValue())==0?false:true);
		}
		
		if((start = data.indexOf("[font:"))!=-1)
		{
			end = data.indexOf(']',start);
			scrolling.setFont(new Integer(data.substring(start+"[font:".length(),end)));
		}
	}
	
	
	/**
	 * Fills a new signature element. Position and size tags are read the same way as for bitmaps;
	 * transparent and show map 0 to false, anything else to true.
	 */
	public void parseSignature(String data)
	{
		signature = new SignatureElement();
		int start=-1,end;
		
		if((start = data.indexOf("[x:"))!=-1)
		{
			end = data.indexOf(']',start);
			signature.setX(new Integer(data.substring(start+"[x:".length(),end)));
		}
		
		if((start = data.indexOf("[y:"))!=-1)
		{
			end = data.indexOf(']',start);
			signature.setY(new Integer(data.substring(start+"[y:".length(),end)));
		}
	
		if((start = data.indexOf("[cx:"))!=-1)
		{
			end = data.indexOf(']',start);
			signature.setCX(new Integer(data.substring(start+"[cx:".length(),end)));
		}

		if((start = data.indexOf("[cy:"))!=-1)
		{
			end = data.indexOf(']',start);
			signature.setCY(new Integer(data.substring(start+"[cy:".length(),end)));
		}
		
		if((start = data.indexOf("[transparent:"))!=-1)
		{
			end = data.indexOf(']',start);
			signature.setTransparency((new Integer(data.substring(start+"[transparent:".length(),end)).intValue())==0?false:true);
		}
		
		if((start = data.indexOf("[show:"))!=-1)
		{
			end = data.indexOf(']',start);
			signature.setShow((new Integer(data.substring(start+"[show:".length(),end)).intValue())==0?false:true);
		}
		
		if((start = data.indexOf("[fgcolor:"))!=-1)
		{
			end = data.indexOf(']',start);
			signature.setFGColor(new Integer(data.substring(start+"[fgcolor:".length(),end)));
		}
			
		if((start = data.indexOf("[bgcolor:"))!=-1)
		{
			end = data.indexOf(']',start);
			signature.setBGColor(new Integer(data.substring(start+"[bgcolor:".length(),end)));
		}
		
		if((start = data.indexOf("[bordercolor:"))!=-1)
		{
			end = data.indexOf(']',start);
			signature.setBDColor(new Integer(data.substring(start+"[bordercolor:".length(),end)));
		}
	}
	
	/**
	 * Fills a new button element from up to 14 tags. state, transparent and show map 0 to false
	 * and any other number to true.
	 */
	public void parseButton(String data)
	{
		button = new ButtonElement();
		int start=-1,end;
		
		if((start = data.indexOf("[x:"))!=-1)
		{
			end = data.indexOf(']',start);
			button.setX(new Integer(data.substring(start+"[x:".length(),end)));
		}
		
		if((start = data.indexOf("[y:"))!=-1)
		{
			end = data.indexOf(']',start);
			button.setY(new Integer(data.substring(start+"[y:".length(),end)));
		}
		
		if((start = data.indexOf("[cx:"))!=-1)
		{			
			end = data.indexOf(']',start);
			button.setCX(new Integer(data.substring(start+"[cx:".length(),end)));
		}
		
		if((start = data.indexOf("[cy:"))!=-1)
		{
			end = data.indexOf(']',start);
			button.setCY(new Integer(data.substring(start+"[cy:".length(),end)));
		}
		
		if((start = data.indexOf("[state:"))!=-1)
		{
			end = data.indexOf(']',start);
			button.setState(new Integer(data.substring(start+"[state:".length(),end)).intValue()==0?false:true);
		}
		
		if((start = data.indexOf("[groupid:"))!=-1)
		{
			end = data.indexOf(']',start);
			button.setGroupId(new Integer(data.substring(start+"[groupid:".length(),end)));
		}
		
		// "[id:" needs the bracket directly before "id", so it does not match inside "[groupid:"
		// or "[textid:".
		if((start = data.indexOf("[id:"))!=-1)
		{
			end = data.indexOf(']',start);
			button.setId(new Integer(data.substring(start+"[id:".length(),end)));
		}
		
		if((start = data.indexOf("[type:"))!=-1)
		{
			end = data.indexOf(']',start);
			button.setType(new Integer(data.substring(start+"[type:".length(),end)));
		}
		
		if((start = data.indexOf("[textid:"))!=-1)
		{
			end = data.indexOf(']',start);
			button.setTextId(new Integer(data.substring(start+"[textid:".length(),end)));
		}
		
		if((start = data.indexOf("[transparent:"))!=-1)
		{
			end = data.indexOf(']',start);
			button.setTransparency((new Integer(data.substring(start+"[transparent:".length(),end)).intValue())==0?false:true);
		}
		
		if((start = data.indexOf("[show:"))!=-1)
		{
			end = data.indexOf(']',start);
			button.setShow((new Integer(data.substring(start+"[show:".length(),end)).intValue())==0?false:true);
		}
		
		if((start = data.indexOf("[fgcolor:"))!=-1)
		{
			end = data.indexOf(']',start);
			button.setFGColor(new Integer(data.substring(start+"[fgcolor:".length(),end)));
		}

		if((start = data.indexOf("[bgcolor:"))!=-1)
		{
			end = data.indexOf(']',start);
			button.setBGColor(new Integer(data.substring(start+"[bgcolor:".length(),end)));
		}
		
		if((start = data.indexOf("[up:"))!=-1)
		{
			end = data.indexOf(']',start);
			// The up and down image values are kept as strings, up to the next ']'.
			button.setUpImage(data.substring(start+"[up:".length(),end));
		}
		
		if((start = data.indexOf("[down:"))!=-1)
		{
			end = data.indexOf(']',start);
			button.setDownImage(data.substring(start+"[down:".length(),end));
		}
	}
	
	/**
	 * Adds the shared header object, so a later parseHeader before update changes the header that
	 * is already in the list.
	 */
	public void addHeader()
	{
		vector.add(header);
	}
	
	/**
	 * These add methods append whatever the field holds. Before the first matching parse that is
	 * null, and a repeated add appends the same object twice.
	 */
	public void addBitmap()
	{
		vector.add(bitmap);
	}
	
	public void addText()
	{
		vector.add(text);
	}
	
	public void addScrolling()
	{	
		vector.add(scrolling);
	}
	
	public void addButton()
	{
		vector.add(button);
	}
	
	public void addSignature()
	{
		vector.add(signature);
	}
	
	public void addPinEntry()
	{
		vector.add(pinentry);
	}
	
	public void update()
	{
		// The list is handed over as it is, with no copy made here.
		IcgContainer.updateVector(vector);
		// Clearing the reference means the handed-over list is not changed by later add calls;
		// parseHeader must run before the next add.
		vector = null;
		// A new header object is needed because the old one is still referenced from the
		// handed-over list.
		header = new IcgHeader();
	}
}
