/*
 * Builds a flat byte buffer describing a PIN-entry screen: key-entry settings with an optional
 * account string, four display bytes, an input-area block and a list of text-message blocks. The
 * outer toByteArray gets the bytes of PIN_INPUT and of each PIN_MSG, adds up their sizes so it
 * allocates once, then copies the blocks in order. Its static helpers write little-endian ints,
 * copy arrays and store strings as low bytes, and the key serializer in Encryption calls them too.
 */
package com.zallatia;

public class PIN_PARAM {

	public byte k_Type;
	public byte k_MaxLen;
	public byte k_MinLen;
	/**
	 * Optional; null is encoded as a zero length byte with no text.
	 */
	public String k_Account;
	
	public byte LCD_Status;
	public byte b_Red;
	public byte b_Green;
	public byte b_Blue;
	public PIN_INPUT p_Input;
	
	public PIN_MSG[] p_Message;
	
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
		 * Lays out 13 single bytes, x and y as 4-byte little-endian ints, a length byte and the
		 * text, so "Entry:" gives 22 + 6 = 28 bytes. s_Message is used without a null check.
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
			// Only the low 8 bits of the length are stored.
			ret[i++] = (byte) s_Message.length();
			i += stringToBa(ret, i, s_Message);
			
			byteArray = ret;
			return byteArray;
		}
	};
	
	public class PIN_INPUT 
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
		public int x_End;
		public int y_End;
		public byte Show_Mode;
		
		public PIN_INPUT()
		{
			f_Height = 32;
			f_Width = 32;
			f_Weight = 0;
			f_Italic = 0;
			f_Underline = 0;
			f_CharSet = 5;
			
			t_Red = 0;
			t_Green = 0;
			t_Blue = (byte)0xff;
			b_Mode = 1;
			
			b_Red = (byte)0xff;
			b_Green = (byte)0xff;
			b_Blue = (byte)0xff;
			x_Start = 10;
			y_Start = 96;
			x_End = 310;
			y_End = 144;
			Show_Mode = 15;
		}
		
		/**
		 * Fixed at 30 bytes: 13 single bytes, four 4-byte coordinates and Show_Mode.
		 */
		public byte[] toByteArray()
		{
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
	 * The second message is moved to (10, 180) with a 25-character text, so it encodes to 47
	 * bytes.
	 */
	public PIN_PARAM()
	{
		
		k_Type = 0x31;
		k_MaxLen = 0x0c;
		k_MinLen = 0x04;
		
		LCD_Status = 3;
		b_Red = (byte)0xff;
		b_Green = (byte)0xff;
		b_Blue = (byte)0xcc;
		p_Input = new PIN_INPUT();
		p_Message = new PIN_MSG[2];
		
		p_Message[0] = new PIN_MSG();
		p_Message[1] = new PIN_MSG();
		
		p_Message[1].x_Start = 10;
		p_Message[1].y_Start = 180;
		p_Message[1].s_Message = "Press Enter key when done";
	}
	
	/**
	 * With the defaults and no account the total is 3 + 1 + 4 + (1 + 30) + 1 + 28 + 47 = 115
	 * bytes. The size must use the same null test on k_Account as the write below, or the buffer
	 * will not match.
	 */
	public byte[] toByteArray()
	{
		byte[] ret;
		int len = 0;
		byte[] pi = p_Input.toByteArray();
		
		len += 3;
		len += 1 + (k_Account == null? 0: k_Account.length());
		len += 4; // LCD Status, b_red, b_green, b_blue
		len += 1 + pi.length; //len of p_Input 
		len += 1; // message count
		
		// Messages are encoded once to measure them and again to copy them, so their fields must
		// stay unchanged in between.
		for (int i =0;  i< p_Message.length; i++)
		{
			byte[] pinmsg = p_Message[i].toByteArray();
			len += pinmsg.length;
		}
		
		ret = new byte[len];
		int i = 0;
		ret[i++] = k_Type;
		ret[i++] = k_MaxLen;
		ret[i++] = k_MinLen;
		ret[i++] = (byte) (k_Account == null? 0: k_Account.length());
		i += stringToBa(ret, i, k_Account);
		
		ret[i++] = LCD_Status;
		ret[i++] = b_Red;
		ret[i++] = b_Green;
		ret[i++] = b_Blue;
		
		// Only the input block carries a length prefix; the messages are preceded just by their
		// count.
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
	 * Writes value little-endian and returns 4 so callers can advance; 310 (0x136) becomes 0x36,
	 * 0x01, 0x00, 0x00.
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
	 * Returns source.length; dest must have that much room from pos.
	 */
	public static int copyByteArray(byte[] dest, int pos, byte[] source)
	{
		for(int i = 0; i < source.length; i++)
		{
			dest[pos++] = source[i];
		}
		
		return source.length;
	}
	
	/**
	 * Stores the low 8 bits of each char; null writes nothing and returns 0, which matches the
	 * zero length byte written for a null account.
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
