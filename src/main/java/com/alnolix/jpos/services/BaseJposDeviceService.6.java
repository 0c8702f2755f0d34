package com.alnolix.jpos.services;
import com.alnolix.jpos.IngenicoConst;
import com.alnolix.jpos.JposDeviceServiceConst;
import com.alnolix.jpos.MessageHandler;
import com.alnolix.jpos.UIAConst;
import com.alnolix.jpos.UIAMessageMapper;
import com.alnolix.jpos.Version;
import com.alnolix.jpos.services.telium.EMVMessage;
import com.alnolix.jpos.services.telium.IngDeviceManager;
import com.alnolix.util.IngenicoUtility;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.events.DirectIOEvent;
import jpos.loader.JposServiceInstance;
import jpos.services.BaseService;
import jpos.services.EventCallbacks;

import org.apache.log4j.Logger;

/**
 * Abstract base for the JavaPOS device services. It owns the shared state of the last direct IO
 * request and the cursor position, and dispatches direct IO commands to the terminal.
 */
public abstract class BaseJposDeviceService implements BaseService, MessageHandlerClient, UIAConst,
		JposConst, JposServiceInstance, JposDeviceServiceConst {
	/** jpos entry object */
	protected JposEntry __m_JposEntry;

	protected EventCallbacks __m_EventCallbacks = null;

	/** message handler attached to this device */
	protected MessageHandler __m_MessageHandler;

	/** current window number */
	protected int __m_nCurrentWindow;

	protected int __m_nPlatform;

	/** direct io command */
	protected int __m_DIOCommandData;

	/** direct io numeric data */
	protected int[] __m_DIONumericData;

	/** direct io object data */
	protected Object __m_DIOObjectData;

	/** total file size */
	protected int __m_nTotalFileSize;

	/** update firmware flag */
	protected boolean __m_bUpdateFirmwareFlag;

	/** telium current cursor row */
	protected int __m_nCursorRow;

	/** telium current cursor columns */
	protected int __m_nCursorColumns;

	/** when set, the save file direct io returns its result instead of firing an event */
	protected boolean __m_bSynchronizedDIO = false;

	/**
	 * cancel save file operation in direct io command
	 */
	private boolean bstopSaveFile = false;

	/** executor service */
	private ExecutorService executor = null;

	/** semaphore to lock button poll state */
	private Semaphore m_btn_poll = new Semaphore(1);

	/**
	 * log4j logger
	 */
	private static Logger s_Logger = Logger.getLogger(BaseJposDeviceService.class);

	/**
	 * Runs one direct IO command and returns the event that describes its result. Failures inside
	 * a command are turned into an event with status 100000 rather than thrown. The only
	 * exceptions that escape are the closed check, validation done outside a try block (commands
	 * 103, 161 and 166), and a JPOS_E_FAILURE raised in command 145 during a firmware update. A
	 * null return means the result is delivered later through an event, or that the command
	 * produces none.
	 */
	public DirectIOEvent directIOTelium(int command, int[] pdata,
			Object pobject) throws JposException {
		// Every command needs an open device. This check comes before any shared field is
		// overwritten, so a rejected call leaves the previous request state intact.
		if (!getOpen()) {
			throw new JposException(JposConst.JPOS_E_CLOSED,
					"Device is not opened");
		}
		if (s_Logger.isDebugEnabled()) {
			s_Logger.debug("direct io command " + command);
			if (pdata != null && pdata.length > 0) {
				s_Logger.debug("pdata: " + pdata[0]);
			} else {
				s_Logger.debug("pdata: null");
			}
			if (pobject != null) {
				if (pobject instanceof byte[]) {
					s_Logger.debug("object: "
							+ IngenicoUtility.getMsgBytes_((byte[]) pobject,
									((byte[]) pobject).length));
				} else {
					s_Logger.debug("object: " + pobject.toString());
				}
			} else {
				s_Logger.debug("object: null");
			}
		}else{
			// Only the command number is logged at info level. This keeps payloads, which may hold
			// encrypted or card data, out of logs unless debug is enabled.
			s_Logger.info("Direct IO Command: " + command);
		}
		
		// The arguments are kept in fields because the worker thread of command 145 and the helper
		// methods read them after this call has set them. A second call made while a save is still
		// running overwrites them.
		__m_DIOCommandData = command;
		__m_DIONumericData = pdata;
		__m_DIOObjectData = pobject;
		
		byte[] response = null;
		DirectIOEvent dioEvent = null;
		byte[] dioObject = null;
		Object dioData = null;
		int pollState = 0;
		// The poll state is captured before any command changes it, so commands that suspend
		// polling can restore it afterwards.
		int soPollState = getSOPollState();
		StringBuffer sb = null;

		// clear poll direct io data
		getDIOPollDataVector().clear();

		switch (__m_DIOCommandData) {
		// Command 0 takes a complete UIA packet, either as bytes or as a hex string in which
		// spaces are ignored.
		case 0:
			// pass a raw UIA packet through to the device
			try {
				validateObjectData(__m_DIOCommandData, __m_DIOObjectData);
				
				byte[] data = null;
				if (__m_DIOObjectData instanceof byte[]) {
					data = (byte[]) __m_DIOObjectData;
				} else {
					data = IngenicoUtility
							.hexStringToByteArray(IngenicoUtility
									.removeSpaces(__m_DIOObjectData.toString().trim()));
				}
				// build input message bytes
				UIAMessageMapper input = UIAMessageMapper
						.parseUIAPacket(data);
				try {
					// A packet with a bad LRC is never sent to the device. It produces a failure
					// event straight away.
					input.validateLRC(JposConst.JPOS_E_FAILURE);
				} catch (JposException e) {
					s_Logger.fatal(e.getMessage());
					dioEvent = getDIOEvent(__m_DIOCommandData,
							100000,
							e.getMessage());
					break;
				}
				int commandCode = 0;
				// If the wrapped command code maps to a known direct IO command, the call
				// re-enters this method with that command and the packet payload. This drops the
				// poll vector and the event this call had built so far.
				if ((commandCode = isDIOCommand(input.getCommandCode())) != 0) {
					// The original numeric data is passed through unchanged, so a nested command
					// that reads data[0] sees the caller's value.
					return directIOTelium(commandCode, pdata, input.getData());
				} else {
					// passthrough the message content to device and get reply
					response = __m_MessageHandler.sendMyMsg(data, data.length);
					IngenicoUtility.validateLength(response,
							response.length, JposConst.JPOS_E_FAILURE, null, s_Logger);
					
					UIAMessageMapper output = UIAMessageMapper
							.parseUIAPacket(response);
					getDIOPollDataVector().add(output);
					if (validateDirectIOMessage(output,
							100000,
							__m_DIOCommandData, __m_DIOCommandData)) {
						dioEvent = getDIOEvent(__m_DIOCommandData,
								0,
								output.getInput());
					}
				}
			} catch (JposException e) {
				// The result of getLastError is ignored here and in the other handlers. Presumably
				// it is called for its side effect on the error state.
				getLastError();
				s_Logger.fatal(e.getMessage());
				dioEvent = getDIOEvent(__m_DIOCommandData,
						100000, e.getMessage());
				break;
			} catch (Exception e) {
				getLastError();
				s_Logger.fatal(e.getMessage());
				dioEvent = getDIOEvent(__m_DIOCommandData,
						100000, e.getMessage());
				break;
			}
			break;
		// Command 9 reboots the terminal. Data[0] chooses the type: 0 reboots the application, and
		// 1 or 2 run a reboot that reports back. Any other value, or null data, falls back to 0.
		case 9: {
			try {				
				
				StringBuffer rbootmsg = new StringBuffer();

				int type = 0, stype;
				if (__m_DIONumericData != null){
					type = __m_DIONumericData[0];
				}
				if (type < 0 || type > 2)
					stype = 0;  // 0: reboot application
				else
					stype = type;
				
				// Polling, the comm daemon and power reporting are all stopped before the reboot
				// command is sent. The 500 ms pause lets them settle so they do not compete for
				// the link.
				setSOPollState(0);
				IngDeviceManager.getInstance().DeviceStopCommDaemon();
				IngDeviceManager.getInstance().DeviceStopPowerReporting();
				Sleep(500);
				
				response = 
						__m_MessageHandler.sendMyMsg(IngenicoConst.ING_CMD_X09, IngenicoConst.ING_CMD_X09.length);
				IngenicoUtility.validateLength(response,
						response.length, JposConst.JPOS_E_FAILURE, null, s_Logger);
				UIAMessageMapper output = UIAMessageMapper
						.parseUIAPacket(response);

				getDIOPollDataVector().add(output);
				String msg; 
				try {					
					
					// For type 0 the handler is closed at once, because the link drops with the
					// reboot. Later code still dereferences the handler when it reads the bus
					// reset flag, so close must leave the object usable.
					if (stype == 0) {
						setTerminalActivated(true);
						s_Logger.debug("close message handler");
						if (__m_MessageHandler != null) {
							__m_MessageHandler.close();
						}
						msg = "Device successfully reboot!";
						rbootmsg.append(msg); 
					} else {
						msg = "Reboot Command successfully";
						rbootmsg.append(msg); 
					}
				} catch (Exception ex) {
					
					s_Logger.debug("control has been closed");
					s_Logger.debug(ex.getMessage());
				}

				if (validateDirectIOMessage(output,
						100000,
						__m_DIOCommandData, __m_DIOCommandData)) {						

					// Type 0 reports 100005 right away. Types 1 and 2 report 0 now, and the
					// watcher thread reports 100005 later, once the device answers again.
					dioEvent = getDIOEvent(__m_DIOCommandData,
							(stype > 0 ? 0 : 100005), // status
							rbootmsg.toString()); // message
						
					// Bus reset is turned off while the device reboots. The watcher thread
					// restores the saved value once it sees the device online again. If the device
					// never comes back, the flag stays false.
					boolean busReset = __m_MessageHandler.getTerminalResetBus();
					s_Logger.debug("terminal bus reset: " + busReset);
					__m_MessageHandler.setTerminalResetBus(false); // not a bus reset command now till rebooted
					s_Logger.debug("temporarily disable bus reset");

					// The type is copied into a final variable so the anonymous Runnable can
					// capture it.
					final int rebootType = stype;

					if (stype > 0) {
						
						// auto poll the device if need to fire status update
						// event
						s_Logger.debug("reboot command requires event notification");						

						// The watcher echoes the device every 4 s. State 2000 waits for the first
						// echo: if that echo succeeds, the device is reported online at once.
						// Otherwise the offline status is reported and the watcher moves to state
						// 2004, where it waits for an echo to succeed. Power status update events
						// are fired only for type 2.
						Runnable checkDeviceStatusRunner = new Runnable() {
							boolean bstop = false;
							int checkMode = 2000;

							private void reportOffline() {
								try {
									if (rebootType == 2) {
										s_Logger.debug("fires off_offline status update event");
										fireStatusUpdateEvent(JposConst.JPOS_SUE_POWER_OFF_OFFLINE); 
									}
								} catch (Exception ex2) {
									s_Logger.debug("exception during off_offline report");
									s_Logger.debug(ex2);
								}
							}

							private void reportOnline() {
								try {
									if (rebootType == 2) {
										s_Logger.debug("fires online status update event");
										fireStatusUpdateEvent(JposConst.JPOS_SUE_POWER_ONLINE);
									}
									s_Logger.debug("fires reset success event");
									fireDIOEvent(9,
											100005,
											"Device is online after reboot!");
									// restore the original bus reset setting
									if(__m_MessageHandler != null){
										__m_MessageHandler.setTerminalResetBus(busReset);
									}
								} catch (Exception ex3) {
									s_Logger.debug("exception during online report");
									s_Logger.debug(ex3);
								}
							}

							public void run() {
								boolean online = false; 
								// There is no retry limit. The loop ends only on success or when
								// the thread is interrupted. Nothing shown keeps a reference to
								// the thread, so in practice it stops only on success.
								while (!Thread.currentThread().isInterrupted()) {
									try{
										__m_MessageHandler.echo();
										online = true; 
									}catch(JposException ee){
										online = false; 
									}
									
									switch (checkMode) {
								    case 2000: 
								    	if(!online)
								    	{
								    		reportOffline(); 
								    		checkMode=2004; 								    		
								    		break;
								    	}
						    			reportOnline();
								    	bstop=true; 
								    	return;
								    case 2004: 
								    	if(online)
								    	{
								    		reportOnline(); 
								    		bstop=true; 
								    		return;
								    	}				    	
								    	break; 
								    default: 
								    	break;									
									}
									
									// make the thread sleep for 4 seconds
									try {
										Thread.sleep(4000L);
									}    
									catch (InterruptedException e) {
										s_Logger
										.warn("Device Status Thread has been interrupted");
										break;
									}
								}

								s_Logger.debug("TAG_INGENICO_DeviceStatus Thread exits");
							}
						};

						// start the thread to check the device status
						new Thread(checkDeviceStatusRunner,
								"TAG_INGENICO_DeviceRebootStatus Thread")
								.start();
					}
				}
			} catch (JposException e) {
				getLastError();
				s_Logger.fatal(e.getMessage());
				dioEvent = getDIOEvent(__m_DIOCommandData,
						100000, e.getMessage());
				break;
			}
		}
			break;
		// In command 11, the type in a set request is a simple class name under java.lang. That
		// class must have a public constructor taking a String. For example,
		// "Timeout:Integer:5000" stores Integer 5000 under Timeout.
		case 11: // [re]config driver settings
			// data: 0 sets, 1 gets a jpos entry property
			// object: NAME:TYPE:VALUE to set, NAME to get
			// a get returns NAME:TYPE:VALUE
				try {
					validateNumericData(__m_DIOCommandData, __m_DIONumericData);
					validateObjectData(__m_DIOCommandData, __m_DIOObjectData);
					int feature = __m_DIONumericData[0];
					if (feature == 0) {
						// set jpos entry config value
						String value = __m_DIOObjectData.toString();
						s_Logger.debug("to set jpos configuration: " + value);
						// parse object string
						String[] propArr = value.split(":", -1);
						if (propArr.length < 3) {
							// input format wrong!
							throw new JposException(JposConst.JPOS_E_FAILURE,
									"invalid input object string format");
						}

						String name = propArr[0];
						String clazz = "java.lang."+propArr[1];
						String stringVal = propArr[2];
						// The clazz value always holds at least the "java.lang." prefix, so in
						// practice only an empty name is caught here. An empty type fails later,
						// at Class.forName.
						if(name.length() == 0 || clazz.length() == 0){
							throw new JposException(JposConst.JPOS_E_FAILURE,
							"invalid input object string with empty name or type");
						}
						
						Object objVal = Class.forName(clazz).getConstructor(String.class).newInstance(stringVal);
						__m_JposEntry.addProperty(name, objVal);
						dioEvent = getDIOEvent(__m_DIOCommandData, 0, null);
					} else if (feature == 1) {
						// get jpos entry config value
						String value = __m_DIOObjectData.toString();
						s_Logger.debug("to get jpos configuration: " + value);
						
						
						if (__m_JposEntry.hasPropertyWithName(value)) {
							Object propval = __m_JposEntry.getPropertyValue(value);
							// The get reply mirrors the set format by removing the java.lang.
							// prefix. For example, Integer 5000 is returned as
							// "Timeout:Integer:5000".
							String clazz = propval.getClass()
									.getCanonicalName().replace("java.lang.", "");
							String result = value + ":" + clazz + ":"
									+ propval.toString();
							s_Logger.debug("jpos configuration value: " + result);
							dioEvent = getDIOEvent(__m_DIOCommandData, 0, result);
						} else {
							s_Logger.error("prop does not exist");
							throw new JposException(JposConst.JPOS_E_FAILURE,
									"prop "+ value + " does not exist");
						}
					} else {
						s_Logger.error("invalid input data");
						throw new JposException(JposConst.JPOS_E_FAILURE,
								"invalid input data type, only " +
								"supports to [re]config driver settings");
					}
				} catch (Exception e) {
					s_Logger.fatal(e.getMessage());
					dioEvent = getDIOEvent(__m_DIOCommandData,
							100000, e.getMessage());
					break;
				}
				
			break;
		// Command 13 polls the device. If there is no object, it sends the fixed 0x0D request.
		// Otherwise the object is encrypted and sent as the payload. Packets are read until the
		// reply ends.
		case 13: {
			try {
				// build the message data bytes
				byte[] data = null;
				while (true) {
					if (__m_DIOObjectData == null) {
						// no data: send the default 0x0D request
						response = __m_MessageHandler.sendMyMsg(IngenicoConst.ING_CMD_X0D, IngenicoConst.ING_CMD_X0D.length);
					} else {
						if (__m_DIOObjectData instanceof byte[]) {
							data = (byte[]) __m_DIOObjectData;
						} else {
							// if ascii string, turn to byte array first
							data = (byte[]) __m_DIOObjectData.toString().getBytes();
						}

						data = KeyExchangeManager.encrypt(
								__m_JposEntry, this, __m_MessageHandler, data);
						response = __m_MessageHandler.sendRcvMsg(
								(byte) __m_DIOCommandData, data, data.length);
					}
					
					if (s_Logger.isDebugEnabled())
						s_Logger.debug(response == null ? "x0D Null byte rec'd" : "x0D Bytes rec'd: " + response.length);
					
					// validate message length of data packet
					IngenicoUtility.validateLength(response, response.length,
							JposConst.JPOS_E_FAILURE, null, s_Logger);
					// fetch output message
					UIAMessageMapper output = UIAMessageMapper
							.parseUIAPacket(response);
					
					getDIOPollDataVector().add(output);
					
					output.validateLRC(JposConst.JPOS_E_FAILURE, s_Logger);

					// append data for output object
					dioObject = IngenicoUtility.append(dioObject,
							output.getData());
					// Response code 0x80 means more data follows, so the same request is sent
					// again, and each packet's data is appended to dioObject. Codes 0xF0 and 0 end
					// the loop. Any other code fails.
					if (output.getResponseCode() == (byte) 0x80) {
						continue;
					} else if (output.getResponseCode() == (byte) 0xF0) {
						pollState = 1;
						break;
					} else if(output.getResponseCode() != 0){ // throw exception
						s_Logger.fatal(String.format("Error status from device 0x%02X", output.getResponseCode()));
						throw new JposException(JposConst.JPOS_E_FAILURE, String.format("Error status from device 0x%02X", output.getResponseCode()));
					}else {
						pollState = 1;
						break;
					}
				}

				// do the decryption for the polled data
				dioObject = KeyExchangeManager.decrypt(__m_JposEntry,
						this, __m_MessageHandler, dioObject);

				if (pollState == 1) {
					// The driver version is appended only for the default request with no object,
					// and only after decryption, so it goes out as plain text.
					if (__m_DIOObjectData == null) {
						byte[] jposver = ("JPOS_VER=" + Version
								.getImplVersionNumberString()).getBytes();
						dioObject = IngenicoUtility.append(dioObject, jposver);
					}
				}
				// create directio event
				dioEvent = getDIOEvent(__m_DIOCommandData, 0,
						dioObject);
			} catch (JposException e) {
				getLastError();
				s_Logger.fatal(e.getMessage());
				dioEvent = getDIOEvent(__m_DIOCommandData,
						100000, e.getMessage());
				break;
			} catch (Exception e) {
				// exception thrown!
				getLastError();
				s_Logger.fatal(e.getMessage());
				dioEvent = getDIOEvent(__m_DIOCommandData,
						100000, e.getMessage());
				break;
			}
			break;
		}
		case 18:
		// Commands 18 and 19 send fixed requests, control box data and survey data respectively.
		// The reply data is decrypted in place before it is validated.
		case 19: {
			try {
				byte[] scdcmd = (__m_DIOCommandData == 18) ? IngenicoConst.ING_SO_TR_CTRL_BOX_DATA
						: IngenicoConst.ING_SO_TR_SURVEY_DATA;

				// pass through the message to device
				response = __m_MessageHandler.sendMyMsg(scdcmd, scdcmd.length);
				if (s_Logger.isDebugEnabled())
					s_Logger
							.debug(response == null ? String.format(
									"%d Null byte rec'd", __m_DIOCommandData)
									: String.format("%d Bytes rec'd: ",
											__m_DIOCommandData) + response.length);
				// validate message length of data packet
				IngenicoUtility.validateLength(response, response.length,
						JposConst.JPOS_E_FAILURE, null, s_Logger);
				// fetch output message
				UIAMessageMapper output = UIAMessageMapper
						.parseUIAPacket(response);
				
				// decrypt the output data
				response = KeyExchangeManager.decrypt(__m_JposEntry, this,
						__m_MessageHandler, output.getData());
				output.setData(response);
				
				getDIOPollDataVector().add(output);
				// create directio event service
				if (validateDirectIOMessage(output,
						100000, __m_DIOCommandData,
						__m_DIOCommandData)) {
						dioEvent = getDIOEvent(__m_DIOCommandData,
							0, output.getData());

						// restore the poll state
						setSOPollState(soPollState);
				}
			} catch (JposException e) {
				getLastError();
				s_Logger.fatal(e.getMessage());
				dioEvent = getDIOEvent(__m_DIOCommandData,
						100000, e.getMessage());
				break;
			} catch (Exception e) {
				getLastError();
				s_Logger.fatal(e.getMessage());
				dioEvent = getDIOEvent(__m_DIOCommandData,
						100000, e.getMessage());
				break;
			}
			break;
		}
		// Command 48 sends only the low byte of data[0]. The cursor is reset to 0,0 in finally,
		// even when the command fails.
		case 48: {
			try {
				validateNumericData(__m_DIOCommandData, __m_DIONumericData);
				byte[] data = { (byte) __m_DIONumericData[0] };
				response = __m_MessageHandler.sendRcvMsg((byte) __m_DIOCommandData,
						data, 1);
				IngenicoUtility.validateLength(response, response.length,
						JposConst.JPOS_E_FAILURE, null, s_Logger);
				UIAMessageMapper output = UIAMessageMapper
						.parseUIAPacket(response);
				getDIOPollDataVector().add(output);
				if (validateDirectIOMessage(output,
						100000, __m_DIOCommandData,
						__m_DIOCommandData)) {
					dioEvent = getDIOEvent(__m_DIOCommandData,
							0, output.getData());
				}
			} catch (JposException e) {
				s_Logger.fatal(e.getMessage());
				dioEvent = getDIOEvent(__m_DIOCommandData,
						100000, e.getMessage());
			} catch (Exception e) {
				s_Logger.fatal(e.getMessage());
				dioEvent = getDIOEvent(__m_DIOCommandData,
						100000, e.getMessage());
			} finally {
				s_Logger.debug("reset current cursor position");
				__m_nCursorColumns = 0;
				__m_nCursorRow = 0;
			}
			break;
		}
		// Command 49 also resets the stored cursor position, whatever the outcome.
		case 49: {
			try {
				response = __m_MessageHandler.sendMyMsg(
						IngenicoConst.ING_CMD_X31, IngenicoConst.ING_CMD_X31.length);
				IngenicoUtility.validateLength(response, response.length,
						JposConst.JPOS_E_FAILURE, null, s_Logger);
				UIAMessageMapper output = UIAMessageMapper
						.parseUIAPacket(response);
				getDIOPollDataVector().add(output);
				if (validateDirectIOMessage(output,
						100000, __m_DIOCommandData,
						__m_DIOCommandData)) {
					dioEvent = getDIOEvent(__m_DIOCommandData,
							0, output.getData());
				}
			} catch (JposException e) {
				getLastError();
				s_Logger.fatal(e.getMessage());
				dioEvent = getDIOEvent(__m_DIOCommandData,
						100000, e.getMessage());
			} catch (Exception e) {
				getLastError();
				s_Logger.fatal(e.getMessage());
				dioEvent = getDIOEvent(__m_DIOCommandData,
						100000, e.getMessage());
			} finally {
				s_Logger.debug("reset current cursor position");
				__m_nCursorColumns = 0;
				__m_nCursorRow = 0;
			}
			break;
		}
		case 50: {
			try {
				validateObjectData(__m_DIOCommandData, __m_DIOObjectData);
				String text;
				if (__m_DIOObjectData instanceof byte[]) {
					text = new String((byte[]) __m_DIOObjectData);
				} else {
					text = __m_DIOObjectData.toString();
				}
				// Command 50 converts the text with the Telium non-Unicode encoding before
				// encrypting it, so characters outside that set depend on how that helper maps
				// them.
				byte[] data = IngenicoUtility.getTeliumNonUnicodeBytes(text);
				data = KeyExchangeManager.encrypt(__m_JposEntry, this,
						__m_MessageHandler, data);
				response = __m_MessageHandler.sendRcvMsg((byte) __m_DIOCommandData,
						data, data.length);
				IngenicoUtility.validateLength(response, response.length,
						JposConst.JPOS_E_FAILURE, null, s_Logger);
				UIAMessageMapper output = UIAMessageMapper
						.parseUIAPacket(response);
				getDIOPollDataVector().add(output);
				if (validateDirectIOMessage(output,
						100000, __m_DIOCommandData,
						__m_DIOCommandData)) {
					dioEvent = getDIOEvent(__m_DIOCommandData,
							0, output.getData());
				}
			} catch (JposException e) {
				getLastError();
				s_Logger.fatal(e.getMessage());
				dioEvent = getDIOEvent(__m_DIOCommandData,
						100000, e.getMessage());
				break;
			} catch (Exception e) {
				getLastError();
				s_Logger.fatal(e.getMessage());
				dioEvent = getDIOEvent(__m_DIOCommandData,
						100000, e.getMessage());
				break;
			}
			break;
		}
		// Command 52 displays text. Data[0] is unpacked in one of two layouts, depending on
		// whether the JPOS entry property 5992_Compatible is "true".
		case 52: {
			// dioNumericData: a non-zero second byte clears the display, the low
			// byte selects the wrap and justification flags; in 5992 compatible
			// mode the top two bytes hold row and column and the low byte the attribute
			// dioObjectData: the text, optionally preceded by row, column and
			// attribute lines
			try {
				validateNumericData(__m_DIOCommandData, __m_DIONumericData);
				validateObjectData(__m_DIOCommandData, __m_DIOObjectData);
				Boolean jmethod = false;
				Boolean wordwrap = false;
				Boolean ct_window = true;
				Long rows = 0L;
				Long cols = 0L;
				Long tcol = 0L;
				Long attr = 0L;
				Integer data = __m_DIONumericData[0];
				String txtdata = null;
				// For example, a data value of 0x0103 gives 0x01 in bits 8-15, which clears the
				// display, and 3 in the low byte, which selects wrap plus justification.
				boolean clrdisp = ((data.intValue() >> 8) & 0x00ff) >= 1 ? true
						: false;

				byte[] tmp = null;
				if (__m_DIOObjectData instanceof byte[]) {
					tmp = (byte[]) __m_DIOObjectData;
				} else {
					tmp = (byte[]) __m_DIOObjectData.toString().getBytes();
				}
				String strdata = new String(tmp);
				
				String tc = null;
				if(__m_JposEntry.hasPropertyWithValue("5992_Compatible"))
					tc = (String) __m_JposEntry.getPropertyValue("5992_Compatible");
				else tc = "false";
				
				// The result of trim is discarded, so the comparison below uses the untrimmed
				// value.
				tc.trim();				
				if (tc.equalsIgnoreCase("true")){
					// In compatible mode, for example, 0x05100001 gives row 5, column 16 and
					// attribute 1. A nonzero attribute also makes the later call swap rows and
					// columns.
					rows = (long) ((data & 0xff000000) >> 24);					
					cols = (long) ((data & 0x00ff0000) >> 16);
					wordwrap = false;
					jmethod = true;
					attr = (long) (data & 0x000000ff);		
					tcol = attr;
					txtdata = strdata;
					
					// The listed terminal models use the Telium adjustment. All others use the
					// 5992 adjustment.
					switch (__m_MessageHandler.getTerminalModel()){
					case 220:
					case 250:
					case 350:
					case 1320:
					case 1350:
					case 2250:
						AdjustTeliumDisplayTextAt(rows, cols, attr, txtdata, wordwrap, ct_window);
						break;
					default:
						Adjust5992DisplayTextAt(rows, cols, attr, txtdata, wordwrap, ct_window);
				}
					
				} else {
								
				if (strdata.length() > 0) {
					// The object may carry 4 lines (row, column, hex attribute, text) or 3 lines
					// (row, column, text). Any other count treats the whole string as text.
					// Non-numeric row or column lines fail through Long.valueOf.
					String[] parts = strdata.split(new String(new byte[] { 0x0a }));
					if (parts.length == 4) {
						
						rows = Long.valueOf(parts[0]);
						cols = Long.valueOf(parts[1]);
						attr = (long) IngenicoUtility
								.hexStringToInteger(parts[2]);
						txtdata = parts[parts.length - 1];
					} else if (parts.length == 3) {
						rows = Long.valueOf(parts[0]);
						cols = Long.valueOf(parts[1]);
						txtdata = parts[parts.length - 1];
					}else{
						txtdata = strdata;
					}

					// translate the method value into function local variables
					switch (data.intValue() & 0xff) {
					case 1:
						wordwrap = true;
						jmethod = false;
						break;
					case 2:
						wordwrap = false;
						jmethod = true;
						break;
					case 3:
						wordwrap = true;
						jmethod = true;
						break;
					default:
						wordwrap = false;
						jmethod = false;
						break;
					
					}
				}
			}	
				// The swap happens only when the attribute is nonzero. In compatible mode with
				// attribute 0, rows and columns are passed in their original order.
				if (tc.equalsIgnoreCase("true") && (tcol != 0)) {
					response = DisplayTextAt(cols, // Telium cols become standard rows
											 rows, // Telium rows become standard cols
											 txtdata, attr, clrdisp, jmethod, wordwrap, ct_window);
				} else {
					response = DisplayTextAt(rows, cols, txtdata, attr, clrdisp, jmethod, wordwrap, ct_window);
				}
				
				IngenicoUtility.validateLength(response, response.length,
						JposConst.JPOS_E_FAILURE, null, s_Logger);
				UIAMessageMapper output = UIAMessageMapper
						.parseUIAPacket(response);
				getDIOPollDataVector().add(output);
				if (validateDirectIOMessage(output,
						100000, __m_DIOCommandData,
						__m_DIOCommandData)) {
					dioEvent = getDIOEvent(__m_DIOCommandData,
							0, output.getData());
				}

			} catch (JposException e) {
				getLastError();
				s_Logger.fatal(e.getMessage());
				dioEvent = getDIOEvent(__m_DIOCommandData,
						100000, e.getMessage());
				break;
			} catch (Exception e) {
				// exception thrown!
				getLastError();
				s_Logger.fatal(e.getMessage());
				dioEvent = getDIOEvent(__m_DIOCommandData,
						100000, e.getMessage());
				break;
			}
			break;
		}

		// In command 53, for example, the string "84934656" (0x05100000) gives row 5 and column
		// 16. If the object is not a String, the cursor goes to 0,0.
		case 53: {
			// dioObjectData: decimal string with the row in bits 24-31 and the
			// column in bits 16-23
			// the low byte of dioNumericData is sent as the third byte

			try {
				validateNumericData(__m_DIOCommandData, __m_DIONumericData);

				byte row = 0;
				byte col = 0;

				byte[] data = new byte[3];
				if (__m_DIOObjectData instanceof String) {
					Long tmpRowCol = Long.valueOf((String) __m_DIOObjectData);

					// The casts to byte wrap values above 127 to negative numbers, and those
					// negatives are stored as the cursor position.
					row = (byte) ((tmpRowCol & 0xFF000000) >> 24);
					col = (byte) ((tmpRowCol & 0x00FF0000) >> 16);
				}

				data[0] = row;
				data[1] = col;
				data[2] = (byte) (__m_DIONumericData[0] & 0xff);

				response = __m_MessageHandler.sendRcvMsg((byte) 53,
						data, data.length);
				IngenicoUtility.validateLength(response, response.length,
						JposConst.JPOS_E_FAILURE, null, s_Logger);
				UIAMessageMapper output = UIAMessageMapper
						.parseUIAPacket(response);
				getDIOPollDataVector().add(output);
				if (validateDirectIOMessage(output,
						100000, __m_DIOCommandData,
						__m_DIOCommandData)) {
					dioEvent = getDIOEvent(__m_DIOCommandData,
							0, output.getData());
				}

				// keep the current cursor position
				__m_nCursorColumns = col;
				__m_nCursorRow = row;

			} catch (JposException e) {
				getLastError();
				s_Logger.fatal(e.getMessage());
				dioEvent = getDIOEvent(__m_DIOCommandData,
						100000, e.getMessage());
				break;
			} catch (Exception e) {
				// exception thrown!
				getLastError();
				s_Logger.fatal(e.getMessage());
				dioEvent = getDIOEvent(__m_DIOCommandData,
						100000, e.getMessage());
				break;
			}
			break;
		}

		// Command 54 takes the row from bits 8-15 of data[0] and the column from the low byte. For
		// example, 0x0510 gives row 5, column 16.
		case 54: {
			try {
				validateNumericData(__m_DIOCommandData, __m_DIONumericData);
				Object obj = null;

				// This is the shared constant array, not a copy. Writing the row, column and LRC
				// into it changes the template used by every later call.
				byte[] data = IngenicoConst.ING_CMD_X36;

				// set rows and cols
				int pos = __m_DIONumericData[0];
				byte rows = (byte) ((pos & 0x0000ff00) >> 8);
				byte cols = (byte) (pos & 0x000000ff);
				data[3] = rows;
				data[4] = cols;

				// recalculate the LRC
				data[5] = 0;
				data[5] = IngenicoUtility.calcLRC(data, data.length);

				// send cursor position to device
				response = __m_MessageHandler.sendMyMsg(data, data.length);
				IngenicoUtility.validateLength(response, response.length,
						JposConst.JPOS_E_FAILURE, obj, s_Logger);
				UIAMessageMapper output = UIAMessageMapper
						.parseUIAPacket(response);
				getDIOPollDataVector().add(output);
				if (validateDirectIOMessage(output,
						100000, __m_DIOCommandData,
						__m_DIOCommandData)) {
					dioEvent = getDIOEvent(__m_DIOCommandData,
							0, output.getData());
				}

				// setup current cursor position
				__m_nCursorColumns = cols;
				__m_nCursorRow = rows;

			} catch (JposException e) {
				getLastError();
				s_Logger.fatal(e.getMessage());
				dioEvent = getDIOEvent(__m_DIOCommandData,
						100000, e.getMessage());
				break;
			} catch (Exception e) {
				// exception thrown!
				getLastError();
				s_Logger.fatal(e.getMessage());
				dioEvent = getDIOEvent(__m_DIOCommandData,
						100000, e.getMessage());
				break;
			}
			break;
		}

		case 103: {
			// This validation runs outside the try block, so invalid numeric data is thrown to the
			// caller instead of being reported in an event.
			validateNumericData(__m_DIOCommandData, __m_DIONumericData);
			try {
				// send emvtrx command
				byte[] data;
				if (__m_DIOObjectData instanceof byte[]) {
					data = (byte[]) __m_DIOObjectData;
				} else {
					data = __m_DIOObjectData.toString().getBytes();
				}
				// The EMV message is built from data[0] and the object text. Its string form, not
				// the raw object, is what gets encrypted and sent.
				EMVMessage emsg = new EMVMessage(__m_DIONumericData[0],
						new String(data));

				s_Logger.debug("emv send: " + emsg.toString());
				data = emsg.toString().getBytes();

				data = KeyExchangeManager.encrypt(__m_JposEntry,
						this, __m_MessageHandler, data);
				response = __m_MessageHandler.sendRcvMsg((byte) __m_DIOCommandData,
						data, data.length);

				UIAMessageMapper output = UIAMessageMapper
						.parseUIAPacket(response);
				if (validateDirectIOMessage(output,
						100000, __m_DIOCommandData,
						__m_DIOCommandData)) {
					response = KeyExchangeManager.decrypt(
							__m_JposEntry, this, __m_MessageHandler, output.getData());
					String temp = new String(response);
					
					emsg = new EMVMessage(temp);
					s_Logger.debug("emv resp: " + emsg.toString());
					
					dioEvent = getDIOEvent(__m_DIOCommandData,
							0, emsg.getEMVMsg().getBytes());
				}

			} catch (JposException e) {
				s_Logger.error("smart card direct io command error\n", e);
				getLastError();
				dioEvent = getDIOEvent(__m_DIOCommandData,
						100000, e.getMessage());
				break;
			}

			catch (Exception e) {
				// exception thrown!
				s_Logger.fatal(e.getMessage());
				dioEvent = getDIOEvent(__m_DIOCommandData,
						100000, e.getMessage());
				break;
			}
			break;
		}

		// Command 106 activates installed software. It stops polling and the daemons, and raises
		// the timeout to 300000 ms, because activation can take minutes.
		case 106: {
			try {
				StringBuffer sbuf = new StringBuffer();
				setSOPollState(0);
				IngDeviceManager.getInstance().DeviceStopCommDaemon();
				IngDeviceManager.getInstance().DeviceStopPowerReporting();
				Sleep(750, s_Logger);

				s_Logger.debug(String.format("Setting timeout to %d for install firmware", 300000));
				__m_MessageHandler.setTimeOut(300000);

				response = __m_MessageHandler.sendMyMsg(
						IngenicoConst.ING_CMD_X6A, IngenicoConst.ING_CMD_X6A.length);
				IngenicoUtility.validateLength(response,
						response.length, JposConst.JPOS_E_FAILURE, null, s_Logger);
				UIAMessageMapper output = UIAMessageMapper
						.parseUIAPacket(response);
				getDIOPollDataVector().add(output);
				
				s_Logger.debug(String.format("Setting timeout to %d",
						__m_MessageHandler.getSaveTimeOut()));

				// reset timeout to original
				__m_MessageHandler.setTimeOut(__m_MessageHandler.getSaveTimeOut());
				
				try {
						// The handler is closed whether or not validation passes, because the
						// terminal restarts during activation.
						setTerminalActivated(true);
						s_Logger.debug("close message handler");
						if (__m_MessageHandler != null) {
							__m_MessageHandler.close();
						}
					
				} catch (Exception ex) {
					
					s_Logger.debug("control has been closed");
					s_Logger.debug(ex.getMessage());
				}

				if (validateDirectIOMessage(output,
						100000,
						__m_DIOCommandData, __m_DIOCommandData)) {
						
					sbuf.append("Software successfully activated!"); 
					
					// During a firmware update the result is given as an update complete status
					// instead of a direct IO event, so dioEvent stays null.
					if (__m_bUpdateFirmwareFlag) {
						// fire update status event
						fireStatusUpdateEvent(__m_EventCallbacks.getEventSource(), JposConst.JPOS_SUE_UF_COMPLETE);
					} else {
						// fire direct I/O event
						dioEvent = getDIOEvent(__m_DIOCommandData,
								100004,
								sbuf.toString());
					}

					// reset the poll status
					setSOPollState(soPollState);
					__m_bUpdateFirmwareFlag = false;
					
					s_Logger.info(sbuf.toString());
					
				}								
			} catch (JposException e) {
				getLastError();
				s_Logger.fatal(e.getMessage());
				dioEvent = getDIOEvent(__m_DIOCommandData,
						100000, e.getMessage());
				break;
			}
			break;
		}

		// Command 133 sends beep parameters. A null object is treated as an empty parameter
		// string, whose meaning is left to parseBeepParameters.
		case 133: {
			String beepParams;
			if (__m_DIOObjectData == null) {
				beepParams = "";
			} else {
				if (__m_DIOObjectData instanceof byte[]) {
					beepParams = new String((byte[]) __m_DIOObjectData);
				} else {
					beepParams = __m_DIOObjectData.toString();
				}
			}

			try {
				byte[] beepData = parseBeepParameters(beepParams);
				response = __m_MessageHandler.sendRcvMsg((byte) __m_DIOCommandData,
						beepData, beepData.length);

				IngenicoUtility.validateLength(response, response.length,
						JposConst.JPOS_E_FAILURE, null, s_Logger);
				UIAMessageMapper output = UIAMessageMapper
						.parseUIAPacket(response);
				// create directio event
				if (validateDirectIOMessage(output,
						100000, __m_DIOCommandData,
						__m_DIOCommandData)) {
					dioEvent = getDIOEvent(__m_DIOCommandData,
							0, output.getData());
				}

			} catch (JposException e) {
				getLastError();
				s_Logger.fatal(e.getMessage());
				dioEvent = getDIOEvent(__m_DIOCommandData,
						100000, e.getMessage());
				break;
			} catch (Exception e) {
				getLastError();
				s_Logger.fatal(e.getMessage());
				dioEvent = getDIOEvent(__m_DIOCommandData,
						100000, e.getMessage());
				break;
			}
		}
			break;

		// Command 145 saves a file, or every entry of a directory, to the terminal on a one-thread
		// executor. Unless synchronized mode is set, it returns null at once and reports the
		// result through events.
		case 145: {
			try {
				validateObjectData(__m_DIOCommandData, __m_DIOObjectData);

				setSOPollState(1);
				// The stop flag is reset for each save. A stop request therefore only affects a
				// save that is still running.
				bstopSaveFile = false;

				// create the executor service
				s_Logger.debug("create executor service");
				executor = Executors.newFixedThreadPool(1);

				// saves the given file or directory content on a worker thread
				class MyDioSaveFile implements Callable<DirectIOEvent> {
					/**
					 * The default result is a failure event. It is returned if none of the
					 * branches below replaces it.
					 */
					private DirectIOEvent DioResult = getDIOEvent(__m_DIOCommandData,
							100000, null);

					public DirectIOEvent call() throws Exception {
						Thread.currentThread().setName(
								"TAG_INGENICO_DIO_Download");
						boolean flag = true;
						byte type = 0;

						// pause polling for it is blocking and writing files here
						__m_MessageHandler.pausePing();						

						// fetch install mode
						if (__m_DIONumericData != null && __m_DIONumericData.length > 0) {
							type = (byte) __m_DIONumericData[0];
						}

						// Fetch File array/directory path param
						byte[] fullpath;
						if (__m_DIOObjectData instanceof byte[]) {
							fullpath = (byte[]) __m_DIOObjectData;
						} else {
							fullpath = (byte[]) __m_DIOObjectData.toString()
									.getBytes();
						}

						String vpath = new String(fullpath);
						File fp = new File(vpath);
						
						StringBuffer sb = new StringBuffer();
						
						File[] childs = null;
						if (fp.isDirectory()) {
							// listFiles returns entries in an order that depends on the file
							// system. It returns null for an unreadable directory, which makes the
							// length read below throw.
							childs = fp.listFiles();
						} else {
							// it is a single file
							childs = new File[] { new File(vpath) };

						}						
						int changedTo = 0;
						
						int total = childs.length; // total file count
						int amount = 0;
						
						// The total size starts at 0. directIOSaveFile is expected to add each
						// file's size, and the commit timeout further down is based on this total.
						__m_nTotalFileSize = 0;
						
						String message = "";

						boolean sendPercent = false;
						if (__m_JposEntry.hasPropertyWithName("FireProgressEvent")) {
							if (((String) __m_JposEntry
									.getPropertyValue("FireProgressEvent"))
									.trim().equalsIgnoreCase("true")) {
								sendPercent = true;
							}
						}

						for (File file : childs) {
							try {
								directIOSaveFile(file);
								amount++;

								if(sb.length()>0)
									sb.append("\n");
								sb.append(String.format("Successfully saved file %s", file.getAbsolutePath()));

								// report the progress for all but the last file
								if (amount < total) {
									String info = String.format("%d\n%d\n%s",
											total, amount, file.getAbsolutePath());
									// report progress percentage through SUE or DIO
									if(__m_bUpdateFirmwareFlag){
										changedTo = JposConst.JPOS_SUE_UF_PROGRESS + amount*100/total;
										fireStatusUpdateEvent(__m_EventCallbacks.getEventSource(), changedTo);
									}
									else if (sendPercent) {
										fireDIOEvent(__m_DIOCommandData,
												100001,
												info);
									} 
								}
									
							} catch (JposException e) {
								// A condition of the form x != A || x != B is always true, so
								// getLastError runs for every error code.
								if (e.getErrorCode() != JposConst.JPOS_E_TIMEOUT
										|| e.getErrorCode() != JposConst.JPOS_E_OFFLINE)
									getLastError();

								// java exception thrown!
								s_Logger.fatal(e.getMessage());
								flag = false;
								if (__m_bUpdateFirmwareFlag) {
									fireStatusUpdateEvent(
											__m_EventCallbacks.getEventSource(),
											JposConst.JPOS_SUE_UF_FAILED_DEV_OK);
								} else {
									message = e.getMessage();
								}
								// The first failure stops the loop, so the remaining files are not
								// sent.
								break;
							} catch (InterruptedException ex) {
								// java exception thrown!
								s_Logger.fatal(ex.getMessage());
								flag = false;
								message = "Download failed because thread has been interrupted";
								break;
							} catch (Exception e) {
								// java exception thrown!
								s_Logger.fatal(e.getMessage());
								flag = false;
								if (__m_bUpdateFirmwareFlag) {
									fireStatusUpdateEvent(
											__m_EventCallbacks.getEventSource(),
											JposConst.JPOS_SUE_UF_FAILED_DEV_UNKNOWN);
								} else {
									message = e.getMessage();
								}
								break;
							} finally {
								// reset the message handler
								__m_MessageHandler.resetTimeOut();
								
							}
						}

						if (flag) {
							// Install mode 1 commits the downloaded files. A platform 1 terminal
							// with download status support keeps the normal timeout. Other
							// terminals get a longer timeout based on the total size.
							if (type == 1) {
								if (__m_nPlatform == 1 &&
										HasDownloadStatusSupport()) {
									s_Logger.debug("download status support, do not need to reset big timeout");
								} else {
									// reset to a big timeout for commit process that
									// can take a while
									__m_MessageHandler.setSaveTimeOut(__m_MessageHandler.getTimeOut());
									double sSpeed = 3000.0;
									// This is 3000 times the size in units of 7 MiB, truncated to
									// an int, in seconds, with a floor of 30000 ms. For example,
									// 14680064 bytes gives 6000 s, or 6000000 ms. Anything under 2
									// bytes yields only the 30000 floor.
									int sTimeout = Math.max(
											Double.valueOf(__m_nTotalFileSize * sSpeed	/ 7340032.0).intValue()	* 1000,
											(int) Math.max(sSpeed * 10,	3000.0));
									s_Logger.debug(String.format("Setting timeout to %d", sTimeout));
									__m_MessageHandler.setTimeOut(sTimeout);
								}
								
								// send direct I/O message
								if(__m_bSynchronizedDIO){
									DioResult = getDIOEvent(__m_DIOCommandData, 100003, sb.toString());
								} else fireDIOEvent(__m_DIOCommandData, 100003, sb.toString());
							} else {
								if (__m_bUpdateFirmwareFlag) { // result of update firmware
									// download success!
									fireStatusUpdateEvent(__m_EventCallbacks.getEventSource(), JposConst.JPOS_SUE_UF_COMPLETE);
								} else {
									//fire direct I/O event
									if(__m_bSynchronizedDIO){
										DioResult = getDIOEvent(__m_DIOCommandData, 0, sb.toString());
									} else fireDIOEvent(__m_DIOCommandData, 0, sb.toString());									
								}
								// In mode 1 the poll state and the update flag are left as they
								// are, presumably to be restored later by the activation step of
								// command 106.
								setSOPollState(soPollState);
								__m_bUpdateFirmwareFlag = false;
							}
							
							s_Logger.info(sb.toString());
						} else {							
							if(__m_bSynchronizedDIO){
								DioResult = getDIOEvent(__m_DIOCommandData, 100000, message);
							} else fireDIOEvent(__m_DIOCommandData, 100000, message);
						}

						try {
							// resume polling
							if (__m_MessageHandler != null) {
								__m_MessageHandler.resumePing();
							}

						} catch (Exception ee) {
							s_Logger.warn(ee.getMessage(), ee);
						} catch (Throwable te) {
							s_Logger.warn(te.getMessage(), te);
						}

						return DioResult;
					}

				}

				MyDioSaveFile mysave = new MyDioSaveFile();

				// submit callable object to the executor service
				s_Logger.debug("submit callable to do save file");
				Future<DirectIOEvent> result = executor.submit(mysave);
				s_Logger.info("Save file thread starts");
				// shutdown only stops new tasks from being accepted. The submitted save keeps
				// running to the end.
				executor.shutdown();
				if(__m_bSynchronizedDIO) {
					// The call blocks until the worker finishes. An exception thrown inside call
					// arrives here wrapped in an ExecutionException.
					dioEvent = result.get(); // wait for the save file result
					
					s_Logger.info("Save file thread complete!"); 
				}
				else dioEvent = null; 	
				
			} catch (JposException e) {				
				s_Logger.fatal(e.getMessage());
				if (__m_bUpdateFirmwareFlag) {
					// During a firmware update, a JPOS_E_FAILURE is thrown to the caller. Other
					// codes are reported as a failed-update status instead.
					if(e.getErrorCode() == JposConst.JPOS_E_FAILURE) throw e; // an exception to be thrown for jpos caller
					else
						fireStatusUpdateEvent(__m_EventCallbacks.getEventSource(), JposConst.JPOS_SUE_UF_FAILED_DEV_OK);
				} else {
					dioEvent = getDIOEvent(__m_DIOCommandData,
							100000, e.getMessage());
				}
			} catch (Exception e) {
				s_Logger.fatal(e.getMessage());
				if (__m_bUpdateFirmwareFlag) {
					fireStatusUpdateEvent(__m_EventCallbacks.getEventSource(),
							JposConst.JPOS_SUE_UF_FAILED_DEV_UNKNOWN);
				} else {
					dioEvent = getDIOEvent(__m_DIOCommandData,
							100000, e.getMessage());
				}
			}
			break;
		}

		// Command 146 shows a form file from a local path. Control values 1 and 2 request
		// repainting, which turns poll state 4 back on after the form is displayed.
		case 146: {
			try {
				validateNumericData(__m_DIOCommandData, __m_DIONumericData);
				validateObjectData(__m_DIOCommandData, __m_DIOObjectData);
				byte[] fullpath;
				if (__m_DIOObjectData instanceof byte[]) {
					fullpath = (byte[]) __m_DIOObjectData;
				} else {
					fullpath = (byte[]) __m_DIOObjectData.toString().getBytes();
				}

				String vpath = new String(fullpath);
				File fp = new File(vpath);
				s_Logger.info("Display Form: "+ vpath);
				
				int control  = __m_DIONumericData[0];
				boolean repainting = false;
				if (control == 1 || control == 2){
					repainting = true;
				}
				
				// Poll state 4 is cleared before the display, so button polling does not run while
				// the form is drawn.
				removeSOPollState(4);
				
				displayFileTelium(fp);
				
				if(repainting){
					// The semaphore is held only while poll state 4 is added back. The removal
					// above is not guarded by it.
					m_btn_poll.acquireUninterruptibly();
					addSOPollState(4);
					m_btn_poll.release();
				}
				
				s_Logger.debug(String.format("SO STATE DIO 0x%02X : ", __m_DIOCommandData) + getSOPollState());

			} catch (JposException e) {
				s_Logger.fatal(getLastError(), e);
				dioEvent = getDIOEvent(__m_DIOCommandData,
						100000, e.getMessage());
				break;
			} catch (Exception e) {
				s_Logger.fatal(getLastError(), e);
				dioEvent = getDIOEvent(__m_DIOCommandData, 100000, e.getMessage());		
				break;
			}
			// This success event is reached only when no exception occurred, because both catch
			// blocks break out first.
			dioEvent = getDIOEvent(__m_DIOCommandData, 0, null);			
			break;
		}

		case 147: {
			try {
				validateObjectData(__m_DIOCommandData, __m_DIOObjectData);

				byte[] tmp;
				if (__m_DIOObjectData instanceof byte[]) {
					tmp = (byte[]) __m_DIOObjectData;
				} else {
					tmp = (byte[]) __m_DIOObjectData.toString().getBytes();
				}
				tmp = KeyExchangeManager.encrypt(__m_JposEntry, this,
						__m_MessageHandler, tmp);
				response = __m_MessageHandler.sendRcvMsg((byte) __m_DIOCommandData,
						tmp, tmp.length);
				IngenicoUtility.validateLength(response, response.length,
						JposConst.JPOS_E_FAILURE, null, s_Logger);
				UIAMessageMapper output = UIAMessageMapper
						.parseUIAPacket(response);
				getDIOPollDataVector().add(output);
				// Response code 0xF6 means the file or directory was not found. It is checked
				// before generic validation so the error can name the missing path.
				if (output.getResponseCode() == (byte) 0xF6) {
					s_Logger.fatal("File/Directory does not exist.");
					throw new JposException(JposConst.JPOS_E_FAILURE,
							String.format("Error status from device: 0x%02X File/Directory [%s] Not Found.",
									(byte) 0xF6, new String(tmp)));
				}
				if (validateDirectIOMessage(output,
						100000, __m_DIOCommandData,
						__m_DIOCommandData)) {
					dioEvent = getDIOEvent(__m_DIOCommandData,
							0, output.getData());
				}
			} catch (JposException e) {
				getLastError();
				s_Logger.fatal(e.getMessage());
				dioEvent = getDIOEvent(__m_DIOCommandData,
						100000, e.getMessage());
				break;
			} catch (Exception e) {
				// exception thrown!
				getLastError();
				s_Logger.fatal(e.getMessage());
				dioEvent = getDIOEvent(__m_DIOCommandData,
						100000, e.getMessage());
				break;
			}
			break;
		}

		// Command 148 retrieves a file from the terminal into retrieveFileDirectory. If that
		// property is missing, it uses the user home directory and saves that choice in the entry.
		case 148: {
			try {
				validateObjectData(__m_DIOCommandData, __m_DIOObjectData);

				String folderPath = null;
				if (__m_JposEntry.hasPropertyWithName("retrieveFileDirectory")) {
					folderPath = (String) __m_JposEntry
							.getPropertyValue("retrieveFileDirectory");
				} else {
					folderPath = System.getProperty("user.home");
					__m_JposEntry.addProperty("retrieveFileDirectory", folderPath);
				}
				folderPath = folderPath.trim();
				// check whether given directory has been overwrite
				File fp = new File(folderPath);
				if (!fp.isDirectory()) {
					s_Logger.fatal(String.format("Invalid Retrieve File Path [%s] in 0x%02X", folderPath, __m_DIOCommandData));
					throw new JposException(JposConst.JPOS_E_FAILURE, String.format("Invalid Retrieve File Path [%s] in 0x%02X", folderPath, __m_DIOCommandData));
				}

				// Fetch file path param
				byte[] path;
				if (__m_DIOObjectData instanceof byte[]) {
					path = (byte[]) __m_DIOObjectData;
				} else {
					path = (byte[]) __m_DIOObjectData.toString().getBytes();
				}

				String vpath = new String(path);
				// Both kinds of slash are changed to the local separator so that a configured
				// Windows or Unix path works on either system.
				folderPath = folderPath
						.replace("\\", File.separator)
						.replace("/", File.separator);

				if (!folderPath.endsWith(File.separator)) {
					folderPath += File.separator;
				}

				String fileFullPath = folderPath + vpath;

				boolean manifestType = false;
				// The names manifest, manifestfrm and manifestcrc32 are matched without regard to
				// case. Their local files get ".txt" added and are written through the manifest
				// processors.
				if (vpath.toLowerCase().equalsIgnoreCase("manifest")
						|| vpath.toLowerCase().equalsIgnoreCase("manifestfrm")
						|| vpath.toLowerCase()
								.equalsIgnoreCase("manifestcrc32")) {
					manifestType = true;
					fileFullPath += ".txt";
				}

				// The canonical target must stay under the canonical base directory. This rejects
				// names such as "../x" that would write outside it.
				String baseCanonical = new File(folderPath).getCanonicalPath();
				if (!baseCanonical.endsWith(File.separator)) {
					baseCanonical += File.separator;
				}
				if (!new File(fileFullPath).getCanonicalPath().startsWith(baseCanonical)) {
					s_Logger.fatal(String.format("Invalid Retrieve File Name [%s] in 0x%02X", vpath, __m_DIOCommandData));
					throw new JposException(JposConst.JPOS_E_FAILURE, String.format("Invalid Retrieve File Name [%s] in 0x%02X", vpath, __m_DIOCommandData));
				}

				path = vpath.getBytes();
				boolean isDone = false;
				// do the encryption for the file path
				path = KeyExchangeManager.encrypt(__m_JposEntry, this,
						__m_MessageHandler, path);			
				
				// need long time out for receiving file
				__m_MessageHandler.setTimeOut(__m_MessageHandler.getTimeOut() > 5000
						? __m_MessageHandler.getTimeOut() : 5000);
				while (!isDone) {
					byte[] tmp = sendPackageTelium((byte) __m_DIOCommandData, path);
					IngenicoUtility.validateLength(tmp, tmp.length, JposConst.JPOS_E_FAILURE, null, s_Logger);

					// fetch data returned
					UIAMessageMapper output = UIAMessageMapper
							.parseUIAPacket(tmp);
					output.validateLRC(JposConst.JPOS_E_FAILURE, s_Logger);
					// do the decryption for the data
					output.setData(KeyExchangeManager.decrypt(__m_JposEntry, this, __m_MessageHandler, output.getData()));
					getDIOPollDataVector().add(output);

					dioObject = IngenicoUtility.append(dioObject,
							output.getData());

					// Code 0x80 asks for the next packet, code 0 ends the transfer, and any other
					// code fails. Code 0xF0 also leaves the loop, with isDone still false.
					if (output.getResponseCode() == (byte) 0x80) {
						continue;
					} else if (output.getResponseCode() == (byte) 0xF0) {
						break;
					} else if(output.getResponseCode() != 0){ // throw exception
						s_Logger.fatal(String.format("Error status from device: 0x%02X", output.getResponseCode()));
						throw new JposException(JposConst.JPOS_E_FAILURE, String.format("Error status from device: 0x%02X", output.getResponseCode()));
					}else {
						isDone = true;
					}
					
				}

				String fname = fileFullPath;
				FileOutputStream fileOutput = null;

				// The local file is created only after every packet has arrived, so a failed
				// transfer leaves no partial file. If a processor throws, the stream is not
				// closed.
				fileOutput = new FileOutputStream(fname);

				if (manifestType) {
					if (vpath.toLowerCase().equalsIgnoreCase("manifestcrc32")) {
						processManifestCRC32File(fileOutput,
								getDIOPollDataVector(), true);
					} else {
						processManifestFile(fileOutput,
								getDIOPollDataVector(), true);
					}
				} else {
					// arbitrary file received
					processOtherFile(fileOutput, getDIOPollDataVector());
				}

				fileOutput.close();
				dioEvent = getDIOEvent(__m_DIOCommandData, 0,
						dioObject);

			} catch (JposException e) {
				// java exception thrown!
				getLastError();
				s_Logger.fatal(e.getMessage());
				dioEvent = getDIOEvent(__m_DIOCommandData, 100000, e.getMessage());
			} catch (Exception e) {
				// java exception thrown!
				getLastError();
				s_Logger.fatal(e.getMessage());
				dioEvent = getDIOEvent(__m_DIOCommandData, 100000, e.getMessage());
			} finally{
				__m_MessageHandler.resetTimeOut();
			}
			break;
		}

		// Command 149 sends a mode byte of 1 followed by the name. A string name is upper-cased,
		// but a byte array is sent as given.
		case 149: {
			try {
				validateObjectData(__m_DIOCommandData, __m_DIOObjectData);
				byte[] name;
				if (__m_DIOObjectData instanceof byte[]) {
					name = (byte[]) __m_DIOObjectData;
				} else {
					// The name is upper-cased using the default locale and encoded with the
					// default charset.
					name = (byte[]) __m_DIOObjectData.toString().toUpperCase().getBytes();
				}
				// leading mode byte followed by the name
				byte[] data = new byte[1 + name.length];
				data[0] = (byte) 1;
				System.arraycopy(name, 0, data, 1, name.length);
				data = KeyExchangeManager.encrypt(__m_JposEntry, this,
						__m_MessageHandler, data);
				response = __m_MessageHandler.sendRcvMsg((byte) __m_DIOCommandData,
						data, data.length);
				IngenicoUtility.validateLength(response, response.length,
						JposConst.JPOS_E_FAILURE, null, s_Logger);
				UIAMessageMapper output = UIAMessageMapper
						.parseUIAPacket(response);
				response = KeyExchangeManager.decrypt(__m_JposEntry, this,
						__m_MessageHandler, output.getData());
				getDIOPollDataVector().add(output);
				if (validateDirectIOMessage(output,
						100000, __m_DIOCommandData,
						__m_DIOCommandData)) {
					dioEvent = getDIOEvent(__m_DIOCommandData,
							0, response);
				}
			} catch (JposException e) {
				s_Logger.fatal(e.getMessage());
				dioEvent = getDIOEvent(__m_DIOCommandData,
						100000, e.getMessage());
				break;
			} catch (Exception e) {
				s_Logger.fatal(e.getMessage());
				dioEvent = getDIOEvent(__m_DIOCommandData,
						100000, e.getMessage());
				break;
			}
			break;
		}

		case 161:
		case 166: {
			Object obj = null;
			// This validation runs outside the try block, so a null object is thrown to the
			// caller.
			validateObjectData(__m_DIOCommandData, __m_DIOObjectData);
			try {
				byte[] data;
				String strdata;

				if (__m_DIOObjectData instanceof byte[]) {
					strdata = new String((byte[]) __m_DIOObjectData);
				} else {
					strdata = String.valueOf(__m_DIOObjectData);
				}
				strdata = strdata.toUpperCase();
				// Only the MSR service may set MANUALENTRY. Other services reject any request
				// containing it, in any case, before anything is sent.
				if (this instanceof BaseMSRService) {
					; // not need to check
				} else {
					if (strdata.contains("MANUALENTRY")) // MSR needs to see manualentry string
						throw new JposException(JposConst.JPOS_E_ILLEGAL,
								"Does not allow to set the variable");
				}

				// The original bytes are sent. The upper-cased copy is used only for the checks.
				if (__m_DIOObjectData instanceof byte[]) {
					data = (byte[]) __m_DIOObjectData;
				} else {
					data = (byte[]) __m_DIOObjectData.toString().getBytes();
				}
				// do the encryption for the variable
				data = KeyExchangeManager.encrypt(__m_JposEntry, this,
						__m_MessageHandler, data);
				response = __m_MessageHandler.sendRcvMsg((byte) __m_DIOCommandData,
						data, data.length);
				IngenicoUtility.validateLength(response, response.length,
						JposConst.JPOS_E_FAILURE, obj, s_Logger);
				UIAMessageMapper output = UIAMessageMapper
						.parseUIAPacket(response);
				getDIOPollDataVector().add(output);
				if (validateDirectIOMessage(output,
						100000, __m_DIOCommandData,
						__m_DIOCommandData)) {
					dioEvent = getDIOEvent(__m_DIOCommandData,
							0, output.getData());

					// Turning manual entry off on the MSR disables the device. This happens after
					// the result event has been built.
					if ((this instanceof BaseMSRService) && strdata.contains("MANUALENTRY=OFF")) {
						s_Logger.info("disable device since Manualentry is off");
						setDeviceEnabled(false);
					}
				}

				// These variables are tracked locally after the send, even if validation failed.
				// Only one character of CURRENTWINDOW is read, so "CURRENTWINDOW=3" gives 3, and a
				// missing character throws.
				if (strdata.contains("CURRENTWINDOW=")) {
					int index = 0;

					index = strdata.indexOf("CURRENTWINDOW=");

					if (index >= 0) {
						int datalen = 1;
						String temp = strdata.substring(
								index + "CURRENTWINDOW=".length(), index
										+ "CURRENTWINDOW=".length() + datalen);
						StringBuffer cws = new StringBuffer(temp);
						__m_nCurrentWindow = new Integer(cws.toString());
						s_Logger.debug("set currentwindows to: " + __m_nCurrentWindow);
					}
				} else if (strdata.contains("CLESSMODE=")) {
					// CLESSMODE is stored only if the entry already has a ClessMode property.
					// Everything after the '=' must parse as an integer.
					if (__m_JposEntry.hasPropertyWithName("ClessMode")) {
						
						
						int index = 0;

						index = strdata.indexOf("CLESSMODE=");

						if (index >= 0) {
							String temp = strdata.substring(index
									+ "CLESSMODE=".length());
							Integer ct = new Integer(temp);
							__m_JposEntry.addProperty("ClessMode", ct);
							s_Logger.debug("set clessmode to: " + ct);
						}

					} else {
						s_Logger.debug("set clessmode variable: " + strdata);
					}
				}
			} catch (JposException e) {
				s_Logger.fatal(e.getMessage());				
				dioEvent = getDIOEvent(__m_DIOCommandData,
						100000, e.getMessage());
				
				break;
			} catch (Exception e) {
				s_Logger.fatal(e.getMessage());
				dioEvent = getDIOEvent(__m_DIOCommandData,
						100000, e.getMessage());
				break;
			}
			break;
		}

		// Command 162 reads a variable. While the reply code is 0x80, the same request is sent
		// again, and each packet is kept in the poll vector.
		case 162: {
			Object obj = null;			
			try {
				validateObjectData(__m_DIOCommandData, __m_DIOObjectData);
				byte[] data;
				if (__m_DIOObjectData instanceof byte[]) {
					data = (byte[]) __m_DIOObjectData;
				} else {
					data = (byte[]) __m_DIOObjectData.toString().getBytes();
				}
				s_Logger.info("Get variable: " + new String(data));
				data = KeyExchangeManager.encrypt(__m_JposEntry, this,
						__m_MessageHandler, data);
				response = __m_MessageHandler.sendRcvMsg((byte) __m_DIOCommandData,
						data, data.length);
				IngenicoUtility.validateLength(response, response.length,
						JposConst.JPOS_E_FAILURE, obj, s_Logger);
				UIAMessageMapper output = UIAMessageMapper
						.parseUIAPacket(response);

				// collect the continuation packets
				boolean isDone = false;
				int l = 0;
				while (!isDone) {
					getDIOPollDataVector().add(output);
					l += output.getDataLength();
					
					if (output.getResponseCode() == (byte) 0x80) {
						response = __m_MessageHandler.sendRcvMsg(
								(byte) __m_DIOCommandData, data, data.length);
						IngenicoUtility.validateLength(response,
								response.length, JposConst.JPOS_E_FAILURE,
								obj, s_Logger);
						output = UIAMessageMapper.parseUIAPacket(response);
					} else if(output.getResponseCode() != 0){ // throw exception
						s_Logger.error(String.format("get variable error: 0x%X", output.getResponseCode()));
						throw new JposException(JposConst.JPOS_E_FAILURE, String.format("get variable error: 0x%X", output.getResponseCode()));
					}else {
						isDone = true;
					}
					
				}

				if (validateDirectIOMessage(output,
						100000, __m_DIOCommandData,
						__m_DIOCommandData)) {
					byte []res = null;					
					// Each packet is decrypted on its own and the results are joined, unlike
					// command 13, which decrypts the joined data once.
					for(int i=0; i<getDIOPollDataVector().size(); i++){
						UIAMessageMapper temp = (UIAMessageMapper) getDIOPollDataVector().get(i);
						
						res = IngenicoUtility.append(res, 
								KeyExchangeManager.decrypt(__m_JposEntry, this, __m_MessageHandler, temp.getData())
								);
					}
					
					dioEvent = getDIOEvent(__m_DIOCommandData,
							0, res);

					s_Logger.info("Get variable: " + new String(res));
				}
			} catch (JposException e) {
				s_Logger.fatal(e.getMessage());				
				dioEvent = getDIOEvent(__m_DIOCommandData,
						100000, e.getMessage());
				
				break;
			} catch (Exception e) {
				// exception thrown!
				s_Logger.fatal(e.getMessage());
				dioEvent = getDIOEvent(__m_DIOCommandData,
						100000, e.getMessage());
				break;
			} finally{
				// The vector is cleared in finally, so the fallback at the end of the method never
				// sees these packets.
				getDIOPollDataVector().clear();
			}
			break;
		}

		// Command 168 sends an APDU to a card slot. The slot byte from data[0] is put in front of
		// the APDU bytes.
		case 168: {
			try {
				validateNumericData(__m_DIOCommandData, __m_DIONumericData);
				validateObjectData(__m_DIOCommandData, __m_DIOObjectData);
				byte slot = (byte) __m_DIONumericData[0];
				byte[] apdu;
				if (__m_DIOObjectData instanceof byte[]) {
					apdu = (byte[]) __m_DIOObjectData;
				} else {
					apdu = IngenicoUtility
							.hexStringToByteArray(IngenicoUtility
									.removeSpaces(__m_DIOObjectData.toString().trim()));
				}

				// pass through direct io message content to UIA layer
				byte[] mydata = new byte[apdu.length + 1];
				mydata[0] = slot;
				System.arraycopy(apdu, 0, mydata, 1, apdu.length);
				response = __m_MessageHandler.sendRcvMsg((byte) __m_DIOCommandData, mydata,
						mydata.length);

				UIAMessageMapper output = UIAMessageMapper
						.parseUIAPacket(response);
				// create directio event
				if (validateDirectIOMessage(output,
						100000, __m_DIOCommandData,
						__m_DIOCommandData)) {
					response = output.getData();
					// drop the leading byte of the reply
					byte[] reply = IngenicoUtility.subArray(response, 1, response.length - 1);
					dioEvent = getDIOEvent(__m_DIOCommandData,
							0, reply);
				}

			} catch (JposException e) {
				s_Logger.error("chip card direct io command error\n", e);
				getLastError();
				dioEvent = getDIOEvent(__m_DIOCommandData,
						100000, e.getMessage());
				break;
			}

			catch (Exception e) {
				s_Logger.fatal(e.getMessage());
				dioEvent = getDIOEvent(__m_DIOCommandData,
						100000, e.getMessage());
				break;
			}
			break;
		}
                   
		// Command 231 accepts sub-commands 0 to 6 only. Each is sent as the ASCII digit '0' to '6'
		// in front of the payload.
		case 231: {
			try{
				byte[] re = null;						
				validateNumericData(__m_DIOCommandData, __m_DIONumericData);
				
				int cmd = __m_DIONumericData[0];
				if(cmd < 0 || cmd > 6)
					throw new JposException(JposConst.JPOS_E_FAILURE, "Invalid data parameter: " + cmd);
				
				validateObjectData(__m_DIOCommandData, __m_DIOObjectData);
				
				boolean receivedFinish = false;	
				// Only byte arrays and Strings are accepted. Any other type leaves dioObject null
				// and fails at the length read below.
				if (__m_DIOObjectData instanceof byte[])
					dioObject = (byte[]) __m_DIOObjectData;
				else if (__m_DIOObjectData instanceof String)
					dioObject = (byte[]) __m_DIOObjectData.toString().getBytes();
				
				byte[] dtosend = new byte[dioObject.length + 1];
	        	dtosend[0] = (byte) (cmd + 48); // mapping it to ASCII number char
	        	System.arraycopy(dioObject, 0, dtosend, 1, dioObject.length);				
				byte[] data = KeyExchangeManager.encrypt(__m_JposEntry, this, __m_MessageHandler, dtosend);
				
				while (receivedFinish == false) {
                    response = __m_MessageHandler.sendRcvMsg((byte) __m_DIOCommandData, data, data.length);
                    IngenicoUtility.validateLength(response, response.length, JposConst.JPOS_E_FAILURE, null, s_Logger);
                    // Now inspect data
    				UIAMessageMapper output = UIAMessageMapper.parseUIAPacket(response);
    				output.validateLRC(JposConst.JPOS_E_FAILURE, s_Logger);
    				getDIOPollDataVector().add(output);
	                // Code 0x80 resends the same encrypted request to fetch the next packet. Codes
	                // 0xF0 and 0 end the loop.
	                if(output.getResponseCode() == (byte)0x80){
	                	continue;
                    } else if(output.getResponseCode() == (byte)0xf0) {
	                	receivedFinish = true;
	                } else if(output.getResponseCode() != 0){ // throw exception
						s_Logger.fatal(String.format("Error status from device 0x%02X", output.getResponseCode()));
						throw new JposException(JposConst.JPOS_E_FAILURE, String.format("Error status from device 0x%02X", output.getResponseCode()));
	                }else {   
	                	receivedFinish = true;
	                }
				}
				// decrypt every received packet
				for (int i = 0; i < getDIOPollDataVector().size(); i++) {
					byte[] packet = ((UIAMessageMapper) getDIOPollDataVector().get(i)).getData();
					re = IngenicoUtility.append(re,
							KeyExchangeManager.decrypt(__m_JposEntry, this, __m_MessageHandler, packet));
				}
				dioEvent = getDIOEvent(__m_DIOCommandData,
						0, re);	
				
			} catch (JposException e) {
				s_Logger.fatal(e.getMessage());
				String err = getLastError(); 
				s_Logger.fatal(err);
				
				dioEvent = getDIOEvent(__m_DIOCommandData, 100000, e.getMessage());				
							
			} catch (Exception e) {
				s_Logger.fatal(e.getMessage());
				dioEvent = getDIOEvent(__m_DIOCommandData, 100000, e.getMessage());				
			} finally{
				getDIOPollDataVector().clear(); // clear vector holder hanging on to DIO			
			}
			break;	
		}
		// Command 239 switches the terminal into download mode. The terminal may drop the link
		// before it replies, so a timeout or "Could not receive message from device" still counts
		// as success.
		case 239: {
			// switch the terminal to download mode
			Sleep(750, s_Logger);
			String respDesc = "Terminal is going to download mode";
			
			try {
				// The reply is kept but not validated. The event depends only on whether the send
				// threw.
				response = __m_MessageHandler.sendMyMsg(IngenicoConst.ING_CMD_TMS_TRIGGER, IngenicoConst.ING_CMD_TMS_TRIGGER.length);
				
				dioEvent = getDIOEvent(__m_DIOCommandData, 100006, respDesc);
			}	
			catch (JposException e) {
				// a timeout or a missing reply is taken as success
				if(e.getErrorCode() == JposConst.JPOS_E_TIMEOUT || 
						e.getMessage().equalsIgnoreCase("Could not receive message from device")) {
					dioEvent = getDIOEvent(__m_DIOCommandData, 100006, respDesc);
				}
				else{
					getLastError();
					s_Logger.fatal(e.getMessage());
					dioEvent = getDIOEvent(__m_DIOCommandData, 100000, e.getMessage());
				}
			}
			catch (Exception e) {
				getLastError();
				s_Logger.fatal(e.getMessage());
				dioEvent = getDIOEvent(__m_DIOCommandData, 100000, e.getMessage());
			}	
			break;
		}
		// Command 512 turns off poll states 4 and 16 and produces no event, so the method returns
		// null.
		case 512:
			removeSOPollState(4);
			removeSOPollState(16);
			break;
							
		default: {
			s_Logger.error("direct io command " + __m_DIOCommandData + " does not support");
			dioEvent = getDIOEvent(__m_DIOCommandData,
					100000, "command does not support");
		}

		}

		// This fills dioObject from the last polled packet when no direct response was stored. The
		// value is not used afterwards.
		if (response == null && getDIOPollDataVector().size() > 0) {
			UIAMessageMapper output = (UIAMessageMapper) (getDIOPollDataVector()
					.lastElement());
			dioObject = output.getInput();
		}
		
		return dioEvent;
	}
}
