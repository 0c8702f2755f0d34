/*
 * Splits a raw card-reader buffer into per-track byte arrays, using one of three layouts: a clear
 * layout with a flag byte and ASCII-framed track records, and two binary layouts with a fixed
 * header of track lengths followed by masked track data and, for encrypted cards, encrypted
 * blocks, hashes and trailing fields. Each parse method sets the track error flags from status
 * bits, a cardType label and the track lengths, and copies data into the preallocated 512-byte
 * buffers through copyTrack, which bounds-checks every copy. False means a header or length points
 * outside buf or past a destination buffer, or, in the clear layout, that a track record has the
 * wrong ID byte.
 */
package com.misanor.cardparse;

import jpos.JposConst;
import jpos.MSRConst;

/**
 * The JavaPOS interfaces implemented here supply constants; parse results are left in public
 * fields for the caller to read.
 */
public class PrepCardDataParse implements JposConst, MSRConst {

	public String	cardType = "";

	public int t1Len, t2Len, t3Len, t4Len = 0;
	public int t1eLen, t2eLen, t3eLen, t4eLen = 0;
	/**
	 * Only ever set to 1 here, by a missing decode-status bit or a status byte that is not a
	 * space.
	 */
	public int t1Error, t2Error, t3Error, t4Error = 0;

	/**
	 * Each buffer is 512 bytes; a track length above that makes copyTrack fail and the parse
	 * return false.
	 */
	public byte[] t1, t2, t3, t4;
	public byte[] t1e, t2e, t3e, t4e;

	public int addInfoLen = 0;
	/**
	 * Receives the 10 trailing bytes that parseDataOriginal and parseDataEnhanced may copy;
	 * addInfoLen becomes 10 when they do.
	 */
	public byte[] additionalSecurityInfo = null;

	// 构造函数
	public PrepCardDataParse(){
		t1 = new byte[512];
		t2 = new byte[512];
		t3 = new byte[512];
		t4 = new byte[512];

		t1e = new byte[512];
		t2e = new byte[512];
		t3e = new byte[512];
		t4e = new byte[512];

		addInfoLen = 0;
		additionalSecurityInfo = new byte[10];
	}

	// Returns whether src holds count bytes starting at offset.
	private static boolean hasBytes(byte[] src, int offset, int count){
		// Written as offset <= length - count so that a large offset plus count cannot overflow
		// int; null, a negative offset or a negative count all give false.
		return src != null && count >= 0 && offset >= 0 && offset <= src.length - count;
	}

	// Copies count bytes of src starting at offset into the start of dst.
	private static boolean copyTrack(byte[] src, int offset, byte[] dst, int count){
		// Checks the destination as well, so a length above its size cannot write past the track
		// buffer; on failure nothing is copied.
		if(!hasBytes(src, offset, count) || count > dst.length)
		{
			return false;
		}
		System.arraycopy(src, offset, dst, 0, count);
		return true;
	}

	/**
	 * Selects 16-byte block rounding for encrypted lengths; encryptionType 2 selects 8-byte
	 * rounding, and in parseDataOriginal any other value adds no encrypted bytes.
	 */
	public static final int MSR_DE_AES_DUKPT = 3; 
	
	/**
	 * 解析明文格式的卡数据。
	 * @param	len	buf的长度
	 * @param	buf	明文数据
	 * @return	如果成功，则为True，否则为False。
	 */
	public boolean parseDataClear(int len, byte[] buf){

		if(!hasBytes(buf, 0, 2))
		{
			return false;
		}

		byte m_iCheck1		  = buf[0];
		byte m_iCheck2		  = buf[1];
		// Bits 0x08, 0x10 and 0x20 of buf[0] report good decoding of tracks 1 to 3; bits 0x01,
		// 0x02 and 0x04 say which track records follow.
		if((m_iCheck1 & 0x08) == 0)
		{
			t1Error = 1;
		}
		if((m_iCheck1 & 0x10) == 0)
		{
			t2Error = 1;
		}
		if((m_iCheck1 & 0x20) == 0)
		{
			t3Error = 1;
		}

		// 卡类型
		byte byTemp = (byte)(m_iCheck2 & 0x1c);
		// Bits 2 to 4 of buf[1] give the card type; patterns not listed, such as 0x0C, leave
		// cardType empty.
		switch(byTemp)
		{
		case 0x00:
			cardType = "_ISO";
			break;
		case 0x04:
			cardType = "_JISII";
			break;
		case 0x08:
			cardType = "AAMVA";
			break;
		case 0x10:
			cardType = "_CADL";
			break;
		case 0x18:
			cardType = "_JISI";
			break;
		case 0x1c:
			cardType = "_JISI_JISII";
			break;
		default:
			cardType = "";
		}

		int i = 0;

		if((m_iCheck1 & 0x01) != 0)
		{
			// A track record is an ASCII track digit, a status byte that should be a space, two
			// length characters and then the data.
			if(!hasBytes(buf, 2, 4))
			{
				return false;
			}
			if(buf[2] != 0x31)
			{
				return false;
			}
			if(buf[3] != 0x20)
			{
				t1Error = 1;
			}
			// Only the low nibbles count: bytes 0x37 and 0x39 give 7*16 + 9 = 121.
			t1Len = ((byte)(buf[4] & 0x0F)<<4) + (byte)(buf[5] & 0x0F);
			if(!copyTrack(buf, 6, t1, t1Len))
			{
				return false;
			}		
		}

		if((m_iCheck1 & 0x02) != 0)
		{
			if((m_iCheck1 & 0x01) == 0)
			{
				if(!hasBytes(buf, 2, 4))
				{
					return false;
				}
				if(buf[2] != 0x32)
				{
					return false;
				}
				if(buf[3] != 0x20)
				{
					t2Error = 1;
				}
				t2Len = ((byte)(buf[4] & 0x0F)<<4) + (byte)(buf[5] & 0x0F);
				if(!copyTrack(buf, 6, t2, t2Len))
				{
					return false;
				}
			} 
			else 
			{
				// Two bytes follow each record's data before the next ID, so track 2's ID sits at
				// 2 + 4 + t1Len + 2 = t1Len + 8.
				if(!hasBytes(buf, t1Len+8, 4))
				{
					return false;
				}
				if(buf[t1Len+8] != 0x32)
				{
					return false;
				}
				if(buf[t1Len+9] != 0x20)
				{
					t2Error = 1;
				}
				t2Len = ((byte)(buf[t1Len+10] & 0x0F)<<4) + (byte)(buf[t1Len+11] & 0x0F);
				if(!copyTrack(buf, t1Len+12, t2, t2Len))
				{
					return false;
				}	
			}
		}

		if((m_iCheck1 & 0x04) != 0)
		{
			if((m_iCheck1 & 0x01) == 0)
			{
				if((m_iCheck1 & 0x02) == 0)
				{
					if(!hasBytes(buf, 2, 4))	{
						return false;
					}
					if(buf[2] != 0x33)	{
						return false;
					}
					if(buf[3] != 0x20)	{
						t3Error = 1;
					}
					t3Len = ((byte)(buf[4] & 0x0F)<<4) + (byte)(buf[5] & 0x0F);
					if(!copyTrack(buf, 6, t3, t3Len))
					{
						return false;
					}	
				}
				else 
				{
					if(!hasBytes(buf, t2Len+8, 4))	{
						return false;
					}
					if(buf[t2Len+8] != 0x33)	{
						return false;
					}
					if(buf[t2Len+9] != 0x20)	{
						t3Error = 1;
					}
					t3Len = ((byte)(buf[t2Len+10] & 0x0F)<<4) + (byte)(buf[t2Len+11] & 0x0F);
					if(!copyTrack(buf, t2Len+12, t3, t3Len))
					{
						return false;
					}	
				}
			}
			else 
			{
				if((m_iCheck1 & 0x02) == 0)
				{
					if(!hasBytes(buf, t1Len+8, 4))	{
						return false;
					}
					if(buf[t1Len+8] != 0x33)	{
						return false;
					}
					if(buf[t1Len+9] != 0x20)	{
						t3Error = 1;
					}
					t3Len = ((byte)(buf[t1Len+10] & 0x0F)<<4) + (byte)(buf[t1Len+11] & 0x0F);
					if(!copyTrack(buf, t1Len+12, t3, t3Len))
					{
						return false;
					}	
				}
				else 
				{
					// With tracks 1 and 2 both present, track 3's ID comes after two full records:
					// 2 + (t1Len + 6) + (t2Len + 6) = t1Len + t2Len + 14.
					if(!hasBytes(buf, t1Len+t2Len+14, 4))	{
						return false;
					}
					if(buf[t1Len+t2Len+14] != 0x33)	{
						return false;
					}
					if(buf[t1Len+t2Len+15] != 0x20)	{
						t3Error = 1;
					}
					t3Len = ((byte)(buf[t1Len+t2Len+16] & 0x0F)<<4) + (byte)(buf[t1Len+t2Len+17] & 0x0F);
					if(!copyTrack(buf, t1Len+t2Len+18, t3, t3Len))
					{
						return false;
					}	
				}
			}
		}
		return true;
	}

      /**
       *解析原始格式的卡数据。
       *
      *@param buf 卡数据
       */
	public boolean parseDataOriginal(int len, byte[] buf, int encryptionType){

		if(!hasBytes(buf, 0, 8))
		{
			return false;
		}

		// The header is 8 bytes: buf[3] is the card type, buf[4] holds the decode-status bits for
		// tracks 1 to 3 and buf[5..7] the track lengths; track data follows back to back from
		// offset 8.
		byte m_iCheck = buf[4];
		if((m_iCheck & 0x01) == 0)
		{
			t1Error = 1;
		}
		if((m_iCheck & 0x02) == 0)
		{
			t2Error = 1;
		}
		if((m_iCheck & 0x04) == 0)
		{
			t3Error = 1;
		}

		// 卡类型
		byte byTemp = buf[3];
		switch(byTemp)
		{
		case 0x00:
			cardType = "_ISO/ABA";
			break;
		case (byte)0xFF:
			cardType = "AAMVA";
			break;
		default:
			cardType = "";
		}

		int i = 0;

		int m_it1Len, m_it2Len, m_it3Len;

		t1Len = buf[5];
		t2Len = buf[6];
		t3Len = buf[7];
		m_it1Len = m_it2Len = m_it3Len = 0;
		m_it1Len = t1Len;
		m_it2Len = t2Len;
		m_it3Len = t3Len;

		if(!copyTrack(buf, 8, t1, m_it1Len)
				|| !copyTrack(buf, 8+t1Len, t2, m_it2Len)
				|| !copyTrack(buf, 8+t1Len+t2Len, t3, m_it3Len))
		{
			return false;
		}

		// Only type bytes 0x00, 0x04, 0x80 and 0x84 carry an encrypted section; any other type
		// returns after the plain tracks, 0xFF included.
		if(byTemp != 0x00 && byTemp != 0x04 && byTemp != ((byte)0x80) && byTemp != ((byte)0x84))
		{
			return true;
		}		

		int m_iLen = 8 + m_it1Len + m_it2Len + m_it3Len;
		int m_it1t2Len = m_it1Len + m_it2Len;

		int m_iEL = 0; // encrypted length

		if(encryptionType == 2)
		{
			// Tracks 1 and 2 are treated as one run rounded up to a whole block, and track 3 plays
			// no part: 30 bytes gives 32 with either block size, 40 gives 40 with 8-byte blocks
			// and 48 with 16-byte blocks.
			if(m_it1t2Len%8 == 0)
			{
				m_iEL = m_it1t2Len;
			}else{
				// 例如 30 -> 32
				m_iEL = 8*(m_it1t2Len/8 + 1);
			}
		} 
		else if (encryptionType == MSR_DE_AES_DUKPT)
		{
			if(m_it1t2Len%16 == 0)
			{
				m_iEL = m_it1t2Len;
			}else{
				m_iEL = 16*(m_it1t2Len/16 + 1);
			}
		}

		if(!copyTrack(buf, m_iLen, t1e, m_iEL))
		{
			return false;
		}
		t1eLen = m_iEL;

		m_iLen += m_iEL;

		int m_iHash1,m_iHash2;
		m_iHash1 = m_iHash2 = 0;

		// At most one 20-byte hash is skipped: for track 1 if present, otherwise for track 2, and
		// none if both are empty.
		if(t1Len > 0)
		{
			m_iHash1 = 20;
			m_iHash2 = 0;
		} 
		else 
		{
			m_iHash1 = 0;
			if(t2Len > 0)
			{
				m_iHash2 = 20;
			} 
			else 
			{
				m_iHash2 = 0;
			}
		}

		// E.g. t1Len 30 alone with encryptionType 2: tracks end at 38, encrypted data runs from 38
		// to 69, one hash brings the offset to 90, so buf must hold at least 100 bytes for the 10
		// trailing bytes.
		m_iLen = m_iLen + m_iHash1 + m_iHash2;	

		// 附加安全信息
		if(!copyTrack(buf, m_iLen, additionalSecurityInfo, 10))
		{
			return false;
		}
		addInfoLen = 10;
		return true;

	}

	/**
       *解析增强格式的卡数据。
       *@参数 缓冲区内容
       */
	public boolean parseDataEnhanced(int len, byte[] buf, int encryptionType){

		if(!hasBytes(buf, 0, 10))
		{
			return false;
		}

		// buf[8] says which masked tracks are included, and its bit 0x80 adds a 10-byte field
		// skipped near the end; buf[9] flags encrypted tracks (0x01 to 0x04), 20-byte hashes (0x08
		// to 0x20), an extra block (0x40) and trailing security info (0x80).
		byte m_iCheck  = buf[4];  
		byte m_iCheck1 = buf[8];	
		byte m_iCheck2 = buf[9];
		if((m_iCheck & 0x01) == 0)
		{
			t1Error = 1;
		}
		if((m_iCheck & 0x02) == 0)
		{
			t2Error = 1;
		}
		if((m_iCheck & 0x04) == 0)
		{
			t3Error = 1;
		}

		// Card Type
		byte byTemp = buf[3];
		switch(byTemp)
		{
		case ((byte)0x80):
			cardType = "_ISO/ABA"; 
			break;
		case ((byte)0x81):
			cardType = "AAMVA";
			break;
		default:
			cardType = "";
		}


		int	i = 0;

		int m_it1Len, m_it2Len, m_it3Len;
		m_it1Len = m_it2Len = m_it3Len = 0;

		// Masking with 0xFF makes header bytes above 0x7F read as 128 to 255 rather than negative.
		m_it1Len = 0xFF &buf[5];
		m_it2Len = 0Xff &buf[6];
		m_it3Len = 0xFF &buf[7];

		// A track's length is taken only when its bit in buf[8] is set; the masked data of
		// included tracks lies back to back from offset 10.
		if( (m_iCheck1&0x01) != 0 )
		{
			t1Len = m_it1Len;
		}
		if( (m_iCheck1&0x02) != 0 )
		{
			t2Len = m_it2Len;
		}
		if( (m_iCheck1&0x04) != 0 )
		{
			t3Len = m_it3Len;
		}
		if( !copyTrack(buf, 10, t1, t1Len)
				|| !copyTrack(buf, 10+t1Len, t2, t2Len)
				|| !copyTrack(buf, 10+t1Len+t2Len, t3, t3Len) )
		{
			return false;
		}

		// Not Encrypted
		if( ((byTemp&0xFF) != 0x00) && ((byTemp&0xFF) != 0x04) && 
				((byTemp&0xFF) != 0x80) && ((byTemp&0xFF) != 0x84) && ((m_iCheck2&0x07) == 0) )
		{

			// Returns after the masked tracks when the card type is not 0x00, 0x04, 0x80 or 0x84
			// and buf[9] flags no encrypted track.
			return true;
		} 		

		// Encrypted
		if( (m_iCheck1&0x01) == 0 )
		{
			t1Len = 0;
		}

		if( (m_iCheck1&0x02) == 0 )
		{
			t2Len = 0;
		}

		if( (m_iCheck1&0x04) == 0 )
		{
			t3Len = 0;
		}

		// Encrypted data begins straight after the masked tracks that buf[8] includes.
		int m_iLen = 10 + t1Len + t2Len + t3Len;

		if(encryptionType == 2)
		{
			if( 1 == (m_iCheck2&0x01) )
			{
				// Encrypted sizes come from the header lengths, rounded up to the block, whether
				// or not the masked copy was included: 37 bytes gives 40 with 8-byte blocks and 48
				// with 16-byte ones.
				if( m_it1Len%8 == 0 )
				{
					t1eLen = m_it1Len;
				} else {
					t1eLen = 8*(m_it1Len/8 + 1);
				}	
			}

			if( 2 == (m_iCheck2&0x02) )
			{
				if( m_it2Len%8 == 0 )
				{
					t2eLen = m_it2Len;
				} else {

                    t2eLen = 8*(m_it2Len/8 + 1);
				}

			}

			if( 4 == (m_iCheck2&0x04) )
			{
				if( m_it3Len%8 == 0 )
				{
					t3eLen = m_it3Len;
				} else {
					t3eLen = 8*(m_it3Len/8 + 1);
				}	
			}

		} 
		else if (encryptionType == MSR_DE_AES_DUKPT)
		{
			if( 1 == (m_iCheck2&0x01) )
			{
				if( m_it1Len%16 == 0 )
				{
					t1eLen = m_it1Len;
				} else {
					t1eLen = 16*(m_it1Len/16 + 1);
				}	
			}
            if( 2 == (m_iCheck2&0x02) )
			{
				if( m_it2Len%16 == 0 )
				{
					t2eLen = m_it2Len;
				} else {
					t2eLen = 16*(m_it2Len/16 + 1);
				}	
			}
			if( 4 == (m_iCheck2&0x04) )
            {
				if( m_it3Len%16 == 0 )
				{
					t3eLen = m_it3Len;
				} else {
					t3eLen = 16*(m_it3Len/16 + 1);
				}	
			}
		}
		// Encrypted tracks are laid out in track order, each starting where the one before it
		// ends.
		if( !copyTrack(buf, m_iLen, t1e, t1eLen)
				|| !copyTrack(buf, m_iLen+t1eLen, t2e, t2eLen)
				|| !copyTrack(buf, m_iLen+t1eLen+t2eLen, t3e, t3eLen) )
		{
			return false;
		}
		m_iLen += (t1eLen + t2eLen + t3eLen);
		// Bit 0x40 of buf[9] skips one block before the hashes, 8 or 16 bytes depending on
		// encryptionType.
		if( 64 == (m_iCheck2&0x40) )
		{
			int m_iSessionID = 0;
			if(encryptionType == 2)
			{
				m_iSessionID = 8;
			} else if (encryptionType == MSR_DE_AES_DUKPT) {
				m_iSessionID = 16;
			}
			m_iLen += m_iSessionID;
		}
		int m_iHash1,m_iHash2,m_iHash3;
		m_iHash1 = m_iHash2 = m_iHash3 = 0;

		if( 8 == (m_iCheck2&0x08) )
		{
			m_iHash1 = 20;
		}

		if( 16 == (m_iCheck2&0x10) )
		{
			m_iHash2 = 20;
		}

		if( 32 == (m_iCheck2&0x20) )
		{	
			m_iHash3 = 20;
		}
		// After the hashes comes the optional 10-byte field flagged by buf[8] bit 0x80, and then
		// the 10 additional bytes when buf[9] bit 0x80 is set.
		m_iLen = m_iLen + m_iHash1 + m_iHash2 + m_iHash3;	

		if( 128 == (m_iCheck1&0x80) )
		{	
			int m_iSerialNumber = 10;
			m_iLen += m_iSerialNumber;
		}

		// bit7 of m_iCheck2, set if additional security information is returned
		if( 128 == (m_iCheck2&0x80) )
		{
			if(!copyTrack(buf, m_iLen, additionalSecurityInfo, 10))
			{
				return false;
			}
			addInfoLen = 10;
			return true;
		}		
		// Without bit 0x80 of buf[9] nothing more is read, and additionalSecurityInfo and
		// addInfoLen stay as they were.
		return true;
	}


}
