/*
 * Implements a JavaPOS PIN pad service on top of a PINConnector. open reads the DeviceClass,
 * DeviceName and SDK entries, opens the connector and checks its version. The expected call order
 * is open, claim, setDeviceEnabled(true), setting the account and track properties,
 * beginEFTTransaction (DUKPT only), then enablePINEntry. Once the transaction begins, this object
 * is registered as the connector's PINEventListener. Its callbacks queue PIN data, error and
 * key-press events, and fireEvent delivers them through the EventCallbacks, subject to
 * freezeEvents and dataEventEnabled. The JavaPOS state is kept in one field, set through the idle,
 * error, busy and closed helpers.
 */
package com.evlalio.service;

import com.evlalio.connector.PINConnector;

import java.util.Vector;

import jpos.JposConst;
import jpos.JposException;
import jpos.PINPadConst;
import jpos.config.JposEntry;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.JposEvent;
import jpos.services.EventCallbacks;
import jpos.services.PINPadService113;
import jpos.util.tracing.Tracer;

/**
 * Serves both as the JavaPOS service and as the connector's listener, so the same instance
 * receives PINEntried, PINStopped, PINError and PINChar once PIN_StartListener has registered it.
 */
public class PINService implements PINPadService113, JposConst, PINPadConst, PINEventListener {
	
	/**
	 * PINEntried reads bytes 0 to 19 of the device buffer as the KSN and bytes 20 to 35 as the PIN
	 * block, so that buffer must hold at least 36 bytes.
	 */
	public static final int LEN_KSN_COUNT = 20;
	public static final int LEN_PIN_TOTAL	= 36;
	public static final int KEY_TYPE_MS	= 0;
	public static final int KEY_TYPE_DUKPT = 1;
	
	/**
	 * Created by open when still null and reused otherwise; it is reset to null only when the
	 * device returns no version.
	 */
	protected	PINConnector	connector;
	private		EventCallbacks	eventCallbacks;
	/**
	 * Replaced with a new Vector on every open, so events from an earlier session are dropped;
	 * clearInput and getDataCount depend on open having run first.
	 */
	private 	Vector			eventQueue;
	private 	JposEntry		jposEntries;
	
	private	String	version;
	private	boolean	isOpened;
	private boolean	deviceEnabled;
	private boolean	isClaimed;
	private boolean	dataEventEnabled;
	private boolean	freezeEvents;
	
	private String	physicalDeviceDescription;
	
	/**
	 * Reported by getState and changed only through idleState, errorState, busyState and
	 * closedState.
	 */
	private	int		state;
	
	/**
	 * Set true only after connector.getPIN succeeds; cleared by the PIN callbacks, release and
	 * endEFTTransaction, and while true it blocks a second enablePINEntry.
	 */
	private boolean PINEntryEnabled;
	
	/**
	 * Filled from the PINDataEvent when fireEvent delivers it, and reset to an empty string by
	 * open and clearInputProperties.
	 */
	private String	encryptedPIN;
	private	String	accountNumber;
	private	long	amount;
	private	byte[]	track1Data;
	private	byte[]	track2Data;
	private	byte[]	track3Data;
	private	byte[]	track4Data;

	private	String	additionalSecurityInformation;
	private	int		transactionHost;
	private	int		transactionType;
	private	String	terminalID;
	/**
	 * True between beginEFTTransaction and endEFTTransaction; while true, the account, amount,
	 * merchant, terminal, track and transaction-type setters throw.
	 */
	private	boolean	isEFTTransactionBegin;
	private	String	merchantID;

	private	String    checkHealthText;
	
	private PINEventListener	listener;
	
	/**
	 * Only stores the configuration entry; open does the device access.
	 */
	public PINService(JposEntry entry){
		Tracer.getInstance().println("Enter PINPadService constructor\n"); 
		jposEntries = entry;
	}
	
	public void open(String logicalName,EventCallbacks cb)throws JposException{

		Tracer.getInstance().println("Enter SO open");
		if (isOpened)
			throw new JposException(JPOS_E_FAILURE, "Service is already opened");
		
		// All three entries must be present, or open fails before any device access.
		String cntorClass = (String)jposEntries.getPropertyValue("DeviceClass");
		String cntorName = (String)jposEntries.getPropertyValue("DeviceName");
		String cntorSDK = (String)jposEntries.getPropertyValue("SDK");
		if(cntorClass == null || cntorName == null || cntorSDK == null)
			throw new JposException(JPOS_E_FAILURE, "No connector class found in the jpos.xml");
		
		if (connector == null)
			connector = new PINConnector();
		boolean reVal = false;
		reVal = connector.open(cntorClass,cntorName,cntorSDK);
		
		if(!reVal)
			throw new JposException(JPOS_E_NOHARDWARE,"Fail to open connector," + cntorClass + ":" + cntorName);
		
		// A null version counts as no device: the connector is closed and dropped so the next open
		// builds a new one, and isOpened stays false.
		version = connector.getVersion();
		if (version==null) {
			connector.close();
			connector = null;
			throw new JposException(JPOS_E_NOHARDWARE, "The device fail to response or no device.");
		}
		
		// Callbacks and the queue are set only after the device has answered, so a failed open
		// leaves no partial event state.
		eventCallbacks = cb;
		eventQueue = new Vector();
		idleState();
		
		encryptedPIN				= "";
		additionalSecurityInformation	= "";
		
		deviceEnabled	= false;
		freezeEvents	= false;
		deviceEnabled	= false;
		
		isOpened = true;
		
	}
	
	/**
	 * The timeout is not used; a claim on a closed or already claimed service sets the ERROR state
	 * before throwing.
	 */
	public void claim(int timeout)throws JposException{
		if(!isOpened){
			errorState();
			throw new JposException(JPOS_E_ILLEGAL, "Device is closed.");
		}
		
		if(isClaimed){
			errorState();
			throw new JposException(JPOS_E_ILLEGAL, "Device is already claimed.");
		}
		
		isClaimed = true;
		idleState();
	}
	/**
	 * Does nothing if not claimed. It cancels any pending PIN entry, then disables the device,
	 * which ends an open EFT transaction with completion code 2, and discards all queued events.
	 */
	public void release()throws JposException{
		if (isClaimed == false) {
			return;
		}
		if(PINEntryEnabled)
		{
			connector.cancelPIN();
			PINEntryEnabled = false;
			
		}
		if (deviceEnabled == true) {
			setDeviceEnabled(false);
		}
		eventQueue.removeAllElements();
		isClaimed = false;
		idleState();
	}
	/**
	 * Releases first so PIN entry, transaction and listener are torn down before the connector
	 * closes; the PIN and KSN properties are then cleared.
	 */
	public void close()throws JposException{
		if(isOpened == false){
			return;
		}
		
		if(isClaimed == true){
			release();
		}
		
		connector.close();
		clearInputProperties();
		isOpened = false;
		closedState();
	}
	
	public void setDeviceEnabled(boolean deviceEnabled) throws JposException{
		if(!isOpened){
			throw new JposException(JPOS_E_ILLEGAL, "Service is not opened.");
		}
		if(!getClaimed()){
			throw new JposException(JPOS_E_ILLEGAL, "Service is not claimed");
		}
		// Disabling during a transaction ends it first, which cancels PIN entry and unregisters
		// the listener before the flag is dropped.
		if(this.deviceEnabled && deviceEnabled == false && isEFTTransactionBegin == true){
			endEFTTransaction(2);
		}
		this.deviceEnabled = deviceEnabled;
		idleState();
	}
	
	public boolean getDeviceEnabled() throws JposException{
		return deviceEnabled;
	}
	
	/**
	 * Delivery runs on a new thread; unfreezing lets queued events flow again, one per fireEvent
	 * pass.
	 */
	public void setFreezeEvents(boolean freezeEvents) throws JposException{
		this.freezeEvents = freezeEvents;
		idleState();
		fireEventThread();
	}
	
	public boolean getFreezeEvents() throws JposException{
		return freezeEvents;
	}
	
	public boolean getClaimed()throws JposException{
		return isClaimed;
	}
	
	public void directIO(int command,int[] data,Object obj)throws JposException{
		idleState();
	}
	
	public void checkHealth(int level) throws JposException{
		checkHealthText = "Complete checking health.";
		
		idleState();
	}
	
	public	String	getCheckHealthText() throws JposException{
		return checkHealthText;
	}
	
	public 	String	getDeviceServiceDescription() throws JposException{
		return DEVICE_SERVICE_DESCRIPTION;
	}
	
	public 	int	 	getDeviceServiceVersion() throws JposException{
		return DEVICE_SERVICE_VERSION;
	}
	
	/**
	 * Built once, on the first call after open, from the version reported by the connector, and
	 * then cached.
	 */
	public	String	getPhysicalDeviceDescription() throws JposException{
		if (isOpened == false) {
			throw new JposException(JPOS_E_CLOSED, "Service is closed.");
		}
		
		if (physicalDeviceDescription == null) {
			physicalDeviceDescription =
				version == null ? getPhysicalDeviceName() + "PINPad " : version;
		}
		return physicalDeviceDescription;
	}
	
	public	String	getPhysicalDeviceName() throws JposException{
		return PHYSICAL_DEVICE_NAME;
	}
	
	
	public	int		getState() throws JposException{
		return state;
	}
	
	public 	void 	deleteInstance()throws JposException{
		idleState();
	}
	public int getCapDisplay() throws JposException {
		return 5;
	}
	
	public int getCapLanguage() throws JposException {
		return 1;
	}
	
	public boolean getCapKeyboard() throws JposException {
		return false;
	}
	
	public boolean getCapMACCalculation() throws JposException {
		return false;
	}
	
	public int getCapPowerReporting() throws JposException {
		return JPOS_PR_NONE;
	}
	
	public boolean getCapTone() throws JposException {
		return false;
	}
	
	public boolean getCapStatisticsReporting() throws JposException {
		return false;
	}
	
	public boolean getCapUpdateStatistics() throws JposException {
		return false;
	}
	
	public boolean getCapCompareFirmwareVersion() throws JposException {
		return false;
	}
	
	public boolean getCapUpdateFirmware() throws JposException {
		return false;
	}
	
	public String getAccountNumber() throws JposException{
		return	accountNumber;
	}
	
	/**
	 * checkAccount returns null unless the value is 13 to 20 characters long and all digits. For
	 * example, "4111111111111111" (16 digits) is kept, and "4111-1111" is rejected, leaving
	 * accountNumber null.
	 */
	public void setAccountNumber(String an) throws JposException{
		if (isEFTTransactionBegin) {
			errorState();
			throw new JposException(JPOS_E_ILLEGAL, "EFT Transaction is beginning to run.");
		}
		
		accountNumber = checkAccount(an);
		if (accountNumber == null) {
			errorState();
			throw new JposException(JPOS_E_ILLEGAL,
					"Illegal account number: " + an + ". "
					+ 13 + " -"
					+ 20 + " digits and the last digit as check digit");
		}
		
		idleState();
	}
	
	public String getAdditionalSecurityInformation() throws JposException{
		return additionalSecurityInformation;
	}
	
	public long getAmount() throws JposException{
		return amount;
	}
	
	public void setAmount(long amount) throws JposException{
		if (isEFTTransactionBegin) {
			errorState();
			throw new JposException(JPOS_E_ILLEGAL, "EFT Transaction is beginning to run.");
		}
		this.amount = amount;
		idleState();
	}
	
	public String getAvailableLanguagesList() throws JposException{
		return "US.EN";
	}
	
	public String getAvailablePromptsList() throws JposException{
		return "Unknown";
	}
	
	/**
	 * Counts only queued PINDataEvent entries; error and key-press events are not included.
	 */
	public int getDataCount() throws JposException{
		int dc = 0;
		Vector	q = eventQueue;
		int sz = q.size();
		for (int i=0; i<sz; i++) {
			if ( isDataEvent( q.elementAt(i) ) ) dc++;
		}
		return dc;
	}
	
	public boolean 	getDataEventEnabled() throws JposException{
		return dataEventEnabled;
	}
	
	/**
	 * fireEvent turns this flag off again when it delivers a data event, so the application must
	 * re-enable it for each PIN result.
	 */
	public void 	setDataEventEnabled(boolean enabled) throws JposException{
		dataEventEnabled = enabled;
		
		idleState();
		fireEventThread();
	}
	
	public	String	getEncryptedPIN() throws JposException{
		return	encryptedPIN;
	}
	
	public	int		getMaximumPINLength() throws JposException{
		return MAX_PIN_LENGHT;
	}
	
	public	void	setMaximumPINLength(int maximumPINLength) throws JposException{
		errorState();
		throw new JposException(JPOS_E_FAILURE, "Unsupported operation: " + "setMaximumPINLength");
	}
	
	public String getMerchantID() throws JposException{
		return merchantID;
	}
	
	public void setMerchantID(String merchantID) throws JposException{
		if (isEFTTransactionBegin) {
			errorState();
			throw new JposException(JPOS_E_ILLEGAL, "EFT Transaction is already beginning to run.");
		}
		this.merchantID = merchantID;
		idleState();
	}
	
	public	int		getMinimumPINLength() throws JposException{
		return MIN_PIN_LENGHT;
	}
	
	public	void	setMinimumPINLength(int minimumPINLength) throws JposException{
		errorState();
		throw new JposException(JPOS_E_FAILURE, "Unsupported operation: " + "setMinimumPINLength");
	}
	
	public	boolean		getPINEntryEnabled() throws JposException{
		return	PINEntryEnabled;
	}
	
	public int getPowerNotify() throws JposException{
		return JPOS_PN_DISABLED;
	}
	
	/**
	 * Throws only for a request to enable notification, since power reporting is JPOS_PR_NONE;
	 * other values are accepted and have no effect, as getPowerNotify always returns disabled.
	 */
	public void setPowerNotify(int powerNotify) throws JposException{
		if(getCapPowerReporting() == JPOS_PR_NONE && JPOS_PN_ENABLED == powerNotify){
			errorState();
			throw new JposException(JPOS_E_ILLEGAL);
		}
	}
	
	public int	getPowerState() throws JposException{
		return JPOS_PS_UNKNOWN;
	}
	
	public	int		getPrompt() throws JposException{
		return	0;
	}
	
	public	void	setPrompt(int prompt) throws JposException{
		errorState();
		throw new JposException(JPOS_E_FAILURE, "Unsupported operation: " + "setPrompt");
	}
	
	public	String	getPromptLanguage() throws JposException{
		return	null;
	}
	
	public	void	setPromptLanguage(String promptLanguage) throws JposException{
		errorState();
		throw new JposException(JPOS_E_FAILURE, "Unsupported operation: " + "setPromptLanguage");
	}
	
	/**
	 * Asks the connector on every call, with the flag true, an empty string and length 0. It
	 * returns the first 8 characters of the reply, or "" when the reply is null.
	 */
	public	String	getTerminalID() throws JposException{
		final boolean geting = true;
		int length = 0;
		String sTerminal = new String("");
		terminalID = connector.PIN_TerminalID(geting, sTerminal, length);
		return	(terminalID == null ? "" : terminalID.substring(0, 8));
	}
	
	/**
	 * The value must be exactly 8 characters long; the connector is called with the flag false and
	 * the length, and the field is updated only after that call.
	 */
	public	void	setTerminalID(String terminalID) throws JposException{
		final boolean isSet = false;
		
		if (isEFTTransactionBegin) {
			busyState();
			throw new JposException(JPOS_E_ILLEGAL, "an EFT transaction is already beginning to run");
		}		
		
		int nLen = terminalID.length();
		if(nLen != 8){
			throw new JposException(JPOS_E_FAILURE, "set TerminalID is not 8 digits");
		}
		connector.PIN_TerminalID(isSet, terminalID, nLen);
		this.terminalID = terminalID;
		idleState();
	}
	
	public	byte[]	getTrack1Data() throws JposException{
		return	track1Data;
	}
	
	/**
	 * The array is copied, so later changes by the caller do not affect the stored track; null or
	 * empty input stores an empty array.
	 */
	public	void	setTrack1Data(byte[] track1Data) throws JposException{
		if (isEFTTransactionBegin) {
			busyState();
			throw new JposException(JPOS_E_ILLEGAL, "an EFT transaction is already beginning to run");
		}		
		
		idleState();
		this.track1Data = copyTrack(track1Data);
	}
	
	public	byte[]	getTrack2Data() throws JposException{
		return	track2Data;
	}
	
	public	void	setTrack2Data(byte[] track2Data) throws JposException{
		if (isEFTTransactionBegin) {
			busyState();
			throw new JposException(JPOS_E_ILLEGAL, "an EFT transaction is already beginning to run");
		}
		
		idleState();
		this.track2Data = copyTrack(track2Data);
	}
	
	public	byte[]	getTrack3Data() throws JposException{
		return	track3Data;
	}
	
	public	void	setTrack3Data(byte[] track3Data) throws JposException{
		if (isEFTTransactionBegin) {
			busyState();
			throw new JposException(JPOS_E_ILLEGAL, "an EFT transaction is already beginning to run");
		}		
		
		idleState();
		this.track3Data = copyTrack(track3Data);
	}
	
	public int 	getTransactionType() throws JposException{
		return	transactionType;
	}
	
	public void setTransactionType(int transactionType) throws JposException{
		if (isEFTTransactionBegin) {
			busyState();
			throw new JposException(JPOS_E_ILLEGAL, "an EFT transaction is already beginning to run");
		}		
		
		idleState();
		this.transactionType = transactionType;
	}
	
	public	byte[]	getTrack4Data() throws JposException{
		return	track4Data;
	}
	
	public	void	setTrack4Data(byte[] track4Data) throws JposException{
		if (isEFTTransactionBegin) {
			busyState();
			throw new JposException(JPOS_E_ILLEGAL, "an EFT transaction is already beginning to run");
		}		
		
		this.track4Data = copyTrack(track4Data);
		idleState();
	}
	/**
	 * Requires an enabled device and no open transaction. PINPadSystem must equal "DUKPT" ignoring
	 * case. Only after these checks is this object registered with the connector, and the state
	 * becomes BUSY.
	 */
	public void 	beginEFTTransaction(String PINPadSystem,int transactionHost) throws JposException{
		if(!deviceEnabled){
			throw new  JposException(JPOS_E_ILLEGAL,"Device is disabled.");
		}
		if(isEFTTransactionBegin){
			throw new  JposException(JPOS_E_BUSY,"Another tranaction is beginning to runing.");
		}
		
		if (PINPadSystem.compareToIgnoreCase("DUKPT") != 0) {
			errorState();
			throw new JposException(JPOS_E_ILLEGAL, "PINPadSystem " + "\"DUKPT\"" + " supported only.");
		}
		
		PIN_StartListener(this);
		
		this.transactionHost		= transactionHost;
		isEFTTransactionBegin	= true;
		busyState();
	}	
	
	/**
	 * Empties the whole queue, including undelivered error and key-press events.
	 */
	public	void	clearInput() throws JposException{
		eventQueue.clear();
	}
	
	public	void	computeMAC(String inMsg, String[] outMsg) throws JposException{
		errorState();
		throw new JposException(JPOS_E_ILLEGAL, "Unsupported operation: " + "computeMAC");
	}
	
	/**
	 * Requires an open transaction and a set account number. The connector is asked for a PIN with
	 * key id 1; if it returns false, PINEntryEnabled stays false and the call fails.
	 */
	public	void	enablePINEntry() throws JposException{
		Tracer.getInstance().println("Enter enablePINEntry");
		if (!isEFTTransactionBegin)
			throw new JposException(JPOS_E_ILLEGAL, "EFTTransaction is not ready to start.");
		
		if (accountNumber == null || accountNumber == "")
			throw new JposException(JPOS_E_ILLEGAL, "Bad account number");
		
		if (PINEntryEnabled)
			throw new JposException(JPOS_E_ILLEGAL, "Already in a PIN entry process");
		
		final int keyId = 1;
		if (connector.getPIN(keyId, accountNumber)) {
			PINEntryEnabled = true;
		} else {
			 throw new JposException(JPOS_E_FAILURE, "Enable PINEntry failed");
		}
		return;
	}
	
	/**
	 * Cancels any pending PIN entry before unregistering the listener, so no callback for that
	 * entry is routed to this object afterwards.
	 */
	public	void	endEFTTransaction(int completionCode) throws JposException{
		if (!isEFTTransactionBegin)
			throw new JposException(JPOS_E_ILLEGAL, "Tranaction is not beginning to runing.");
		
		if (PINEntryEnabled) {
			connector.cancelPIN();
			PINEntryEnabled = false;
		}
		
		PIN_StopListener();
		
		isEFTTransactionBegin = false;
		idleState();
		return;
	}
	
	public	void	updateKey(int key, String value) throws JposException{
		errorState();
		throw new JposException(JPOS_E_ILLEGAL, "Unsupported operation: " + "updateKey");
	}
	
	public	void	verifyMAC(String message) throws JposException{
		errorState();
		throw new JposException(JPOS_E_ILLEGAL, "Unsupported operation: " + "verifyMAC");
	}
	
	public	void	resetStatistics(String statisticsBuffer) throws JposException{
		errorState();
		throw new JposException(JPOS_E_FAILURE, "Unsupported operation: " + "resetStatistics");
	}
	
	public	void	retrieveStatistics(String[] statisticsBuffer) throws JposException{
		errorState();
		throw new JposException(JPOS_E_FAILURE, "Unsupported operation: " + "retrieveStatistics");
	}
	
	public	void	updateStatistics(String statisticsBuffer) throws JposException{
		errorState();
		throw new JposException(JPOS_E_FAILURE, "Unsupported operation: " + "updateStatistics");
	}
	
	public	void	compareFirmwareVersion(String firmwareFileName, int[] result)
	throws JposException {
		errorState();
		throw new JposException(JPOS_E_FAILURE, "Unsupported operation: " + "compareFirmwareVersion");
	}
	
	public	void	updateFirmware(String firmwareFileName)	throws JposException{
		errorState();
		throw new JposException(JPOS_E_FAILURE, "Unsupported operation: " + "updateFirmware");
	}
	public	void	clearInputProperties() throws JposException{
		
		encryptedPIN				= "";
		additionalSecurityInformation	= "";
	}
	/**
	 * Called by the connector when entry completes. Each byte becomes one char without a charset.
	 * The result is queued as a status-1 data event whose KSN and PIN are copied into the
	 * properties on delivery.
	 */
	public void PINEntried(byte[] buff)
	{
		PINEntryEnabled = false;
		String ksn = new String();
		String pin = new String();
		int i = 0;
		// the first bytes hold the KSN, the rest up to the total length hold the PIN block
		for (i=0; i<LEN_KSN_COUNT; i++)
			ksn += (char)buff[i];
		for (; i<LEN_PIN_TOTAL; i++)
			pin += (char)buff[i];
		
		PINDataEvent	ee = new PINDataEvent(this, 1, ksn, pin);
		eventQueue.add(ee);
		fireEvent();
	}

	/**
	 * Queues a status-2 data event with empty strings, so delivering it sets encryptedPIN and
	 * additionalSecurityInformation to "".
	 */
	public void PINStopped()
	{
		PINEntryEnabled = false;
		PINDataEvent	ee = new PINDataEvent(this, 2, new String(""), new String(""));
		eventQueue.add(ee);
		fireEvent();
	}
	/**
	 * Queued error events are delivered whatever dataEventEnabled is set to.
	 */
	public void PINError()
	{
		PINEntryEnabled = false;
		ErrorEvent ee = new ErrorEvent(this, 201, 0, JPOS_EL_INPUT, JPOS_ER_CLEAR);
		eventQueue.add(ee);
		fireEvent();
	}
	/**
	 * Each key press is queued as an IOEvent with event number 0, the byte as data and a one-byte
	 * array as the object. It is delivered as a DirectIOEvent without waiting for
	 * dataEventEnabled.
	 */
	public void PINChar(byte ch)
	{
		Tracer.getInstance().println("PIN char: " + (char)ch);
		byte[] r = new byte[1];
		r[0] = ch;
		IOEvent ie = new IOEvent(this, 0, ch, r);
		eventQueue.add(ie);
		fireEvent();		
	}
	
	private void removeListener()
	{
		listener = null;
	}
    
	/**
	 * Removes any earlier registration before adding the new one, so the connector holds at most
	 * one listener from this service.
	 */
	public void PIN_StartListener(PINEventListener l )
	{
		listener = l;
		connector.removePINEventListener();
		connector.registerPINEventListener(listener);
	}
    
	public void PIN_StopListener()
	{
		connector.removePINEventListener();
		removeListener();
	}
	
	/**
	 * Returns a new string with the same characters when the length is 13 to 20 and every
	 * character is a digit; otherwise returns null.
	 */
	private String checkAccount(String ac) {
		String	ret = null;
		
		int		len = ac.length();
		if (len >= 13 && len <= 20) {
			for (int i=0; i<len; i++) {
				if (! Character.isDigit( ac.charAt(i) ) ) return null;
			}
			
			
			ret = new String("");
			for (int i=0; i<ac.length(); i++)
				ret += ac.charAt(i);
		}
		return ret;
	}
	private void idleState() {
		state=JPOS_S_IDLE;
	}
	
	private void errorState() {
		state=JPOS_S_ERROR;
	}
	
	private void busyState() {
		state = JPOS_S_BUSY;
	}
	
	private void closedState(){
		state = JPOS_S_CLOSED;
	}
	
	private boolean isDataEvent(Object obj) {
		return obj instanceof PINDataEvent;
	}
	
	/**
	 * Runs delivery on a separate thread, so setters and the IO-event path return before
	 * application callbacks run.
	 */
	private void fireEventThread() {
		new Thread()
		{
			public void run()
			{
				fireEvent();
			}
		}.start();
	}
	
	/**
	 * Synchronized so concurrent delivery threads hand events out one at a time. Each pass
	 * delivers at most one event and does nothing while frozen or when the queue is empty.
	 */
	private synchronized void fireEvent()
	{
		if (freezeEvents) return;
		if (eventQueue.size() == 0) return;
		
		JposEvent	e = (JposEvent)eventQueue.firstElement();
		
		// A data event is delivered only when it heads the queue and data events are enabled.
		// Disabling them inside the lock starts another delivery thread, which waits for this pass
		// to finish. If a callback throws, the event is already removed and the pass falls through
		// to the scan below.
		if ( e instanceof PINDataEvent && dataEventEnabled ) {
			eventQueue.remove(0);
			try {
				setDataEventEnabled(false);
				PINDataEvent pe = (PINDataEvent)e;
				additionalSecurityInformation = pe.getksn();
				encryptedPIN = pe.getpin();
				eventCallbacks.fireDataEvent(pe);
				return;
			} catch (Exception ex) {
				Tracer.getInstance().print(ex);
			}
		} 

		// No follow-up thread is started here, so the next queued event waits for the next enqueue
		// or setter call.
		if (e instanceof ErrorEvent) {
			eventQueue.remove(0);
			eventCallbacks.fireErrorEvent((ErrorEvent)e);
			Tracer.getInstance().println("A ErrorEvent is fired");
				
			return;
		}
		
		// After a key press is delivered, a new thread picks up the next queued event, so a run of
		// key presses drains without further triggers.
		if (e instanceof IOEvent) {
			eventQueue.remove(0);
			eventCallbacks.fireDirectIOEvent((DirectIOEvent)e);
			Tracer.getInstance().println("A directIOEvent is fired");
			fireEventThread();
			return;
		}

		
		// Reached when the head is a PINDataEvent held back by dataEventEnabled. The scan finds
		// the first DirectIOEvent behind it, so key presses are not blocked. For example, in
		// [data, io, io] the io at index 1 is delivered and the data event stays at the head.
		e = null;
		int	n;
		int len = eventQueue.size();
		
		Tracer.getInstance().println("Total event count: " + len);
		
		for (n=0; n<len; n++) {
			e = (JposEvent)eventQueue.get(n);
			if ( e instanceof DirectIOEvent ) break;
		}
		if (n == len)	return;
		
		eventQueue.remove(n);
		eventCallbacks.fireDirectIOEvent((DirectIOEvent)e);
		fireEventThread();
	}
	
	
	private static String DEVICE_SERVICE_DESCRIPTION="JPOS service for Sign&Pay PINPad";
	private static int DEVICE_SERVICE_VERSION=1013000;
	private static String PHYSICAL_DEVICE_NAME="Sign&Pay";
	private static int MAX_PIN_LENGHT=12;
	private static int MIN_PIN_LENGHT=4;
	
	/**
	 * A subclass lets fireEvent tell key-press events from other DirectIOEvents when it checks the
	 * head of the queue.
	 */
	class IOEvent extends DirectIOEvent {
		public IOEvent(Object s, int id, int data, Object p) {
			super(s, id, data, p);
		}
	}
	
/**
 * Returns a new array with the same bytes, or an empty array for null or empty input, so a stored
 * track is never null after a setter call.
 */
private byte[] copyTrack(byte[] data)
{
	if (data == null || data.length == 0)
		return new byte[0];
	
	byte[] t = new byte[data.length];
	for (int i=0; i<data.length; i++) {
		t[i] = data[i];
	}
	
	return t;
}	
}
