/*
 * Exposes a card payment terminal's functions to Java by forwarding calls to a native JNI library
 * that is loaded when the class initializes. Four inner groupings share one outer instance: Common
 * for connection and device control, Signature for drawing and signature capture, MsrReader for
 * the card reader, and PINPad for PIN entry. Each method turns its Java arguments into the form
 * the native call expects and mostly returns the native result as is. Single bytes become
 * one-element arrays, parameter objects become byte arrays, and colors become byte components.
 * Results other than the status byte come back through the ByteArrayOut or PINData object passed
 * in. Native code reports signature points and card swipes through two static callbacks, which
 * reach the listeners of the most recently constructed instance.
 */
package com.zallatia;

import java.awt.Color;

public class SignPay
{
	/**
	 * These inner-class instances are created during field initialization, before the constructor
	 * body sets m_sthis. Each holds a reference to this SignPay, which is how MsrReader and
	 * Signature can write the listener fields below.
	 */
	public Common Pay = new Common();
	public Signature uSign = new Signature();
	public MsrReader MSR = new MsrReader();
	public PINPad PIN = new PINPad();
	/**
	 * The static native callbacks read this field only through m_sthis. A listener registered on
	 * an instance that is no longer the latest one constructed is therefore never invoked.
	 */
	private SignListener m_signListener;
	private MSRListener m_msrListener;
	
    /**
     * Card reader calls. Setters that take one byte wrap it with b2ba because the native side
     * takes byte arrays, so SetKeyModel((byte)2) sends the array {2}.
     */
    public class MsrReader{
    	/**
    	 * Holds only one listener; registering again replaces the previous one.
    	 */
    	public void RegisterListener(MSRListener listener) {
    		m_msrListener = listener;        
    	}
        
    	/**
    	 * After this call JniMSR_CardSwiped finds a null listener and discards the swiped data.
    	 */
    	public void RemoveListener() {
    		m_msrListener = null;
    	}
    	
    	public byte EnableSecureHead()
		{
			return JniMSR_EnableSecureHead();
		}	
    	public byte DisableSecureHead()
		{
			return JniMSR_DisableSecureHead();
		}
    	/**
    	 * Like the other getters taking a ByteArrayOut, the native call fills the passed object
    	 * and the returned byte is only the status.
    	 */
    	public byte GetOutputSetting(ByteArrayOut setting)
		{
			return JniMSR_GetOutputSetting(setting);
		}
    	public byte GetDecodingSetting(ByteArrayOut setting)
		{
			return JniMSR_GetDecodingSetting(setting);
		}
    	public byte SetDecodingSetting(byte t_Dec)
		{
			return JniMSR_SetDecodingSetting(b2ba(t_Dec));
		}
    	public byte GetAllSettings(ByteArrayOut setting)
		{
			return JniMSR_GetAllSettings(setting);
		}
    	public byte SetEncryption(byte t_Encry)
		{
			return JniMSR_SetEncryption(b2ba(t_Encry));
		}
    	public String SerialNumber()
		{
			return JniMSR_SerialNumber();
		}
    	public byte GetKeyModel(ByteArrayOut setting)
		{
			return JniMSR_GetKeyModel(setting);
		}
    	public byte SetKeyModel(byte t_mKey)
		{
			return JniMSR_SetKeyModel(b2ba(t_mKey));
		}
    	public byte GetEncryptedData(ByteArrayOut setting)
		{
			return JniMSR_GetEncryptedData(setting);
		}
    	public byte SetEncryptedData(byte[] tData)
		{
			return JniMSR_SetEncryptedData(tData);
		}
    	public byte LoadDeviceKey(byte[] tKey)
		{
			return JniMSR_LoadDeviceKey(tKey);
		}
    	public byte GetSecurityLevel(ByteArrayOut setting)
		{
			return JniMSR_GetSecurityLevel(setting);
		}
    	public byte GetMsrOutputStatus(ByteArrayOut setting)
		{
			return JniMSR_GetMsrOutputStatus(setting);
		}
    	public String GetSecureHeadFirm()
		{
			return JniMSR_GetSecureHeadFirm();
		}
    	public byte ReviewSecureHeadPrePANID(ByteArrayOut setting)
		{
			return JniMSR_ReviewSecureHeadPrePANID(setting);
		}
    	public byte ReviewSecureHeadPostPANID(ByteArrayOut setting)
		{
			return JniMSR_ReviewSecureHeadPostPANID(setting);
		}
    	public byte ReviewSecureHeadMaskPAN(ByteArrayOut setting)
		{
			return JniMSR_ReviewSecureHeadMaskPAN(setting);
		}
    	public byte ReviewKSNAndCountID(ByteArrayOut setting)
		{
			return JniMSR_ReviewKSNAndCountID(setting);
		}
    	public byte SetSecureHeadPrePANID(byte t_mKey)
		{
			return JniMSR_SetSecureHeadPrePANID(b2ba(t_mKey));
		}
    	public byte SetSecureHeadPostPANID(byte t_mKey)
		{
			return JniMSR_SetSecureHeadPostPANID(b2ba(t_mKey));
		}
    	public byte SetSecureHeadMaskPAN(byte t_mKey)
		{
			return JniMSR_SetSecureHeadMaskPAN(b2ba(t_mKey));
		}
    	public byte SetExpirationData(byte t_mKey)
		{
			return JniMSR_SetExpirationData(b2ba(t_mKey));
		}
    	public byte GetDataOutputFormat(ByteArrayOut setting)
		{
			return JniMSR_GetDataOutputFormat(setting);
		}
    	public byte SetDataOutputFormat(byte t_mKey)
		{
			return JniMSR_SetDataOutputFormat(b2ba(t_mKey));
		}
    	public byte SetOutputEncryptedFormat(byte t_mKey)
		{
			return JniMSR_SetOutputEncryptedFormat(b2ba(t_mKey));
		}
    	public byte GetDataPINorDataKey(ByteArrayOut setting)
		{
			return JniMSR_GetDataPINorDataKey(setting);
		}
    	public byte SetDataPINorDataKey(byte t_mKey)
		{
			return JniMSR_SetDataPINorDataKey(b2ba(t_mKey));
		}
    	/**
    	 * Each flag is passed straight through to native code, one per track plus the extra
    	 * f_Other flag.
    	 */
    	public byte SetEncryptOption(boolean f_Tr1, boolean f_Tr2, boolean f_Tr3, boolean f_Other)
		{
			return JniMSR_SetEncryptOption(f_Tr1, f_Tr2, f_Tr3, f_Other);
		}
    	public byte SetHashOption(boolean f_Tr1, boolean f_Tr2, boolean f_Tr3)
		{
			return JniMSR_SetHashOption(f_Tr1, f_Tr2, f_Tr3);
		}	
    	public byte SetMaskOption(boolean f_Tr1, boolean f_Tr2, boolean f_Tr3)
		{
			return JniMSR_SetMaskOption(f_Tr1, f_Tr2, f_Tr3);
		}	
    	/**
    	 * p_Param is serialized with toByteArray before the native call, so it must be non-null or
    	 * a NullPointerException is thrown before the device is reached.
    	 */
    	public byte ManualInputCardData(ByteArrayOut E_Data, Card_PARAM p_Param)
		{
			return JniMSR_ManualInputCardData(E_Data, p_Param.toByteArray());
		}
    }
	
    /**
     * PIN entry calls. Any PIN_PARAM argument is serialized afresh on every call, and PINData or
     * ByteArrayOut arguments are filled by native code.
     */
    public class PINPad{
    	public byte GetPINBlock(PINData pin, PIN_PARAM p_Param)
		{
			return JniPIN_GetPINBlock(pin, p_Param.toByteArray());
		}
		public byte CancelPIN(){
			return JniPIN_CancelPIN();
		}
		/**
		 * Both p_Param and PrivateKey are serialized to byte arrays here, so both must be
		 * non-null. s_Type is passed through unchanged.
		 */
		public byte GetNumericOrAmount(byte s_Type, PINData keys, PIN_PARAM p_Param, Encryption.R_RSA_PRIVATE_KEY PrivateKey)
		{
			return JniPIN_GetNumericOrAmount(s_Type,keys,p_Param.toByteArray(),PrivateKey.toByteArray());
		}	
		public byte GetKey(PINData keys)
		{
			return JniPIN_GetKey(keys);
		}
		public byte ClearKey(){
			return JniPIN_ClearKey();
		}
		public byte GetCardAccount(ByteArrayOut E_Data, PIN_PARAM p_Param)
		{
			return JniPIN_GetCardAccount(E_Data,p_Param.toByteArray());
		}
		public byte InvalidateKey(){
			return JniPIN_InvalidateKey();
		}
		public byte GetEncryptedData(boolean c_Type, ByteArrayOut E_Data, PIN_PARAM p_Param)
		{
			return JniPIN_GetEncryptedData(c_Type,E_Data,p_Param.toByteArray());
		}
    }
    
    /**
     * Screen drawing, stored pictures, touch regions and signature capture. Coordinates and color
     * bytes go to native code exactly as given.
     */
    public class Signature{
    	public void RegisterListener(SignListener listener) {
    		m_signListener = listener;        
    	}
        
    	public void RemoveListener() {
    		m_signListener = null;
    	}
    	
    	/**
    	 * The four width bytes and the RGB bytes reach the native call in the same order as the
    	 * parameters.
    	 */
    	public byte SetPenColor(byte P_Width1,byte P_Width2,byte P_Width3,byte P_Width4,byte C_Red,byte C_Green,byte C_Blue)
    	{   
    		return JniuSign_SetPenColor(P_Width1,P_Width2,P_Width3,P_Width4,C_Red,C_Green,C_Blue);
    	}
    	public byte DrawLine(int left,int top,int right,int bottom)
    	{	
    		return JniuSign_DrawLine(left,top,right,bottom);
    	}	
    	public byte DrawRectangle(int left,int top,int right,int bottom)
    	{   
    		return JniuSign_DrawRectangle(left,top,right,bottom);
    	}	
    	public byte DrawArc(int left,int top,int I_Radius,int I_StartAngle,int I_SweepAngle)
    	{
    		return JniuSign_DrawArc(left,top,I_Radius,I_StartAngle,I_SweepAngle);
    	}	
    	public byte BrushColor(byte C_Red,byte C_Green,byte C_Blue)
    	{
    		return JniuSign_BrushColor(C_Red,C_Green,C_Blue);
    	}
    	public byte FillRectangle(int left,int top,int right,int bottom)
    	{   
    		return JniuSign_FillRectangle(left,top,right,bottom);
    	}
    	public byte FillArc(int left,int top,int I_Radius,int I_StartAngle,int I_SweepAngle)
    	{
    		return JniuSign_FillArc(left,top,I_Radius,I_StartAngle,I_SweepAngle);
    	}	
    	public byte SetFont(byte Height,byte Width,byte Weight,byte Italic,byte Underline,byte CharSet)
    	{
    		return JniuSign_SetFont(Height,Width,Weight,Italic,Underline,CharSet);
    	}	
    	public byte SetTextColor(byte C_Red,byte C_Green,byte C_Blue)
    	{
    		return JniuSign_SetTextColor(C_Red,C_Green,C_Blue);
    	}	
    	public byte SetBackgroundColor(byte C_Red,byte C_Green,byte C_Blue)
    	{	
    		return JniuSign_SetBackgroundColor(C_Red,C_Green,C_Blue);
    	}	
    	public byte SelectBackgroundMode(byte F_Mode)
    	{
    		return  JniuSign_SelectBackgroundMode(F_Mode);
    	}
    	public byte DrawString(int left,int top,String text)
    	{   
    		return JniuSign_DrawString(left,top,text);
    	}	
    	public byte DrawStringRect(int left,int top,int right,int bottom,String text)
    	{
    		return  JniuSign_DrawStringRect(left,top,right,bottom,text);
    	}	
    	/**
    	 * Reads the given rectangle of the screen into buff; the returned byte is the status.
    	 */
    	public byte GetPicture(int left,int top,int right,int bottom,ByteArrayOut buff)
    	{
    		return JniuSign_GetPicture(left,top,right,bottom,buff);
    	}	
    	public byte ShowPicture(int left,int top,int right,int bottom,byte[] pictureBuff)
    	{	
    		return JniuSign_ShowPicture(left,top,right,bottom,pictureBuff);
    	}	
    	public byte StorePicture(byte ID,byte type,byte[] pictureBuff)
    	{
    		// A null buffer returns status 99 without calling native code.
    		if(pictureBuff==null)
    			return 99;
    		return  JniuSign_StorePicture(ID,type,pictureBuff);
    	}
    	public byte ShowStorePicture(byte ID,int left,int top,int right,int bottom)
    	{
    		return JniuSign_ShowStorePicture(ID,left,top,right,bottom);
    	}
    	public byte RetrieveStorePicture(ByteArrayOut buff)
    	{
    		return JniuSign_RetrieveStorePicture(buff);
    	}
    	public byte CalibrateDevice()
    	{
    		return JniuSign_CalibrateDevice();
    	}
    	public  byte SetClipArea(int left,int top,int right,int bottom,byte ShowMode,byte C_Red,byte C_Green,byte C_Blue)
    	{	
    		return JniuSign_SetClipArea(left,top,right,bottom,ShowMode,C_Red,C_Green,C_Blue);
    	}
    	public byte CreateRegion(byte ID,byte type,byte state,int left,int top,int right,int bottom,String text)
    	{
    	    // getBytes uses the platform default charset, so the bytes sent for non-ASCII text
    	    // depend on the JVM's settings. A null text throws here.
    	    byte msg[] = text.getBytes();
    	    // The native call always receives 1 as the region kind, while CreateFlatTextRegion
    	    // sends 3 together with a formatted settings block.
    	    return JniuSign_CreateRegion(ID,(byte)1,state,left,top,right,bottom,msg);	
    	}
        public byte CreateFlatTextRegion(byte ID,byte state,int left,int top,int right,int bottom,byte fontHeight,byte fontWidth,byte fontItalic,byte fontUnderline,byte fontCharset,byte textColorR,byte textColorG,byte textColorB,byte textBkMode,byte textBkColorR,byte textBkColorG,byte textBkColorB,String text)
        {
        	// 13 setting bytes followed by the text, one byte per character
        	byte setting[] = new byte[13+text.length()];;
        	// i is the write cursor. After the thirteen header bytes i equals 13, so the text
        	// starts at index 13.
        	int i = 0;
        	setting[i++] = fontHeight;
        	setting[i++] = fontWidth;
        	// Index 2 is always written as 0; no parameter feeds it.
        	setting[i++] = (byte)0;
        	setting[i++] = fontItalic;
        	setting[i++] = fontUnderline;
        	setting[i++] = fontCharset;
        	setting[i++] = textColorR;
        	setting[i++] = textColorG;
        	setting[i++] = textColorB;
        	setting[i++] = textBkMode;
        	setting[i++] = textBkColorR;
        	setting[i++] = textBkColorG;
        	setting[i++] = textBkColorB;
        	for(int j=0;j<text.length();j++)
        	{
        		// The cast keeps only the low 8 bits of each char. 'A' becomes 65, a char of 233
        		// becomes -23 as a Java byte with the same bit pattern 0xE9, and chars above 255
        		// lose their high bits. For the text "OK" the array is 15 bytes long, with 'O' and
        		// 'K' at indexes 13 and 14.
        		setting[i++] = (byte)text.charAt(j);
        	}
        	return JniuSign_CreateRegion(ID,(byte)3,state,left,top,right,bottom,setting);
        }
    	public byte GetButtonID(ByteArrayOut ba)
    	{	
    		return JniuSign_GetButtonID(ba);
    	}
    	public byte StartCapture(byte f_Mode,byte f_Interval,Color signColor,Color backColor)
    	{
    		// Color channels range from 0 to 255 and are narrowed to signed bytes. A channel of
    		// 200 becomes -56, which keeps the bit pattern 0xC8 that native code receives. Passing
    		// a null Color throws before the capture starts.
    		return JniuSign_StartCapture(f_Mode,f_Interval,(byte)signColor.getRed(),(byte)signColor.getGreen(),(byte)signColor.getBlue(),(byte)backColor.getRed(),(byte)backColor.getGreen(),(byte)backColor.getBlue());
    	}
    	public byte ContinueCapture()
    	{
    		return JniuSign_ContinueCapture();
    		
    	}
    	public int PauseCapture()
    	{
    		return JniuSign_PauseCapture();   		
    	}
    	public int GetPointCount(){	
    		return JniuSign_GetPointCount();
    	}
    	public byte ClearSignature()
    	{
    		return JniuSign_ClearSignature();
    	}
    	public byte ExitCapture()
    	{
    		return JniuSign_ExitCapture(); 		
    	}
    	/**
    	 * Delegates to the native GetSignFormat call, with s_Type passed unchanged to select the
    	 * output format that fills setting.
    	 */
    	public byte GetBufferedSign(int s_Type,ByteArrayOut setting)
    	{
    		return JniuSign_GetSignFormat(s_Type,setting);
    	}
    	/**
    	 * The counterpart of GetBufferedSign: it hands signData in the chosen format to the native
    	 * SetSignFormat call.
    	 */
    	public byte SetSign(int s_Type,byte[] signData)
    	{
    		return JniuSign_SetSignFormat(s_Type,signData);
    	}
    	public byte ReviewBackLight(ByteArrayOut setting)
    	{
    		return JniuSign_ReviewBackLight(setting);
    	}
    	public byte SetBackLight(byte[] bLight)
    	{
    		return JniuSign_SetBackLight(bLight);
    	}
    }
    
    static 
    {
        // Runs once, when the class is first initialized and before any native method can be
        // called. If the library cannot be found, loadLibrary throws UnsatisfiedLinkError during
        // initialization and the class cannot be used afterwards.
        System.loadLibrary("SignPay_Jni");  
    }

    // Called from native code with captured signature points
    public static void JniuSign_PointsOfSignature(int[] points)
    {
        // This callback dereferences m_sthis, so a SignPay must have been constructed before
        // native code calls it. Only the listener is checked for null, and the points array is
        // passed on exactly as native code supplied it.
        if(m_sthis.m_signListener != null)
        	m_sthis.m_signListener.SignHappened(points);
    }

    // Called from native code when a card is swiped
    public static void JniMSR_CardSwiped(byte[] card)
    {
    	// Same precondition as the signature callback: m_sthis must be set. The card bytes reach
    	// the listener untouched.
    	if(m_sthis.m_msrListener != null)
    		m_sthis.m_msrListener.CardSwiped(card);
    }
    
    // Wraps a single byte in a one-element array
    private byte[] b2ba(byte bv){
    	// Builds the one-element array that the single-byte MSR setters need, so (byte)5 becomes
    	// {5}.
    	byte[] ba = new byte[1];
    	ba[0] = bv;
    	return ba;
    }
    
    /**
     * Static, so each new SignPay overwrites it. The callbacks always route events to the most
     * recently constructed instance.
     */
    private static SignPay m_sthis;

    public SignPay()
    {
        // Publishes this instance for the static callbacks. Constructing a second SignPay
        // redirects swipe and signature events to that second instance's listeners.
        m_sthis=this;
    }
    
    /**
     * All native methods are static and take no instance handle. Calls made through any SignPay
     * instance therefore reach the same native functions.
     */
    private static native byte JniPay_OpenHid(int auiVid, int auiPid);
    private static native byte JniPay_OpenPort(int Comport, long Baud, char Parity, int Stop, int Data);
    private static native boolean JniPay_Close();
    private static native String JniPay_GetSerialNumber();
    private static native byte JniPay_SetSerialNumber(String serialNumber);
    private static native String JniPay_GetVersion();
    private static native byte JniPay_ControlLED(byte L_Led, byte R_Led);
    private static native byte JniPay_GenerateTone(int Frequency, int Duration);
    private static native byte JniPay_ControlAudio(boolean f_Audio);
    private static native String JniPay_GetSdkVersion();
    private static native byte JniPay_ReSet();
    private static native String JniPay_GetModelNumber();

    public class Common {
    	/**
    	 * Opens the device over HID using the vendor and product IDs given. The returned byte is
    	 * the native status.
    	 */
    	public byte OpenHid( int auiVid, int auiPid)
    	{
    		return JniPay_OpenHid(auiVid,auiPid);
    	}

    	public byte OpenPort( int Comport, long Baud, char Parity, int Stop, int Data)
    	{
    		// Serial port settings go to native code unchanged, with the baud rate as a long and
    		// parity as a char.
    		return JniPay_OpenPort(Comport,Baud,Parity,Stop,Data);
    	}

    	public boolean Close()
    	{
    		return JniPay_Close();
    	}

    	public String GetSerialNumber()
    	{
    		return JniPay_GetSerialNumber();
    	}
    	// Truncates or pads the serial number with spaces to exactly 8 characters
    	public byte SetSerialNumber(String serialNumber)
    	{
    		// The result always has exactly 8 characters: "AB12" becomes "AB12" followed by four
    		// spaces, and "123456789" becomes "12345678". A null argument throws at length()
    		// before native code is called.
    		String paddedSerialNumber = serialNumber;
    		if(serialNumber.length()>8)
    			paddedSerialNumber = serialNumber.substring(0, 8);
    		else{
    			// The loop bound is computed from the original length, which stays fixed while
    			// spaces are appended. For "AB12" it runs 8 - 4 = 4 times.
    			if(serialNumber.length()<8)
    				for(int i=0; i< 8-serialNumber.length(); i++)
    					paddedSerialNumber += " ";

    		}

    		return JniPay_SetSerialNumber(paddedSerialNumber);
    	}

    	public String GetVersion()
    	{
    		return JniPay_GetVersion();
    	}

    	public byte ControlLED(byte L_Led, byte R_Led)
    	{
    		return JniPay_ControlLED(L_Led ,R_Led);
    	}

    	public byte GenerateTone( int Frequency, int Duration)
    	{
    		byte res = 0;
    		res =  JniPay_GenerateTone(Frequency,Duration);
    		return res;
    	}

    	public byte ControlAudio(boolean  f_Audio)
    	{
    		return JniPay_ControlAudio(f_Audio);
    	}

    	public String GetSdkVersion()
    	{
    		// A fixed wrapper tag is appended to whatever the native library reports. If native
    		// code returns null, string concatenation gives "null" followed by the tag.
    		return (JniPay_GetSdkVersion()+" Java wrapper V1.01");
    	}

    	public byte ReSet()
    	{
    		return JniPay_ReSet();
    	}

    	public String GetModelNumber()
    	{
    		return JniPay_GetModelNumber();
    	}  	
    }
    
    // Signature functions
	private static native byte JniuSign_SetPenColor(byte P_Width1,byte P_Width2,byte P_Width3,byte P_Width4,byte C_Red,byte C_Green,byte C_Blue);
	private static native byte JniuSign_DrawLine(int left,int top,int right,int bottom);
	private static native byte JniuSign_DrawRectangle(int left,int top,int right,int bottom);
	private static native byte JniuSign_DrawArc(int left,int top,int I_Radius,int I_StartAngle,int I_SweepAngle);
	private static native byte JniuSign_BrushColor(byte C_Red, byte C_Green, byte C_Blue);
	private static native byte JniuSign_FillRectangle(int left,int top,int right,int bottom);
	private static native byte JniuSign_FillArc(int left,int top,int I_Radius,int I_StartAngle,int I_SweepAngle);
	private static native byte JniuSign_SetFont(byte Height, byte Width,byte Weight, byte Italic, byte Underline, byte CharSet);
	private static native byte JniuSign_SetTextColor(byte C_Red, byte C_Green, byte C_Blue);
	private static native byte JniuSign_SetBackgroundColor(byte C_Red, byte C_Green, byte C_Blue);
	private static native byte JniuSign_SelectBackgroundMode(byte F_Mode);
	private static native byte JniuSign_DrawString( int left, int top,String text);
	private static native byte JniuSign_DrawStringRect(int left, int top, int right, int bottom,String text);
	private static native byte JniuSign_GetPicture(int left, int top, int right, int bottom,ByteArrayOut buff);
	private static native byte JniuSign_ShowPicture(int left, int top, int right, int bottom, byte[] pictureBuff);
	private static native byte JniuSign_StorePicture(byte ID, byte type, byte[] pictureBuff);
	private static native byte JniuSign_ShowStorePicture(byte ID, int left, int top, int right, int bottom);
	private static native byte JniuSign_RetrieveStorePicture(ByteArrayOut buff);
	private static native byte JniuSign_CalibrateDevice();
	private static native byte JniuSign_SetClipArea(int left, int top, int right, int bottom,byte ShowMode,byte C_Red,byte C_Green,byte C_Blue);
	private static native byte JniuSign_CreateRegion(byte ID,byte type,byte state,int left,int top,int right,int bottom,byte[] data);
	private static native byte JniuSign_GetButtonID(ByteArrayOut ba);
	private static native byte JniuSign_StartCapture(byte f_Mode, byte f_Interval,byte signRed,byte signGreen,byte signBlue,byte backRed,byte backGreen,byte backBlue);
	private static native byte JniuSign_ContinueCapture();
	private static native int JniuSign_PauseCapture();
	private static native int JniuSign_GetPointCount();
	private static native byte JniuSign_ClearSignature();
	private static native byte JniuSign_ExitCapture();
	private static native byte JniuSign_GetSignFormat(int s_Type,ByteArrayOut setting);
	private static native byte JniuSign_SetSignFormat(int s_Type,byte[] signData);
	private static native byte JniuSign_SetBackLight(byte[] bLight);
	private static native byte JniuSign_ReviewBackLight(ByteArrayOut setting);
	
	// MSR functions
	
	private static native byte JniMSR_EnableSecureHead();
	private static native byte JniMSR_DisableSecureHead();
	private static native byte JniMSR_GetOutputSetting(ByteArrayOut setting);
	private static native byte JniMSR_GetDecodingSetting(ByteArrayOut setting);
	private static native byte JniMSR_SetDecodingSetting(byte[] t_Dec);
	private static native byte JniMSR_GetAllSettings(ByteArrayOut setting);
	private static native byte JniMSR_SetEncryption(byte[] t_Encry);
	private static native String JniMSR_SerialNumber();
	private static native byte JniMSR_GetKeyModel(ByteArrayOut setting);
	private static native byte JniMSR_SetKeyModel(byte[] t_mKey);
	private static native byte JniMSR_GetEncryptedData(ByteArrayOut setting);
	private static native byte JniMSR_SetEncryptedData(byte[] tData);
	private static native byte JniMSR_LoadDeviceKey(byte[] tKey);
	private static native byte JniMSR_GetSecurityLevel(ByteArrayOut setting);
	private static native byte JniMSR_GetMsrOutputStatus(ByteArrayOut setting);
    private static native String JniMSR_GetSecureHeadFirm();
	private static native byte JniMSR_ReviewSecureHeadPrePANID(ByteArrayOut setting);
	private static native byte JniMSR_ReviewSecureHeadPostPANID(ByteArrayOut setting);
	private static native byte JniMSR_ReviewSecureHeadMaskPAN(ByteArrayOut setting);
	private static native byte JniMSR_ReviewKSNAndCountID(ByteArrayOut setting);
	private static native byte JniMSR_SetSecureHeadPrePANID(byte[] t_mKey);
	private static native byte JniMSR_SetSecureHeadPostPANID(byte[] t_mKey);
	private static native byte JniMSR_SetSecureHeadMaskPAN(byte[] t_mKey);
	private static native byte JniMSR_SetExpirationData(byte[] t_mKey);
	private static native byte JniMSR_GetDataOutputFormat(ByteArrayOut setting);
	private static native byte JniMSR_SetDataOutputFormat(byte[] t_mKey);
	private static native byte JniMSR_SetOutputEncryptedFormat(byte[] t_mKey);
	private static native byte JniMSR_SetEncryptOption(boolean f_Tr1, boolean f_Tr2, boolean f_Tr3, boolean f_Other);
	private static native byte JniMSR_SetMaskOption(boolean f_Tr1, boolean f_Tr2, boolean f_Tr3);
	private static native byte JniMSR_SetHashOption(boolean f_Tr1, boolean f_Tr2, boolean f_Tr3);
	private static native byte JniMSR_SetDataPINorDataKey(byte[] t_mKey);
	private static native byte JniMSR_GetDataPINorDataKey(ByteArrayOut setting);
	private static native byte JniMSR_ManualInputCardData(ByteArrayOut E_Data,byte[] p_Param);

	//PIN functions	
    private static native byte JniPIN_GetPINBlock(PINData pin,byte[] p_Param);
	private static native byte JniPIN_CancelPIN();
	private static native byte JniPIN_GetNumericOrAmount(byte s_Type, PINData keys, byte[] p_Param, byte[] PrivateKey);
	private static native byte JniPIN_GetKey(PINData keys);
    private static native byte JniPIN_ClearKey();
	private static native byte JniPIN_GetCardAccount(ByteArrayOut E_Data, byte[] p_Param);
    private static native byte JniPIN_InvalidateKey();
    private static native byte JniPIN_GetEncryptedData(boolean c_Type,ByteArrayOut E_Data,byte[] p_Param);
	
	/**
	 * Starting this class directly runs SDKTest.main with the same arguments.
	 */
	public static void main(String args[]) {
		SDKTest.main(args);
	}
}
