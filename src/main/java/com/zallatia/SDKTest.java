/*
 * A console harness that drives a SignPay device object through its Pay, uSign, MSR and PIN
 * members and prints every result code. main closes any open link, opens the device over HID,
 * reads the firmware version, clears the signature area, sounds a tone, waits a second and closes
 * again. The other test helpers take the same SignPay; outputs come back in a ByteArrayOut's barr
 * array or in a PINData. testCapture and testMSR start device work on a new thread through the
 * static m_sthis, sleep on the calling thread, then stop that work on the same object.
 */
package com.zallatia;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;

class SDKTest {
	/**
	 * Set only in main; the anonymous thread bodies in testCapture and testMSR read it instead of
	 * their sp parameter, so those tests need main to have assigned it first, or the thread fails
	 * with a NullPointerException.
	 */
	private static SignPay m_sthis;

	public static void main(String[] args) {
		System.out.println("Sign & Pay Java SDK test...");
		System.out.printf("Work dir: %s\n", System.getProperty("user.dir"));
		
		SignPay sp = new SignPay();
		m_sthis = sp;
		{
			// Close runs before OpenHid so the open starts from a closed link, and again at the
			// end of the block to release the device.
			sp.Pay.Close();
			byte res;
			
			// These vendor and product ids select the HID device that OpenHid opens.
			int vid = 0x0ACD, pid = 0x2310;
			res = sp.Pay.OpenHid(vid, pid);
			// Masking with 0xff widens the signed byte to an int in 0..255, so a code of
			// (byte)0xFE prints 254 rather than -2.
			System.out.printf("res %d\n", 0xff & res);
			String ver = sp.Pay.GetVersion();
			System.out.println("Firmware version: \"" + ver + "\"");
			
			res = sp.uSign.ClearSignature();
			System.out.printf("ClearSignature res %d\n", 0xff & res);
			
			res = sp.Pay.GenerateTone(2000, 300);
			System.out.printf("\nGenerateTone res %d\n", res & 0xff);
			
			// The one-second pause is spent with the device still open after the tone request,
			// before the final Close.
			SleepE(1000);
			sp.Pay.Close();
		}
		System.out.println("Sign & Pay Java SDK End");
	}
	
	/**
	 * SetSerialNumber comes before GetSerialNumber so the printed read-back shows whether the
	 * write took. Results here are printed with %d and no mask, so codes above 127 appear
	 * negative.
	 */
	private static void testCommon(SignPay sp)
	{
		System.out.println("Sign & Pay Java SDK : Test Common...");
		byte res = sp.Pay.SetSerialNumber("12345679");
		System.out.printf("Set SerialNumber res %d\n", res);
		String SerNum = sp.Pay.GetSerialNumber();
		System.out.println("Get Serial Number: \"" + SerNum + "\"");
		
		String sdkver = sp.Pay.GetSdkVersion();
		System.out.println("SDK verion: "+sdkver);
		
		String mn = sp.Pay.GetModelNumber();
		System.out.println("Get Model Number: "+mn);
		
		res = sp.Pay.ControlLED((byte) 2, (byte) 0x04);
		System.out.printf("Control LED res %d\n", res);
		
		res = sp.Pay.ControlAudio(true);
		System.out.printf("Control Audio res %d\n", res);
		System.out.println("Sign & Pay Java SDK : Test Common End");
	}
	
	/**
	 * Setter calls sit ahead of the draw calls that follow them: pen color before the line and
	 * shapes, brush color before the fills, and font, background color and background mode before
	 * the second pair of strings.
	 */
	private static void testuSign(SignPay sp)
	{
		System.out.println("Sign & Pay Java SDK : Test uSign...");
		SignPay device = sp;
		byte res = device.uSign.SetPenColor(
				(byte) 0x01,       // Color
				(byte) 0x0,        // Shape
				(byte) 0x00,       // Size
				(byte) 0x00,       // Mode : no use
				(byte) 0x00,       // LineStyle
				(byte) 0x00,       // Reserved
				(byte) 0xff        // Reserved
				);
		
		System.out.printf("SetPenColor res %d\n", 0xff & res);
		// (0,0) to (319,239) is the full-area rectangle this class also passes to GetPicture,
		// ShowPicture and ShowStorePicture.
		res = device.uSign.DrawLine(0, 0, 319, 239);
		System.out.printf("DrawLine res %d\n", 0xff & res);
		res = device.uSign.SetBackgroundColor((byte)0, (byte)0, (byte)0xff);
		System.out.printf("SetBackgroundColor res %d\n", 0xff & res);
		res = device.uSign.DrawString(0, 0, "abcdef");
		System.out.printf("DrawString res %d\n", 0xff & res);
		res = device.uSign.DrawRectangle(50, 50, 100, 100);
		System.out.printf("DrawRectangle res %d\n", 0xff & res);
		res = device.uSign.DrawArc(10, 10, 50, 0, 6000);
		System.out.printf("DrawArc res %d\n", 0xff & res);
		
		res = device.uSign.BrushColor((byte)255, (byte)0, (byte)0);
		System.out.printf("BrushColor res %d\n", 0xff & res);
		
		res = device.uSign.FillRectangle(100, 100, 150, 150);
		System.out.printf("FillRectangle res %d\n", 0xff & res);
		res = device.uSign.FillArc(10, 10, 50, 0, 6000);
		System.out.printf("FillArc res %d\n", 0xff & res);
		
		res = device.uSign.SetFont((byte)0x10, (byte)0x0c, (byte)0x10, (byte)0, (byte)0, (byte)3);
		System.out.printf("SetFont res %d\n", 0xff & res);
		res = device.uSign.SetBackgroundColor((byte)0, (byte)0, (byte)0);
		System.out.printf("SetBackgroundColor res %d\n", 0xff & res);
		res = device.uSign.SelectBackgroundMode((byte)1);
		System.out.printf("SelectBackgroundMode res %d\n", 0xff & res);
		res = device.uSign.DrawString(50, 150, "Sample-Text");
		System.out.printf("DrawString res %d\n", 0xff & res);
		res = device.uSign.DrawStringRect(50, 200, 250, 200, "Sample-Text");
		System.out.printf("DrawStringRect res %d\n", 0xff & res);
		res = device.uSign.CreateRegion((byte)4, (byte)1, (byte)0xf, 45, 190, 125, 230, "Clear");
		System.out.printf("CreateRegion res %d\n", 0xff & res);
		
		System.out.println("Sign & Pay Java SDK : Test uSign End");
	}
	
	/**
	 * The listener is registered before the capture thread starts, so points sent from the
	 * beginning of capture reach it.
	 */
	private static void testCapture(SignPay sp)
	{
		sp.uSign.RegisterListener(new SignListener() {
			@Override
			public void SignHappened(int[] points) {
				// points holds x,y pairs back to back; {10,20,11,21} prints "(10, 20) (11, 21) ",
				// and an odd trailing value is skipped because the loop runs length/2 times.
				for (int i = 0; i < points.length/2; i++) {
					System.out.printf("(%d, %d) ", points[2*i], points[2*i+1]);
				}
			}
		});
		Thread uSignThread = new Thread() {
			
			@Override
			public void run() {
				// Runs on its own thread and reaches the device through m_sthis; the colors are
				// passed as java.awt.Color objects.
				m_sthis.uSign.StartCapture((byte)4, (byte)0x7A,
						Color.BLACK, Color.WHITE);
			}
		};
		
		uSignThread.start();
		// Ten seconds of capture time pass on this thread before the picture is read.
		SleepE(10000);
		ByteArrayOut bao = new ByteArrayOut();
		System.out.println("Start get picture");
		// Reads the full area into bao; after ClearSignature, ShowPicture writes the same bytes
		// back to the same rectangle, a round trip of the captured image.
		sp.uSign.GetPicture(0, 0, 319, 239, bao);
		System.out.printf("len %d\n", bao.barr.length);
		sp.uSign.ClearSignature();
		SleepE(1000);
		sp.uSign.ShowPicture(0, 0, 319, 239, bao.barr);
		SleepE(1000);
		
		// Ends the capture started on uSignThread.
		sp.uSign.ExitCapture();
	}
	/**
	 * Fills two message slots of one Card_PARAM, then calls ManualInputCardData three times on the
	 * same parameter and output objects, changing only p_Sequent (1, 2, 3), the length limits and
	 * the slot 0 prompt. res is overwritten each time, so only the third call's result decides
	 * whether the bytes are dumped.
	 */
	private static void testManualInputCardData(SignPay sp)
	{
		System.out.printf("dir: %s\n", System.getProperty("user.dir"));
		ByteArrayOut cardAccount = new ByteArrayOut();
		Card_PARAM p_Param = new Card_PARAM();
		p_Param.p_Message[0].f_Height = 16;
		p_Param.p_Message[0].f_Width = 16;
		p_Param.p_Message[0].f_Weight = 0;
		p_Param.p_Message[0].f_Italic = 0;
		p_Param.p_Message[0].f_Underline = 0;
		p_Param.p_Message[0].f_CharSet = 3;
		p_Param.p_Message[0].t_Red = 0;
		p_Param.p_Message[0].t_Green = 0;
		p_Param.p_Message[0].t_Blue = (byte) 0xff;
		p_Param.p_Message[0].b_Mode = 0;
		p_Param.p_Message[0].b_Red = 0;
		p_Param.p_Message[0].b_Green = (byte) 0xff;
		p_Param.p_Message[0].b_Blue = 0;
		p_Param.p_Message[0].x_Start = 64;
		p_Param.p_Message[0].y_Start = 32;
		
		p_Param.p_Message[1].f_Height = 16;
		p_Param.p_Message[1].f_Width = 11;
		p_Param.p_Message[1].f_Weight = 0;
		p_Param.p_Message[1].f_Italic = 0;
		p_Param.p_Message[1].f_Underline = 0;
		p_Param.p_Message[1].f_CharSet = 3;
		p_Param.p_Message[1].t_Red = 0;
		p_Param.p_Message[1].t_Green = 0;
		p_Param.p_Message[1].t_Blue = (byte) 0xff;
		p_Param.p_Message[1].b_Mode = 0;
		p_Param.p_Message[1].b_Red = 0;
		p_Param.p_Message[1].b_Green = (byte) 0xff;
		p_Param.p_Message[1].b_Blue = 0;
		p_Param.p_Message[1].x_Start = 34;
		p_Param.p_Message[1].y_Start = 200;
		
		p_Param.c_Type = (byte)0x00;
		p_Param.p_Sequent = 1;
		// These sums evaluate to 23 and 6.
		p_Param.c_MaxLen = 19 + 0 + 4;
		p_Param.c_MinLen = 4 + 2;
		p_Param.LCD_Status = 0x03;
		p_Param.b_Red = (byte) 0xff;
		p_Param.b_Green = (byte) 0xff;
		p_Param.b_Blue = (byte) 0xCC;
		
		p_Param.p_Message[0].s_Message = "Input PAN:";
		byte res = sp.MSR.ManualInputCardData(cardAccount, p_Param);
		
		p_Param.p_Sequent = 2;
		p_Param.c_MaxLen = 0 + 4;
		p_Param.c_MinLen = 0 + 4;
		p_Param.p_Message[0].s_Message = "Input EXP:";
		res = sp.MSR.ManualInputCardData(cardAccount, p_Param);
		
		p_Param.p_Sequent = 3;
		p_Param.c_MaxLen = 0 + 4;
		p_Param.c_MinLen = 0 + 3;
		p_Param.p_Message[0].s_Message = "Input CVV:";
		res = sp.MSR.ManualInputCardData(cardAccount, p_Param);
		
		System.out.printf("ManualInputCardData res %d \n", res);
		// %x on a byte prints its unsigned hex, so -1 shows as 0xff; i % 16 == 15 breaks the line
		// after indices 15, 31 and so on, sixteen bytes per row.
		if (res == 1) {
			System.out.println("Number " + cardAccount.barr.length);
			for (int i = 0; i < cardAccount.barr.length; i++) {
				System.out.printf("0x%x ", cardAccount.barr[i]);
				if (i % 16 == 15) System.out.println("");
			}
		}
		SleepE(1000);
	}
	/**
	 * Three GetEncryptedData calls share one PIN_PARAM and output object, changing only the prompt
	 * and passing true as the first argument only on the last call; r holds only the last call's
	 * result, and 1 triggers the hex dump.
	 */
	private static void testEncryptedData(SignPay device)
	{
		System.out.printf("dir: %s\n", System.getProperty("user.dir"));
		ByteArrayOut cardAccount = new ByteArrayOut();
		PIN_PARAM p_Param = new PIN_PARAM();
		
		p_Param.p_Message[0].s_Message = "Entry First Data:";
		p_Param.k_Account = "0123456789123456";
		System.out.println("Entry Data");
		p_Param.k_MinLen = 1;
		p_Param.k_MaxLen = 20;
		byte r = device.PIN.GetEncryptedData(false, cardAccount, p_Param);
		p_Param.p_Message[0].s_Message = "Entry Second Data:";
		r = device.PIN.GetEncryptedData(false, cardAccount, p_Param);
		p_Param.p_Message[0].s_Message = "Entry last Data:";
		r = device.PIN.GetEncryptedData(true, cardAccount, p_Param);
		System.out.printf(" GetEncryptedData res %d \n", r);
		if (r == 1) {
			System.out.println("Number " + cardAccount.barr.length);
			for (int i = 0; i < cardAccount.barr.length; i++) {
				System.out.printf("0x%x ", cardAccount.barr[i]);
				if (i % 16 == 15) System.out.println("");
			}
		}
		
		return;
	}
	/**
	 * A single GetCardAccount call with input limits of 12 and 20; a result of 1 dumps the
	 * returned bytes sixteen per row.
	 */
	private static void testGetAccount(SignPay device)
	{
		System.out.printf("dir: %s\n", System.getProperty("user.dir"));
		ByteArrayOut cardAccount = new ByteArrayOut();
		PIN_PARAM p_Param = new PIN_PARAM();
		
		p_Param.p_Message[0].s_Message = "Entry number:";
		p_Param.k_Account = "0123456789123456";
		System.out.println("Entry number");
		p_Param.k_MinLen = 12;
		p_Param.k_MaxLen = 20;
		byte r = device.PIN.GetCardAccount(cardAccount, p_Param);
		System.out.printf(" GetCardAccount res %d \n", r);
		if (r == 1) {
			System.out.println("Number " + cardAccount.barr.length);
			for (int i = 0; i < cardAccount.barr.length; i++) {
				System.out.printf("0x%x ", cardAccount.barr[i]);
				if (i % 16 == 15) System.out.println("");
			}
		}
		
		return;
	}
	
	/**
	 * The private key must load before GetNumericOrAmount is called; on failure the method returns
	 * early. The relative file name resolves against the working directory.
	 */
	private static void testNumericOrAmount(SignPay sp)
	{
		System.out.println("Entry number test");
		PINData pin = new PINData();
		PIN_PARAM p_Param = new PIN_PARAM();
		Encryption keys = new Encryption();
		boolean res = keys.PrivateKey.loadFromFile(".\\PrivateKey.bin", 1);
		if (!res) {
			System.err.printf("Fail to load RSA Private Key\n");
			return;
		}
		p_Param.k_Account = "0123456789123456";
		p_Param.p_Message[0].s_Message = "Numeric PIN:";
		// The loaded PrivateKey goes in as the last argument; only a return of 1 makes pin
		// readable through getString.
		byte ret = sp.PIN.GetNumericOrAmount((byte)0x01, pin, p_Param, keys.PrivateKey);
		if (ret == 1) {
			System.out.println("Number: "+pin.getString());
		}
		else {
			System.out.println("Fail with error code "+ret);
		}
		System.out.println("Number end");
	}
	/**
	 * GetPINBlock fills pin; the PIN is printed only on a result of 1, otherwise the masked code
	 * is printed.
	 */
	private static void testPIN(SignPay sp)
	{
		System.out.println("PIN test");
		PINData pin = new PINData();
		PIN_PARAM p_Param = new PIN_PARAM();
		p_Param.k_Account = "0123456789123456";
		byte res = sp.PIN.GetPINBlock(pin, p_Param);
		if (res == 1)
			System.out.println("PIN: "+pin.getString());
		else
			System.out.printf("GetPIN Fail res %d\n", 0xff & res);
		System.out.println("PIN end");
	}
	/**
	 * Reads a whole image file into memory, clears the screen, stores the bytes on the device
	 * under id 1 as type 1, then shows that stored image across the full area. Any exception from
	 * the file steps is printed and the device calls that follow are skipped.
	 */
	private static void testShowPicture(SignPay sp)
	{
		try {
 			// Type codes passed as StorePicture's type byte; type is set to TYPE_BMP.
 			byte TYPE_JPG = 2;
			byte TYPE_BMP = 1;
			byte type = TYPE_BMP;
			byte id = 1;
			String fname = "E:\\Sign&Pay\\SDK\\Java\\JavaSDK\\test01.bmp";
			File jpgf = new File(fname);
			
			// The buffer is sized from File.length(), cast to int.
			byte buf[] = new byte[(int) jpgf.length()];
			System.out.printf("file length %d\n", jpgf.length());
			FileInputStream fis = new FileInputStream(jpgf);
			fis.read(buf);
			
			// Clear the whole screen
			sp.uSign.ClearSignature();
			
			// Store the buf to the device with id.
			sp.uSign.StorePicture(id, type, buf);
			// Show the picuture in area
			sp.uSign.ShowStorePicture(id, 0, 0, 319, 239);
		} catch (Exception e) {
			System.out.print(e);
		}
	}
	/**
	 * Mostly pairs a read of an MSR setting into bao with a write of a new value. After each read
	 * the printf shows bao.barr[0], whatever that call left there; the single bao is reused by
	 * every read.
	 */
	private static void testMSRSetting(SignPay device)
	{
		System.out.println("Sign & Pay Java SDK : Test MSR Settings...");
		ByteArrayOut bao = new ByteArrayOut();

		String SerNum = device.MSR.SerialNumber();
		System.out.println("Get MSR Serial Number: \"" +SerNum+"\"");
		
		byte res = device.MSR.GetSecurityLevel(bao);
		System.out.printf("Security level : 0x%02X\n", bao.barr[0]);

		res = device.MSR.GetAllSettings(bao);
		System.out.printf("MSR all setting %d bytes\n", bao.barr.length);
		
		res = device.MSR.SetEncryption((byte)0x31);
		System.out.printf("MSR_SetEncryption res = %d\n", res & 0xff);
		
		res = device.MSR.GetKeyModel(bao);
		System.out.printf("GetKeyModel : 0x%02X\n", bao.barr[0]);

		res = device.MSR.SetKeyModel((byte)0x31);
		System.out.printf("MSR_SetKeyMode: res = %d\n", res & 0xff);
		
		res = device.MSR.GetDecodingSetting(bao);
		System.out.printf("GetDecodingSetting : 0x%02X\n", bao.barr[0]);

		res = device.MSR.SetDecodingSetting((byte)0x31);
		System.out.printf("MSR_SetDecodingSetting: res = %d\n", res & 0xff);
		
		res = device.MSR.GetOutputSetting(bao);
		System.out.printf("GetOutputSetting : 0x%02X\n", bao.barr[0]);

		res = device.MSR.GetMsrOutputStatus(bao);
		System.out.printf("GetMsrOutputStatus : 0x%02X\n", bao.barr[0]);
	
		SerNum = device.MSR.GetSecureHeadFirm();
		System.out.println("GetSecureHeadFirm: \"" + SerNum + "\"");
		
		res = device.MSR.ReviewSecureHeadPrePANID(bao);
		System.out.printf("ReviewSecureHeadPrePANID : 0x%02X\n", bao.barr[0]);

		res = device.MSR.SetSecureHeadPrePANID((byte)0x04);
		System.out.printf("SetSecureHeadPrePANID: res = %d\n", res & 0xff);
		
		res = device.MSR.ReviewSecureHeadPostPANID(bao);
		System.out.printf("ReviewSecureHeadPostPANID : 0x%02X\n", bao.barr[0]);

		res = device.MSR.SetSecureHeadPostPANID((byte)0x04);
		System.out.printf("SetSecureHeadPostPANID: res = %d\n", res & 0xff);
		
		res = device.MSR.ReviewSecureHeadMaskPAN(bao);
		System.out.printf("ReviewSecureHeadMaskPAN : 0x%02X\n", bao.barr[0]);

		res = device.MSR.SetSecureHeadMaskPAN((byte)0x2A);
		System.out.printf("SetSecureHeadMaskPAN: res = %d\n", res & 0xff);
		
		res = device.MSR.ReviewKSNAndCountID(bao);
		// The whole array is printed here, not just its first byte.
		System.out.printf("ReviewKSNAndCountID lenght = : %d\n", bao.barr.length);
		for (int i = 0; i < bao.barr.length; i++)
		{
			System.out.printf("0x%02X ", bao.barr[i]);
		}
		System.out.printf("\n");
				
		res = device.MSR.SetExpirationData((byte)0x30);
		System.out.printf("SetExpirationData: res = %d\n", res & 0xff);
		
		res = device.MSR.GetDataOutputFormat(bao);
		System.out.printf("GetDataOutputFormat : 0x%02X\n", bao.barr[0]);

		res = device.MSR.SetDataOutputFormat((byte)0x30);
		System.out.printf("SetDataOutputFormat: res = %d\n", res & 0xff);
		
		res = device.MSR.SetOutputEncryptedFormat((byte)0x30);
		System.out.printf("SetOutputEncryptedFormat: res = %d\n", res & 0xff);
		
		res = device.MSR.SetEncryptOption(true, true, true, true);
		System.out.printf("SetEncryptOption: res = %d\n", res & 0xff);
		
		res = device.MSR.SetMaskOption(true, true, true);
		System.out.printf("SetMaskOption: res = %d\n", res & 0xff);
		
		res = device.MSR.SetHashOption(true, true, true);
		System.out.printf("SetHashOption: res = %d\n", res & 0xff);

		res = device.MSR.GetDataPINorDataKey(bao);
		System.out.printf("getDataPINorDataKey : 0x%02X\n", bao.barr[0]);

		res = device.MSR.SetDataPINorDataKey((byte)0x30);
		System.out.printf("SetDataPINorDataKey: res = %d\n", res & 0xff);
		
		System.out.println("Sign & Pay Java SDK : Test MSR Settings End");
		
	}
	
	/**
	 * GetKey fills Key and the printed text comes from Key.getString().
	 */
	private static void testGetKey(SignPay sp) {
		PINData Key = new PINData();
		
		sp.PIN.GetKey(Key);
		int i;
		String str = "";
		// Builds two-digit hex text from inputData, e.g. {0x0a, 0x1f} gives "0a 1f ".
		for(i = 0; i < Key.inputData.length; i++)
		{
			str += String.format("%02x", Key.inputData[i]) + " ";
		}
		System.out.printf("PIN_GetKey: %s\n", Key.getString());
	}
	/**
	 * Registers a swipe listener, runs EnableSecureHead on a new thread through m_sthis, waits ten
	 * seconds for a swipe, then calls DisableSecureHead from this thread and waits one more
	 * second.
	 */
	private static void testMSR(SignPay sp) {
		System.out.println("Please swipe a card in 10 seconds ...");
		sp.MSR.RegisterListener(new MSRListener() {
			@Override
			public void CardSwiped(byte[] card) {
				if (card != null) {
					for (int i = 0; i < card.length; i++) {
						try {
						  // %c on a byte needs a valid code point; 0x41 prints A, but a negative
						  // byte such as 0x90 (-112) throws, and the catch prints it as " 90 "
						  // instead.
						  System.out.printf("%c", card[i]);
						}
						catch (Exception ext) {
							System.out.printf(" %02x ", card[i]);
						}
						if (i % 16 == 15) System.out.println("");
					}
					System.out.println("");
					// A second pass prints every byte as hex, sixteen per row, whatever the text
					// pass showed.
					for (int i = 0; i < card.length; i++) {
						System.out.printf("%02x ", card[i]);
						if (i % 16 == 15) System.out.println("");
					}
					System.out.println("");					
				}
			}
		});
		Thread msrThread = new Thread() {
			@Override
			public void run() {
				m_sthis.MSR.EnableSecureHead();
			}
		};
		
		msrThread.start();
		SleepE(10000);
		byte res = sp.MSR.DisableSecureHead();
		System.out.printf("\nDisableSecureHead res %d\n", 0xff & res);
		SleepE(1000);
	}
	
	/**
	 * Wraps Thread.sleep so callers need no try block; an interruption prints a message and the
	 * exception and returns early, so the caller goes on after a shorter wait.
	 */
	private static void SleepE(long ms)
	{
		try {
			Thread.sleep(ms);
		} catch(Exception e) {
			System.out.println("Exceptoin happen");
			System.err.print(e);
		}		
	}
}
