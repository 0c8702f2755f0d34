package com.alnolix.jpos.services;
import com.alnolix.jpos.IngManifestData;
import com.alnolix.jpos.IngManifestDataCRC32;
import com.alnolix.jpos.IngManifestDataCRC32MaxLength;
import com.alnolix.jpos.IngManifestDataMaxLength;
import com.alnolix.jpos.JposDeviceServiceConst;
import com.alnolix.jpos.MessageHandler;
import com.alnolix.jpos.UIAConst;
import com.alnolix.jpos.UIAMessageMapper;
import com.alnolix.util.IngenicoUtility;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.events.DirectIOEvent;
import jpos.loader.JposServiceInstance;
import jpos.services.BaseService;

import org.apache.log4j.Logger;

/**
 * Base for the device services: holds the shared config entry, message handler and the last
 * direct-IO command state. Subclasses supply open, claim, polling and event firing.
 */
public abstract class BaseJposDeviceService
implements BaseService, MessageHandlerClient, UIAConst, JposConst, JposServiceInstance,JposDeviceServiceConst {

	protected JposEntry __m_JposEntry;
	protected MessageHandler __m_MessageHandler;

	protected int __m_DIOCommandData;
	protected int[] __m_DIONumericData;

	protected Object __m_DIOObjectData;
	
	protected String m_sRawData;

	protected boolean __m_bUpdateFirmwareFlag;

	protected int __m_nLevel = 0;
	protected String __m_currentDisplayForm = "";
	
	private static Logger s_Logger = Logger.getLogger(BaseJposDeviceService.class);

	public byte[] directIOU32( int iCommand, int[] numericData, Object oObjectData,
			boolean writeFile, boolean generateEvent )
					throws JposException
					{
		byte[] result = null;
		if( !getOpen() ) throw new JposException( JPOS_E_CLOSED, "Device is not opened" );
		if( !getClaimed() ) throw new JposException( JPOS_E_NOTCLAIMED, "Device is not claimed" );

		__m_DIOCommandData = iCommand;
		__m_DIONumericData = numericData;
		__m_DIOObjectData = oObjectData;
		byte answer[] = null;
		UIAMessageMapper uiaOut = null;
		boolean done = false;
		getSOPollState();
		String fileName;
		
		getDIOPollDataVector().clear();

		switch( __m_DIOCommandData )
		{
		// retrieve a file from the device
		case 148:
			try
			{
				validateObjectData( iCommand, oObjectData );
				String tempDir;
				if( __m_JposEntry.hasPropertyWithName( "retrieveFileDirectory" ) ){
					tempDir = (String)__m_JposEntry.getPropertyValue( "retrieveFileDirectory" );
				}else{
					// With no configured directory, the default is written back into the entry, so
					// later calls see it as set.
					tempDir = "C:\\";
					__m_JposEntry.addProperty("retrieveFileDirectory", tempDir);
				}
				
				tempDir = tempDir.trim();
				boolean manifest = false;
				boolean manifestCRC32 = false;
				if( writeFile ){
					if(  !new File(tempDir).isDirectory() ) {
						s_Logger.fatal(String.format( "Invalid Retrieve File Path [%s] in 0x%02X", tempDir, iCommand));
						throw new JposException( JPOS_E_FAILURE, String.format( "Invalid Retrieve File Path [%s] in 0x%02X", tempDir, iCommand));
					}
				}
					
				byte[] bfileName;
				if(this.__m_DIOObjectData instanceof byte[]) {
					bfileName=(byte[])this.__m_DIOObjectData;
		     	} else {
			    	bfileName=(oObjectData.toString().getBytes());
		     	}
			    
				fileName=new String(bfileName);
								
				// Both separator styles are normalised to the platform's, and a trailing separator
				// is ensured before the device name is appended.
				String filePath = tempDir.replace("\\", File.separator);
				filePath = filePath.replace("/", File.separator);
				if( !filePath.endsWith(File.separator) ){
					filePath = filePath + File.separator;
				}
				String dirPath = filePath;
				filePath = filePath + fileName;
				//manifest files are written as text files
				if( fileName.toLowerCase().equalsIgnoreCase("manifest") || 
					fileName.toLowerCase().equalsIgnoreCase("manifestfrm" )
				  ){
					filePath = filePath + ".txt";
					manifest = true;
				}
				else if( fileName.toLowerCase().equalsIgnoreCase("manifestcrc32" ) )	{
					filePath = filePath + ".txt";	
					manifestCRC32 = true;
				}
				// The directory check runs after ".txt" is appended, so it covers the final path.
				// Canonical paths resolve ".." and separators in the device-supplied name. A name
				// that resolves to the directory itself fails, so "." or "" is rejected.
				if( writeFile && !isInsideDirectory( new File(dirPath), new File(filePath) ) ){
					s_Logger.fatal(String.format( "Invalid Retrieve File Name [%s] in 0x%02X", fileName, iCommand));
					throw new JposException( JPOS_E_FAILURE, String.format( "Invalid Retrieve File Name [%s] in 0x%02X", fileName, iCommand));
				}
					
				byte[] data = null;
				byte[] msg = fileName.getBytes();

				// Responses are read until a final packet arrives. 0x80 means more data follows.
				// 0xF0 (end of file) or 0 ends the loop, and any other code throws. The same
				// message is sent again for each chunk.
				while( !done )	{
					answer = sendPackageTelium( (byte)iCommand, msg );
					IngenicoUtility.validateLength( answer, answer.length, JPOS_E_FAILURE, null, s_Logger);

					uiaOut = UIAMessageMapper.parseUIAPacket( answer );

					// Every packet is kept, including a failed one, before the LRC check. The file
					// writers and the fallback return value both read this vector.
					getDIOPollDataVector().add( uiaOut );

					uiaOut.validateLRC( JPOS_E_FAILURE, s_Logger );
					// Data is appended before the status is checked, so the closing 0xF0 or 0
					// packet's payload is kept too.
					data = IngenicoUtility.append(data, uiaOut.getData());
					if( uiaOut.getResponseCode() == (byte)0x80 )	{
						continue;
					}if( uiaOut.getResponseCode() == (byte)0xF0 ){
						// End of File received
						done = true;
						continue;
					}else if( uiaOut.getResponseCode() != 0 ){
						s_Logger.fatal(String.format("Error status from device 0x%02X", uiaOut.getResponseCode()));
						throw new JposException(	JPOS_E_FAILURE, String.format("Error status from device 0x%02X", uiaOut.getResponseCode() ));
					}
					else{
						done = true;
					}
				}
				FileOutputStream fout=null;
				if( writeFile ){
					// The file is opened only after the transfer finishes, so a failed transfer
					// leaves no partial file. If a writer throws, the stream is not closed.
					fout=new FileOutputStream(filePath);
					
					if( manifest || manifestCRC32 ) {
						boolean asText = true;
						if(manifestCRC32) {
							processManifestCRC32File(fout, getDIOPollDataVector(), asText);
						} else {
							processManifestFile(fout, getDIOPollDataVector(), asText);
						}
					} else{
						processOtherFile(fout, getDIOPollDataVector());
					}
					
					fout.close();
				}

				if( generateEvent ) fireDIOEvent( iCommand, 0, data );
				result = data;
			}
		catch( JposException jpe )
		{
			// Errors are not rethrown. The caller only sees them as a DIO event with data 100000
			// when generateEvent is set, and otherwise as a result built from the last packet.
			getLastError();

			s_Logger.fatal(jpe.getMessage());
			String strMsg = jpe.getMessage();
			if( generateEvent) fireDIOEvent(iCommand, 100000, strMsg );
		}catch( Exception e ){
			getLastError();
			s_Logger.fatal(e.getMessage());
			String strMsg = e.getMessage();
			if( generateEvent) fireDIOEvent(iCommand, 100000, strMsg );
		}
		break;
		default:
			break;
		}

		// With no assembled data, for example on any other command or after an error, the raw
		// input of the last packet is returned. The result is null when nothing was received.
		if(result == null && getDIOPollDataVector().size() > 0){
			result = getDIOPollDataVector().lastElement().getInput();
		}
		return result;
	}//directIOU32

	/**
	 * Canonical paths are compared with a trailing separator on the base. Without it, "C:\out2\x"
	 * would pass for base "C:\out". The length test rejects a target equal to the base.
	 */
	private static boolean isInsideDirectory( File base, File target ) throws IOException {
		String basePath = base.getCanonicalPath();
		if( !basePath.endsWith(File.separator) ){
			basePath = basePath + File.separator;
		}
		String targetPath = target.getCanonicalPath();
		// Both conditions are needed. For example, base "/tmp/" with target "/tmp/" gives a start
		// match but no extra length.
		return targetPath.startsWith(basePath) && targetPath.length() > basePath.length();
	}

	/**
	 * Splits the manifest on FS into records of four fields: name, time, date, size. It also
	 * records the longest value of each field for column alignment. maxLen is reset first, so one
	 * instance can be reused.
	 */
	protected void BuildManisfestDataVector(String tempString, Vector<IngManifestData> dataToXML, IngManifestDataMaxLength maxLen){
		// fields are separated by the FS (0x1C) character
		String[]saTempString = tempString.split( new String ( new byte[]{28} ) );
		int k = 0;
		IngManifestData temp_1 = null;
		maxLen.m_nMaxFileNameData = 0;
		maxLen.m_nMaxTimeData = 0;
		maxLen.m_nMaxDateData = 0;
		maxLen.m_nMaxSizeData = 0;
		for(int m = 0; m < saTempString.length; m += 1){
			k += 1;
			String kk = saTempString[m];
			if( k == 1 ){
				temp_1 = new IngManifestData();
				temp_1.Reset();
				maxLen.m_nMaxFileNameData = Math.max( maxLen.m_nMaxFileNameData, kk.length());
				temp_1.FileNameData( kk );
			}
			else if( k == 2 ){
				maxLen.m_nMaxTimeData = Math.max( maxLen.m_nMaxTimeData, kk.length());
				temp_1.TimeData( kk );
			}
			else if( k == 3 ){
				maxLen.m_nMaxDateData = Math.max( maxLen.m_nMaxDateData, kk.length());
				temp_1.DateData( kk );
			}else{
				maxLen.m_nMaxSizeData = Math.max( maxLen.m_nMaxSizeData, kk.length());
				temp_1.SizeData( kk );
				dataToXML.add(temp_1);
				temp_1 = null;
				k = 0;
			}
		}//for(...
	
		// Adds a trailing incomplete record with its remaining fields unset. For example, 6 fields
		// give one full record plus one holding only name and time.
		if( (k != 0) && temp_1 != null ){
			dataToXML.add(temp_1);
		}
	}//BuildManisfestDataVector
	
	/**
	 * Same as above but with five fields per record, CRC32 last.
	 */
	protected void BuildManisfestDataVector(String tempString, Vector<IngManifestDataCRC32> dataToXML, IngManifestDataCRC32MaxLength maxLen){
		// fields are separated by the FS (0x1C) character
		String[]saTempString = tempString.split( new String ( new byte[]{28} ) );
		int k = 0;
		IngManifestDataCRC32 temp_1 = null;
		maxLen.m_nMaxFileNameData = 0;
		maxLen.m_nMaxTimeData = 0;
		maxLen.m_nMaxDateData = 0;
		maxLen.m_nMaxSizeData = 0;
		maxLen.m_nMaxCRC32Data = 0;
		for(int m = 0; m < saTempString.length; m += 1){
			k += 1;
			String kk = saTempString[m];
			if( k == 1 ){
				temp_1 = new IngManifestDataCRC32();
				temp_1.Reset();
				maxLen.m_nMaxFileNameData = Math.max( maxLen.m_nMaxFileNameData, kk.length());
				temp_1.FileNameData( kk );
			}
			else if( k == 2 ){
				maxLen.m_nMaxTimeData = Math.max( maxLen.m_nMaxTimeData, kk.length());
				temp_1.TimeData( kk );
			}
			else if( k == 3 ){
				maxLen.m_nMaxDateData = Math.max( maxLen.m_nMaxDateData, kk.length());
				temp_1.DateData( kk );
			}	
			else if( k == 4 ){
				maxLen.m_nMaxSizeData = Math.max( maxLen.m_nMaxSizeData, kk.length());
				temp_1.SizeData( kk );
			}else {
				maxLen.m_nMaxCRC32Data = Math.max( maxLen.m_nMaxCRC32Data, kk.length());
				temp_1.CRC32Data( kk );
				dataToXML.add(temp_1);
				temp_1 = null;
				k = 0;
			}
		}//for(...
	
		if( (k != 0) && temp_1 != null ){
			dataToXML.add(temp_1);
		}
	}//BuildManisfestDataVector
	
	public void processManifestFileAsText( FileOutputStream fout , String tempString) 
		throws IOException 
			{
		Vector<IngManifestData>dataToXML = new Vector<IngManifestData>();	
		IngManifestDataMaxLength maxLen = new IngManifestDataMaxLength();
		
		BuildManisfestDataVector(tempString, dataToXML, maxLen);
			 
		// Each line is the name padded right to the widest name, then each other field padded left
		// to its widest value plus 6 spaces. Lines are joined by CRLF with none after the last.
		for(int m = 0 ; m < dataToXML.size(); ++m){
				IngManifestData temp_1 = dataToXML.get(m);
				String tempStr = "";
				
				tempStr = tempStr + IngenicoUtility.rightPadString(temp_1.FileNameData(), maxLen.m_nMaxFileNameData, ' ');
				tempStr = tempStr + IngenicoUtility.leftPadString(temp_1.TimeData(), maxLen.m_nMaxTimeData + 6, ' ');
				tempStr = tempStr + IngenicoUtility.leftPadString(temp_1.DateData(), maxLen.m_nMaxDateData + 6, ' ');
				tempStr = tempStr + IngenicoUtility.leftPadString(temp_1.SizeData(), maxLen.m_nMaxSizeData + 6, ' ' ) + " Bytes";
				fout.write(tempStr.getBytes());
				
				if( m < (dataToXML.size() - 1))
				fout.write("\r\n".getBytes() );
		}//for(...){
	}//processManifestFileAsText
	
	public void processManifestCRC32FileAsText( FileOutputStream fout , String tempString) 
	throws IOException 
		{
	Vector<IngManifestDataCRC32>dataToXML = new Vector<IngManifestDataCRC32>();	
	IngManifestDataCRC32MaxLength maxLen = new IngManifestDataCRC32MaxLength();
	
	BuildManisfestDataVector(tempString, dataToXML, maxLen);
		 
	for(int m = 0 ; m < dataToXML.size(); ++m){
			IngManifestDataCRC32 temp_1 = dataToXML.get(m);
			String tempStr = "";
			
			tempStr = tempStr + IngenicoUtility.rightPadString(temp_1.FileNameData(), maxLen.m_nMaxFileNameData, ' ');
			tempStr = tempStr + IngenicoUtility.leftPadString(temp_1.TimeData(), maxLen.m_nMaxTimeData + 6, ' ');
			tempStr = tempStr + IngenicoUtility.leftPadString(temp_1.DateData(), maxLen.m_nMaxDateData + 6, ' ');
			tempStr = tempStr + IngenicoUtility.leftPadString(temp_1.SizeData(), maxLen.m_nMaxSizeData + 6, ' ' ) + " Bytes";
			tempStr = tempStr + IngenicoUtility.leftPadString(temp_1.CRC32Data(), maxLen.m_nMaxCRC32Data + 6, ' ');
			fout.write(tempStr.getBytes());
			
			if( m < (dataToXML.size() - 1))
				fout.write("\r\n".getBytes() );
	}//for(...){
}//processManifestCRC32FileAsText

	public void processManifestFileAsXML( FileOutputStream fout,  String tempString) throws IOException {
	}

	public void processManifestCRC32FileAsXML( FileOutputStream fout,  String tempString) throws IOException {
	}

	public void processManifestFile(FileOutputStream fout, Vector<UIAMessageMapper>getDIOPollDataVector1,  boolean asText ) throws IOException {
		String tempString = null;
		UIAMessageMapper uiaOut =null;
		tempString = "";
		// All packet payloads are concatenated before parsing, so a record may span packets.
		// Packets without data are skipped.
		for( int m = 0; m < getDIOPollDataVector1.size(); ++m ){
			uiaOut = (UIAMessageMapper)getDIOPollDataVector1.elementAt( m );
			if( uiaOut.getData() != null )
				tempString = tempString + new String( uiaOut.getData() );
		}
		
		if( asText ){
			processManifestFileAsText(fout, tempString);
		}else{ 
			processManifestFileAsXML(fout, tempString);
		} 

	}//processManifestFile
	
	public void processManifestCRC32File(FileOutputStream fout, Vector<UIAMessageMapper>getDIOPollDataVector1,  boolean asText ) throws IOException {
		String tempString = null;
		UIAMessageMapper uiaOut =null;
		tempString = "";
		for( int m = 0; m < getDIOPollDataVector1.size(); ++m ){
			uiaOut = (UIAMessageMapper)getDIOPollDataVector1.elementAt( m );
			if( uiaOut.getData() != null )
				tempString = tempString + new String( uiaOut.getData() );
		}
		
		if( asText ){
			processManifestCRC32FileAsText(fout, tempString);
		}else{ 
			processManifestCRC32FileAsXML(fout, tempString);
		} 

	}//processManifestCRC32File

	/**
	 * Writes raw payloads in packet order. A packet whose getData() is null is not skipped here,
	 * unlike in the manifest paths.
	 */
	public void processOtherFile(FileOutputStream fout, Vector<UIAMessageMapper>getDIOPollDataVector1 ) throws IOException {
		UIAMessageMapper uiaOut = null;
		for( int m = 0; m < getDIOPollDataVector1.size(); ++m ){
			uiaOut = (UIAMessageMapper)getDIOPollDataVector1.elementAt( m );
			fout.write(uiaOut.getData());
		}

	}//processOtherFile

	/**
	 * Frame layout is 0x05, a length byte, the command, the data, then a CRC over everything
	 * before it. The total size is data length + 4, e.g. 10 data bytes give 14, and the length
	 * byte counts the whole frame. The length is cast to a byte, so data over 251 bytes wraps it.
	 */
	protected byte[] sendPackageTelium(  byte cmd, byte[] inData )
			throws JposException
			{
		byte[] msgOut = null;

		if( s_Logger.isDebugEnabled() && inData!=null ) {
			s_Logger.debug(IngenicoUtility.getMsgBytes_(inData, inData.length));
		}
		// header byte, length, command, data, CRC
		if(inData!=null) {
			msgOut = new byte[4 + inData.length ];
		}else{
			msgOut = new byte[4];
		}
		int nIndex = 0;
		msgOut[nIndex++] = 5;
		if(inData!=null){
			msgOut[nIndex++] = (byte)(4 + inData.length);
		}else {
			msgOut[nIndex++] = (byte)4;
		}
		msgOut[nIndex++] = cmd;

		if( inData != null ){
			System.arraycopy( inData, 0, msgOut, nIndex, inData.length);
			nIndex += inData.length;
		}
		// The CRC covers the bytes from the header through the data and fills the last slot.
		msgOut[msgOut.length - 1] = IngenicoUtility.calcCRC( msgOut, (msgOut.length - 1));
		byte answer[]= __m_MessageHandler.sendMyMsg(msgOut,msgOut.length );
		return answer;
			}//sendPackageTelium

	protected void displayFileTelium( File file ) throws JposException{

		if( file == null ) {
			s_Logger.error( "Could not display file because file is null" );
			throw new JposException( JPOS_E_FAILURE, "File object is null or empty" );
		}
		
		byte[] inputMessage = file.getName().getBytes();
		byte[] answer = null;
		byte[] encrypted_out = null;
		if( s_Logger.isDebugEnabled() ){
			s_Logger.debug( IngenicoUtility.getMsgBytes_(inputMessage,inputMessage.length ) );
			s_Logger.debug( "display " + file.getName() );
		}
		try {
			encrypted_out = KeyExchangeManager.encrypt(__m_JposEntry, this, __m_MessageHandler, inputMessage );
			answer = __m_MessageHandler.sendRcvMsg(
					(byte)0x92,
					encrypted_out,
					encrypted_out.length  );		
			// answer[3] holds the device status. 0xF6 means the form is not present. The display
			// form is recorded only on status 0.
			if( answer[3] == (byte)0xF6 ) {
				s_Logger.fatal(file.getName() + " Form file does not exist." );
				throw new JposException( JPOS_E_FAILURE, String.format( "Error status from device: 0x%02X", 0xF6) );
			}
			else if( answer[3] != 0 ) {
				s_Logger.fatal( "Invalid response code from device: " + answer[3] );
				throw new JposException( JPOS_E_FAILURE, String.format( "Error status from device: 0x%02X", answer[3] ));
			}
			this.__m_currentDisplayForm = file.getName();
		} catch( Exception e ) {
			s_Logger.fatal( "Could not display file: " + file, e );
			throw new JposException( JPOS_E_FAILURE, e.getMessage(), e );
		}

			}//displayFileTelium

	protected void displayFileTelium( String file ) throws JposException {
		if( file == null || file.length() == 0 ) {
			s_Logger.error( "Could not display file because file is null" );
			throw new JposException( JPOS_E_FAILURE, "File object is null or empty" );
		}else if( file.compareToIgnoreCase("N/A") == 0 ){
			s_Logger.warn( "ignore file name: " + file );
		}else {
			displayFileTelium( new File(file ) );
		}    
	}//displayFileTelium

	public void updateFirmwareTelium( String filename ) throws JposException {
		if( !getOpen() ) throw new JposException( JPOS_E_CLOSED, "Device is not opened" );
		if( !getClaimed() ) throw new JposException( JPOS_E_NOTCLAIMED, "Device is not claimed" );

		// The flag is set before the transfer so the direct-IO path can tell a firmware update
		// apart. It is not cleared here.
		__m_bUpdateFirmwareFlag = true;
		DirectIOEvent dioResult = directIOTelium( 145, new int[] { 0x01 }, filename );	
		fireDIOEvent( dioResult.getEventNumber(), dioResult.getData(), dioResult.getObject() );
	}//updateFirmwareTelium

	public void setLevel(int level) {
		this.__m_nLevel = level;
	}

	public int getLevel() {
		return __m_nLevel;
	}

	/**
	 * Polls for card data until a final packet arrives. It returns false on an unexpected command
	 * or end of data, and true once track data is built. Inserted-card results give empty track
	 * data.
	 */
	protected boolean getMSRData() throws JposException {

		boolean done = false;

		byte[] answer = null;
		UIAMessageMapper uiaOut = null;

		getPollDataVector().clear();

		try 
		{
			while( !done ) 
			{
				// Start Data Gathering
				answer = __m_MessageHandler.sendMyMsg(
						UIA_MSG_X42, 
						UIA_MSG_X42.length 
						);		

				IngenicoUtility.validateLength( answer, 5, 111, null, s_Logger );
				uiaOut = UIAMessageMapper.parseUIAPacket( answer );
				// Place packet in vector
				getPollDataVector().add( uiaOut );

				uiaOut.validateLRC( 111, s_Logger );

				// 0xF0 returns false here, so the later 0xF0 branch is never reached.
				if( uiaOut.getCommandCode() != 0x42 || uiaOut.getResponseCode() == (byte)0xF0 )
				{
					return false;
				}

				if( uiaOut.getResponseCode() == (byte)0x80 )
				{
					continue;
				}
				else if( uiaOut.getResponseCode() == (byte)0xF0 )
				{
					done = true;
					continue;
				}
				else if( uiaOut.getResponseCode() != 0 )
				{
					// Problem getting card data, throw exception
					s_Logger.fatal( "Error status from device.  JposException thrown" );
					throw new JposException( 
							111,
							"Failure Reading Card Data" 
					);
				}
				else if( uiaOut.getResultCode() == 0x02 )
				{
					// Card inserted - - Notify system for clearance
					s_Logger.info("Card inserted");
					m_sRawData = "";
					vMakeTrackData( m_sRawData );
					return true;
				}
				done = true;
			} // while( !done )

			// Collect the card data of all packets and decrypt it
			m_sRawData = "";
			byte[] cardData = null;

			for( int x = 0; x < getPollDataVector().size(); x++ )
			{
				uiaOut = (UIAMessageMapper)getPollDataVector().elementAt( x );
				cardData = IngenicoUtility.append(cardData, uiaOut.getData());
			}
			// All payloads are decrypted together. A null result leaves m_sRawData empty, and
			// track data is still built from it.
			byte[] decryptedData = KeyExchangeManager.decrypt( __m_JposEntry, this, __m_MessageHandler, cardData );
			if( decryptedData == null )
			{
				byte[] errorCode = new byte[1];
				errorCode[0] = uiaOut.getInput()[4];
			}else{
				m_sRawData += new String(decryptedData);
			}

			vMakeTrackData( m_sRawData );
			return true;
		} catch (Exception ex) {
			s_Logger.fatal("Caught Exception at polling for MSR data", ex);
			getLastError();
			// Messages from the handler that mean communication failed are mapped to
			// JPOS_E_OFFLINE. Everything else becomes error 111. A null message would throw here.
			if(
					ex.getMessage().equalsIgnoreCase("Could not receive message from device" )
					||
					ex.getMessage().equalsIgnoreCase("Could not write message to port" ) 
			) { 
				throw new JposException(JPOS_E_OFFLINE,"Could not communicate with device");
			}
			throw new JposException( 111 , "Failure to receive MSR data", ex );
		}
	}
}
