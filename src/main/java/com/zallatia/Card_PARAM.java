/*
 * Builds a flat byte buffer describing a card-entry screen: eight single-byte header settings,
 * then an input-area block, then a list of text-message blocks. The outer toByteArray gets the
 * bytes of PIN_INPUT and of each PIN_MSG, adds up their sizes so it allocates once, then copies
 * the blocks in order with the static helpers. The nested classes are inner classes, so they are
 * created through a Card_PARAM instance, as the constructor does.
 */
package com.zallatia;

public class Card_PARAM {

	public byte c_Type;
	public byte p_Sequent;
	public byte c_MaxLen;
	public byte c_MinLen;
	public byte LCD_Status;
	public byte b_Red;
	public byte b_Green;
	public byte b_Blue;
	public PIN_INPUT p_Input;
	public PIN_MSG[] p_Message;
	
	
	/**
	 * One text line; it encodes to 22 fixed bytes plus one byte per message character.
	 */
	public class PIN_MSG
	{
		public byte f_Height;
		public byte f_Width;
		public byte f_Weight;
		public byte f_Italic;
		public byte f_Underline;
		public byte f_CharSet;
		public byte t_Red;
		public byte t_Green;
		public byte t_Blue;
		public byte b_Mode;
		public byte b_Red;
		public byte b_Green;
		public byte b_Blue;
		public int x_Start;
		public int y_Start;
		public String s_Message;
		private byte[] byteArray;
		
		public PIN_MSG()
		{
			f_Height = 16;
			f_Width = 12;
			f_Weight = 0;
			f_Italic = 0;
			f_Underline = 0;
			f_CharSet = 3;
			
			t_Red = 0;
			t_Green = 0;
			t_Blue = 0;
			b_Mode = 1;
			
			b_Red = (byte)0xff;
			b_Green = (byte)0xff;
			b_Blue = (byte)0xff;
			x_Start = 10;
			y_Start = 20;
			s_Message = "Entry:";
		}
		
		/**
		 * Lays out 13 single-byte fields, x and y as 4-byte little-endian ints, a length byte,
		 * then the text; the default "Entry:" gives 13 + 8 + 1 + 6 = 28 bytes. s_Message.length()
		 * is called before any null check.
		 */
		public byte[] toByteArray()
		{
			byte[] ret;
			int len = 0;
			
			len += 22
					+ s_Message.length();
			
			ret = new byte[len];
			int i = 0;
			
			ret[i++] = f_Height;
			ret[i++] = f_Width;
			ret[i++] = f_Weight;
			ret[i++] = f_Italic;
			ret[i++] = f_Underline;
			ret[i++] = f_CharSet;

			ret[i++] = t_Red;
			ret[i++] = t_Green;
			ret[i++] = t_Blue;
			ret[i++] = b_Mode;

			ret[i++] = b_Red;
			ret[i++] = b_Green;
			ret[i++] = b_Blue;
			
			i += intToBa(ret, i, x_Start);
			i += intToBa(ret, i, y_Start);
			// The cast keeps only the low 8 bits of the length, and stringToBa likewise stores
			// only the low 8 bits of each char.
			ret[i++] = (byte) s_Message.length();
			i += stringToBa(ret, i, s_Message);
			
			// The latest encoding is also kept in byteArray, and each call rebuilds it from the
			// current field values.
			byteArray = ret;
			return byteArray;
		}
	};
	

	/**
	 * The input area has a fixed 30-byte encoding: 13 single bytes, four 4-byte coordinates and
	 * Show_Mode.
	 */
	public class PIN_INPUT {
		public byte f_Height;
		public byte f_Width;
		public byte f_Weight;
		public byte f_Italic;
		public byte f_Underline;
		public byte f_CharSet;
		public byte t_Red;
		public byte t_Green;
		public byte t_Blue;
		public byte b_Mode;
		public byte b_Red;
		public byte b_Green;
		public byte b_Blue;
		public int x_Start;
		public int y_Start;
		public int x_End;
		public int y_End;
		public byte Show_Mode;

		public PIN_INPUT() {
			f_Height = 32;
			f_Width = 32;
			f_Weight = 0;
			f_Italic = 0;
			f_Underline = 0;
			f_CharSet = 5;

			t_Red = 0;
			t_Green = 0;
			t_Blue = (byte) 0xff;
			b_Mode = 1;

			b_Red = (byte) 0xff;
			b_Green = (byte) 0xff;
			b_Blue = (byte) 0xff;
			x_Start = 10;
			y_Start = 96;
			x_End = 310;
			y_End = 144;
			Show_Mode = 15;
		}

		public byte[] toByteArray() {
			byte[] ret;
			int len = 0;
			len += 30;

			ret = new byte[len];
			int i = 0;
			ret[i++] = f_Height;
			ret[i++] = f_Width;
			ret[i++] = f_Weight;
			ret[i++] = f_Italic;
			ret[i++] = f_Underline;
			ret[i++] = f_CharSet;

			ret[i++] = t_Red;
			ret[i++] = t_Green;
			ret[i++] = t_Blue;
			ret[i++] = b_Mode;

			ret[i++] = b_Red;
			ret[i++] = b_Green;
			ret[i++] = b_Blue;

			i += intToBa(ret, i, x_Start);
			i += intToBa(ret, i, y_Start);
			i += intToBa(ret, i, x_End);
			i += intToBa(ret, i, y_End);

			ret[i++] = Show_Mode;

			return ret;
		}

	};
	
	/**
	 * The defaults give two messages; the second is moved to (34, 200) with its own 20-character
	 * text, so it encodes to 22 + 20 = 42 bytes.
	 */
	public Card_PARAM()
	{
		c_Type = 1;
		p_Sequent = 1;
		c_MaxLen = 23;
		c_MinLen = 6;
		LCD_Status = 3;
		b_Red = (byte)0xff;
		b_Green = (byte)0xff;
		b_Blue = (byte)0xcc;
		p_Input = new PIN_INPUT();
		p_Message = new PIN_MSG[2];
		
		p_Message[0] = new PIN_MSG();
		p_Message[1] = new PIN_MSG();
		
		p_Message[1].x_Start = 34;
		p_Message[1].y_Start = 200;
		p_Message[1].s_Message = "Press Enter for Next";		
	}
	
	/**
	 * With the defaults the total is 8 header bytes, 1 + 30 for the input block, 1 count byte,
	 * then 28 + 42 for the messages, which is 110 bytes.
	 */
	public byte[] toByteArray()
	{
		byte[] ret;
		int len = 0;
		byte[] pi = p_Input.toByteArray();

		len += 8;
		len += 1 + pi.length;
		len += 1;
		
		// Each message is encoded here only to measure it and is encoded again in the copy loop
		// below, so its fields must not change between the two passes or the buffer size will not
		// match.
		for (int i =0;  i< p_Message.length; i++)
		{
			byte[] pinmsg = p_Message[i].toByteArray();
			len += pinmsg.length;
		}
		
		
		ret = new byte[len];
		int i = 0;
		ret[i++] = c_Type;
		ret[i++] = p_Sequent;
		ret[i++] = c_MaxLen;
		ret[i++] = c_MinLen;
		ret[i++] = LCD_Status;
		ret[i++] = b_Red;
		ret[i++] = b_Green;
		ret[i++] = b_Blue;

		// Only the input block gets a length prefix; the messages get just a count, and each one
		// carries its own text length.
		ret[i++] = (byte) pi.length;
		i += copyByteArray(ret, i, pi);
		
		ret[i++] = (byte) p_Message.length;
		for(int j = 0; j<p_Message.length; j++)
		{
			byte[] pinmsg = p_Message[j].toByteArray();
			i += copyByteArray(ret, i, pinmsg);
		}

		return ret;
	}
	
	/**
	 * Writes value little-endian at pos and returns 4 so callers can advance their index; 310
	 * (0x136) becomes 0x36, 0x01, 0x00, 0x00.
	 */
	public static int intToBa(byte[] ba, int pos, int value)
	{
		ba[pos++] = (byte) (value & 0xFF);
		ba[pos++] = (byte) ((value & 0xff00) >> 8);
		ba[pos++] = (byte) ((value & 0xff0000) >> 16);
		ba[pos++] = (byte) ((value & 0xff000000) >> 24);

		return 4;
	}
	
	/**
	 * Copies all of source into dest from pos and returns the count copied; dest must have that
	 * much room.
	 */
	public static int copyByteArray(byte[] dest, int pos, byte[] source)
	{
		for(int i = 0; i <source.length; i++)
		{
			dest[pos++] = source[i];
		}
		
		return source.length;
	}
	
	/**
	 * Writes the low 8 bits of each char; a null string writes nothing and returns 0, so callers
	 * can add the result without a check.
	 */
	public static int stringToBa(byte[] ba, int pos, String msg)
	{
		int len = 0;
		if (msg == null)
		{
			return len;
		}
		len = msg.length();
		for (int i = 0; i < len; i++) {
			ba[pos++] = (byte) msg.charAt(i);
		}
		return len;
	}
}
