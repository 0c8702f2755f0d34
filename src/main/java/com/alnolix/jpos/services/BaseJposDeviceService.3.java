package com.alnolix.jpos.services;

import com.alnolix.api.jpos.events.DirectIOData;
import com.alnolix.jpos.JposDeviceServiceConst;
import com.alnolix.jpos.MessageHandler;
import com.alnolix.jpos.UIAConst;
import com.alnolix.jpos.UIAMessageMapper;
import com.alnolix.sig.decoder.FourByteRawDecoder;
import com.alnolix.sig.decoder.SignatureDataDecoder;
import com.alnolix.util.IngenicoUtility;

import java.awt.Point;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Vector;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.services.BaseService;
import jpos.services.EventCallbacks;

import org.apache.log4j.Logger;

/**
 * Base for the device services. Holds the message handler used for all device traffic and the
 * state shared by the DirectIO commands.
 */
public abstract class BaseJposDeviceService implements BaseService, MessageHandlerClient, UIAConst, JposConst,
		JposServiceInstance, JposDeviceServiceConst {

	protected JposEntry __m_JposEntry;

	protected EventCallbacks __m_EventCallbacks = null;

	// This is used to send and receive data from the Ingenico Device
	protected MessageHandler __m_MessageHandler;

	protected int __m_nAppVersion;
	protected int __m_nPlatform;

	protected int __m_DIOCommandData;
	protected int[] __m_DIONumericData;
	protected Object __m_DIOObjectData;

	protected int __m_nTotalFileSize;

	private static Logger s_Logger = Logger.getLogger(BaseJposDeviceService.class);

	protected boolean __m_bUpdateFirmwareFlag;

	private void resetUIAFileBuff() throws JposException {
		s_Logger.debug("reset file buff on UIA side");
		byte[] data = "null".getBytes();
		byte[] encr_data = KeyExchangeManager.encrypt(__m_JposEntry, this, __m_MessageHandler, data);
		// The literal text "null" is encrypted and sent with command 0x94 to reset the file buffer
		// on the device side.
		__m_MessageHandler.sendRcvMsg((byte) 0x94, encr_data, encr_data.length);
	}

	/**
	 * Dispatches a DirectIO command to the device. Commands with a null object return an empty
	 * result without contacting the device, except 2, 145 and 161.
	 */
	public DirectIOData directIOTelium(int command, int data, Object object) throws JposException {
		if (!getOpen()) {
			throw new JposException(JPOS_E_CLOSED, String.valueOf("Device is not opened"));
		}

		byte[] retData = null;
		int soPollState;

		soPollState = getSOPollState();

		byte[] data_bytes;
		byte[] retBytes;

		s_Logger.info("Ingenico direct io: " + command + ":" + data + ":" + object);

		try {
			switch (command) {

			case 0: {
				if (object == null) {
					return new DirectIOData(command, null);
				}
				if (object instanceof byte[]) {
					data_bytes = (byte[]) object;
				} else {
					data_bytes = String.valueOf(object).getBytes();
				}

				retBytes = __m_MessageHandler.sendMyMsg(data_bytes, data_bytes.length);
				return new DirectIOData(command, retBytes);
			}

			case 1:
			case 3: {
				if (object == null) {
					return new DirectIOData(command, null);
				}
				// The object must be a byte array here; any other type throws ClassCastException.
				data_bytes = (byte[]) object;
				int offset = 1;

				// A zero at index 1 means a two-byte length follows. The command byte is then at
				// index 3 instead of 2, and offset - 1 always points at it.
				if (data_bytes[1] == 0) {
					offset += 3;
				} else {
					offset += 2;
				}
				byte[] prompt = IngenicoUtility.subArray(data_bytes, offset, data_bytes.length - 2);
				String str = new String(prompt);
				s_Logger.debug("Get prompt from: " + str);

				byte[] input = KeyExchangeManager.encrypt(__m_JposEntry, this, __m_MessageHandler, prompt);
				boolean isLast = false;
				// Poll data is cleared before the loop, and the reply is accumulated across every
				// 0x80 response.
				getPollDataVector().clear();
				while (!isLast) {
					retBytes = __m_MessageHandler.sendRcvMsg(data_bytes[offset - 1], input, input.length);
					IngenicoUtility.validateLength(retBytes, retBytes.length, JPOS_E_FAILURE, null, s_Logger);

					UIAMessageMapper mapper = UIAMessageMapper.parseUIAPacket(retBytes);
					mapper.validateLRC(JPOS_E_FAILURE, s_Logger);
					retBytes = KeyExchangeManager.decrypt(__m_JposEntry, this, __m_MessageHandler, mapper.getData());
					retData = IngenicoUtility.append(retData, retBytes);

					// 0x80: more data follows
					if (mapper.getResponseCode() == -128) {
						continue;
					}
					// 0xF0: complete, no subsequent command
					if (mapper.getResponseCode() == -16) {
						isLast = true;
					} else if (mapper.getResponseCode() != 0) {
						s_Logger.fatal(String.format("Error status from device 0x%02X", mapper.getResponseCode()));
						throw new JposException(JPOS_E_FAILURE,
								String.format("Error status from device 0x%02X", mapper.getResponseCode()));
					} else {
						isLast = true;
					}
				}

				return new DirectIOData(command, retData);
			}

			case 2: {
				SignatureDataDecoder decoder = new FourByteRawDecoder();
				Point[] pointData = null;

				try {
					retBytes = __m_MessageHandler.sendMyMsg(UIA_MSG_X02, UIA_MSG_X02.length);
					if ((retBytes == null) || (retBytes.length < 5)) {
						s_Logger.fatal("Invalid response length");
						throw new JposException(JPOS_E_FAILURE, "Invalid response length from device.");
					}

					// A zero length byte means a two-byte length follows
					int len = retBytes[1] & 0xFF;
					// Offsets for a one-byte length: the status byte is at index 3 and the payload
					// starts at index 4 (iy - 1).
					int ix = 3;
					int iy = 5;
					if ((len == 0) && (retBytes.length > 3)) {
						// The two-byte length is little-endian: bytes 0x10, 0x02 at indexes 2 and
						// 3 give 0x0210 = 528.
						len = ((retBytes[3] & 0xFF) << 8) | (retBytes[2] & 0xFF);
						ix = 5;
						iy = 7;
					}

					// The CRC covers the first len - 1 bytes and is compared with the byte at
					// index len - 1.
					if (IngenicoUtility.calcCRC(retBytes, len - 1) != retBytes[len - 1]) {
						throw new JposException(JPOS_E_FAILURE, "Invalid CRC");
					}

					// Status 0xFA or 0xF0 means there is no signature data, so pointData stays
					// null and the caller gets a null result.
					if ((retBytes[ix] != (byte) 0xFA) && (retBytes[ix] != (byte) 0xF0)) {
						// Each chunk runs from iy - 1 up to, but not including, the last byte of
						// the response.
						byte[] chunk = new byte[retBytes.length - iy];
						int full_data_len = chunk.length;
						System.arraycopy(retBytes, iy - 1, chunk, 0, chunk.length);

						Vector<byte[]> vData = new Vector<byte[]>();
						vData.addElement(chunk);

						// Status 0x80 means more data follows. Each further response is parsed and
						// CRC-checked the same way as the first.
						while (retBytes[ix] == (byte) 0x80) {
							retBytes = __m_MessageHandler.sendMyMsg(UIA_MSG_X02, UIA_MSG_X02.length);
							if ((retBytes == null) || (retBytes.length < 5)) {
								s_Logger.fatal("Invalid response length");
								throw new JposException(JPOS_E_FAILURE, "Invalid response length from device.");
							}

							len = retBytes[1] & 0xFF;
							ix = 3;
							iy = 5;
							if ((len == 0) && (retBytes.length > 3)) {
								len = ((retBytes[3] & 0xFF) << 8) | (retBytes[2] & 0xFF);
								ix = 5;
								iy = 7;
							}

							if (IngenicoUtility.calcCRC(retBytes, len - 1) != retBytes[len - 1]) {
								s_Logger.fatal(IngenicoUtility.getMsgBytes_(retBytes, retBytes.length));
								throw new JposException(JPOS_E_FAILURE, "Invalid CRC");
							}

							chunk = new byte[retBytes.length - iy];
							full_data_len += chunk.length;
							System.arraycopy(retBytes, iy - 1, chunk, 0, chunk.length);
							vData.addElement(chunk);
						}

						// After the 0x80 chunks, only status 0x00 is accepted as a good end of the
						// data.
						if (retBytes[ix] != 0x00) {
							throw new JposException(JPOS_E_FAILURE, "Error retrieving script/signature data");
						}

						// Chunks are joined in arrival order before decryption, because the data
						// is decrypted as one buffer.
						byte[] full_data = new byte[full_data_len];
						int num_parts = vData.size();
						int ptr = 0;
						byte[] temp_data;
						for (int k = 0; k < num_parts; k++) {
							temp_data = vData.elementAt(k);
							System.arraycopy(temp_data, 0, full_data, ptr, temp_data.length);
							ptr += temp_data.length;
						}
						byte[] sig_data = KeyExchangeManager.decrypt(__m_JposEntry, this, __m_MessageHandler, full_data);
						pointData = decoder.decodeBinarySignatureData(sig_data, __m_nPlatform);
					}
				} catch (Exception exc) {
					s_Logger.fatal("Could not get signature data", exc);
					throw new JposException(JPOS_E_FAILURE, "Could not get i6k sig data", exc);
				}

				return new DirectIOData(command, pointData);
			}

			case 22: {
				// Ignored at this level
				return new DirectIOData(command, null);
			}

			case 145: {
				int i;
				File[] fileList;

				InputStream fin;
				byte[] fileData;
				String filename;
				boolean isLastChunk = false;
				byte sub_cmd_byte = 0x00;

				// Collects the messages of the saved files
				StringBuffer return_msg = new StringBuffer();

				getPollDataVector().clear();
				__m_nTotalFileSize = 0;

				try {
					// Only the length of the numeric array comes from data, so a new array holds
					// zeros. Data must not be negative, or construction throws.
					__m_DIONumericData = new int[data];
					__m_DIOObjectData = object;

					validateObjectData(__m_DIOCommandData, __m_DIOObjectData);

					setSOPollState(1);
					boolean done = true;
					// Ping is paused for the whole transfer and resumed only on the normal path
					// below.
					__m_MessageHandler.pausePing();

					if ((__m_DIONumericData != null) && (__m_DIONumericData.length > 0)) {
						// The sub-command byte is taken from the first numeric entry when there is
						// one; otherwise it stays 0x00.
						sub_cmd_byte = (byte) __m_DIONumericData[0];
					}

					// Object[] {InputStream, byte[], filename, last chunk flag}: save data from a stream
					if ((__m_DIOObjectData instanceof Object[])
							&& (((Object[]) __m_DIOObjectData).length == 4)
							&& (((Object[]) __m_DIOObjectData)[0] instanceof InputStream)
							&& (((Object[]) __m_DIOObjectData)[1] instanceof byte[])
							&& (((Object[]) __m_DIOObjectData)[2] instanceof String)
							&& (((Object[]) __m_DIOObjectData)[3] instanceof Boolean)) {
						try {
							int filesSent = 0;
							int totalFiles = 1;
							fin = (InputStream) (((Object[]) __m_DIOObjectData)[0]);

							if (!(fin instanceof BufferedInputStream)) {
								fin = new BufferedInputStream(fin);
							}

							fileData = (byte[]) (((Object[]) __m_DIOObjectData)[1]);
							filename = (String) (((Object[]) __m_DIOObjectData)[2]);
							isLastChunk = (Boolean) (((Object[]) __m_DIOObjectData)[3]);

							retData = directIOSaveFile(fin, fileData, filename, isLastChunk);
							filesSent++;

							if (return_msg.length() > 0) {
								return_msg.append("\n");
							}
							return_msg.append(String.format("Successfully saved file %s", filename));

							if (isLastChunk) {
								if (filesSent < totalFiles) {
									String resp = String.format("%d%c%d%c%s", totalFiles, '\n', filesSent, '\n',
											filename);
									if (__m_bUpdateFirmwareFlag) {
										// Progress is reported as 2100 plus the percent sent. For
										// example, 3 of 4 files gives 2175.
										i = 2100 + (filesSent * 100 / totalFiles);
										fireStatusUpdateEvent(__m_EventCallbacks.getEventSource(), i);
									} else {
										fireDIOEvent(__m_DIOCommandData, 100001, resp);
									}
								}
							}
						} catch (JposException exc) {
							getLastError();
							s_Logger.fatal(exc.getMessage());

							if (__m_bUpdateFirmwareFlag) {
								fireStatusUpdateEvent(__m_EventCallbacks.getEventSource(), 2201);
							} else {
								fireDIOEvent(__m_DIOCommandData, 100000, exc.getMessage());
							}
							// This break leaves the switch, so no final completion event is fired
							// and the method returns through its last line with retData.
							break;
						} catch (Exception exc) {
							getLastError();
							s_Logger.fatal(exc.getMessage());

							if (__m_bUpdateFirmwareFlag) {
								fireStatusUpdateEvent(__m_EventCallbacks.getEventSource(), 2204);
							} else {
								fireDIOEvent(__m_DIOCommandData, 100000, exc.getMessage());
							}
							break;
						} finally {
							__m_MessageHandler.resetTimeOut();
						}
					} else {

						String baseDir = null;
						File fDir;

						if (__m_DIOObjectData instanceof java.net.URL) {
							URL fUrl = (URL) __m_DIOObjectData;
							try {
								// Falls back to the raw URL path when the URL cannot be converted
								// to a URI.
								fDir = new File(fUrl.toURI());
							} catch (URISyntaxException uriE) {
								fDir = new File(fUrl.getPath());
							}
							baseDir = new String(fDir.getAbsolutePath());
						} else {
							byte[] dummyBytes;

							if (__m_DIOObjectData instanceof byte[]) {
								dummyBytes = (byte[]) __m_DIOObjectData;
							} else {
								dummyBytes = (byte[]) __m_DIOObjectData.toString().getBytes();
							}
							baseDir = new String(dummyBytes);
							fDir = new File(baseDir);
						}

						// A directory sends every file in it; any other path is sent as a single
						// file.
						if (fDir.isDirectory()) {
							fileList = fDir.listFiles();
						} else {
							fileList = new File[] {
									new File(
											baseDir)
							};
						}

						int filesSent = 0;
						int totalFiles = fileList.length;

						for (File aFileList : fileList) {

							try {
								retData = directIOSaveFile(aFileList);
								filesSent++;

								if (return_msg.length() > 0) {
									return_msg.append("\n");
								}
								return_msg.append(String.format("Successfully saved file %s", aFileList.getAbsolutePath()));

								// Intermediate progress is fired only while files remain; the last
								// file is reported by the completion event instead.
								if (filesSent < totalFiles) {
									String resp = String.format("%d%c%d%c%s", totalFiles, '\n', filesSent, '\n',
											aFileList.getAbsolutePath());
									if (__m_bUpdateFirmwareFlag) {
										i = 2100 + (filesSent * 100 / totalFiles);
										fireStatusUpdateEvent(__m_EventCallbacks.getEventSource(), i);
									} else {
										fireDIOEvent(__m_DIOCommandData, 100001, resp);
									}
								}

							} catch (JposException exc) {
								getLastError();
								s_Logger.fatal(exc.getMessage());

								if (__m_bUpdateFirmwareFlag) {
									fireStatusUpdateEvent(__m_EventCallbacks.getEventSource(), 2201);
								} else {
									fireDIOEvent(__m_DIOCommandData, 100000, exc.getMessage());
								}

								// A failure stops the loop. Clearing done skips the completion
								// event, the poll state restore and the firmware flag reset.
								done = false;
								break;
							} catch (Exception exc) {
								getLastError();
								s_Logger.fatal(exc.getMessage());

								if (__m_bUpdateFirmwareFlag) {
									fireStatusUpdateEvent(__m_EventCallbacks.getEventSource(), 2204);
								} else {
									fireDIOEvent(__m_DIOCommandData, 100000, exc.getMessage());
								}
								done = false;
								break;
							} finally {
								__m_MessageHandler.resetTimeOut();
							}
						}
					}

					if (done) {
						// Sub-command 0x01 fires event 100003 and leaves the poll state and
						// firmware flag unchanged. Other sub-commands fire the final event and
						// restore them.
						if (sub_cmd_byte == 0x01) {
							// Save terminal data may take a long time
							__m_MessageHandler.setSaveTimeOut(__m_MessageHandler.getTimeOut());
							// The timeout scales with the total file size, using 7,340,032 bytes
							// as the unit. With 7,340,032 bytes the value is 3000 * 1000 =
							// 3,000,000 ms. The floor is max(30000, 3000) = 30,000 ms. The cast
							// happens before * 1000, so only whole units count.
							double timeFactor = 3000.0;
							int t_out = Math.max((int) (__m_nTotalFileSize * timeFactor / 7.340032E06) * 1000,
									(int) Math.max(timeFactor * 10.0, 3000.0));
							s_Logger.debug(String.format("Setting timeout to %d", t_out));
							__m_MessageHandler.setTimeOut(t_out);
							fireDIOEvent(__m_DIOCommandData, 100003,
									return_msg.toString());
						} else {
							if (__m_bUpdateFirmwareFlag) {
								fireStatusUpdateEvent(__m_EventCallbacks.getEventSource(), 2200);
							} else {
								fireDIOEvent(__m_DIOCommandData, 0, return_msg.toString());
							}
							setSOPollState(soPollState);
							__m_bUpdateFirmwareFlag = false;
						}
					}
					__m_MessageHandler.resumePing();
				} catch (JposException exc) {
					s_Logger.fatal(exc.getMessage());

					if (__m_bUpdateFirmwareFlag) {
						fireStatusUpdateEvent(__m_EventCallbacks.getEventSource(), 2201);
					} else {
						fireDIOEvent(__m_DIOCommandData, 100000, exc.getMessage());
					}
				} catch (Exception exc) {
					s_Logger.fatal(exc.getMessage());

					if (__m_bUpdateFirmwareFlag) {
						fireStatusUpdateEvent(__m_EventCallbacks.getEventSource(), 2204);
					} else {
						fireDIOEvent(__m_DIOCommandData, 100000, exc.getMessage());
					}
				}

				return new DirectIOData(command, retData);
			}

			case 161: {
				__m_DIOObjectData = object;
				validateObjectData(__m_DIOCommandData, __m_DIOObjectData);

				String tempStr = null;
				if (__m_DIOObjectData instanceof byte[]) {
					// A byte array is read as text with the platform default charset; anything
					// else goes through String.valueOf.
					tempStr = new String((byte[]) __m_DIOObjectData);
				} else {
					tempStr = String.valueOf(__m_DIOObjectData);
				}

				retData = updateAppVarsReturnBytes(tempStr);
				return new DirectIOData(command, retData);
			}

			default: {
				if (object == null) {
					return new DirectIOData(command, null);
				}
				// Unlisted commands expect a raw byte array and send it unchanged.
				data_bytes = (byte[]) object;

				retBytes = __m_MessageHandler.sendMyMsg(data_bytes, data_bytes.length);
				return new DirectIOData(command, retBytes);
			}
			}
		} catch (JposException exc) {
			// The last error is read before the exception is passed on.
			getLastError();
			throw exc;
		}
		return new DirectIOData(command, retData);
	}

	public DirectIOData directIOU32(int command, int data, Object object) throws JposException {
		if (!getOpen()) {
			throw new JposException(JPOS_E_CLOSED, String.valueOf("Device is not opened"));
		}

		byte[] retData = null;

		getSOPollState();

		byte[] data_bytes;
		byte[] retBytes;

		try {
			switch (command) {

			case 0: {
				if (object == null) {
					return new DirectIOData(command, null);
				}
				if (object instanceof byte[]) {
					data_bytes = (byte[]) object;
				} else {
					data_bytes = String.valueOf(object).getBytes();
				}

				retBytes = __m_MessageHandler.sendMyMsg(data_bytes, data_bytes.length);
				return new DirectIOData(command, retBytes);
			}

			case 161:
				__m_DIOObjectData = object;
				validateObjectData(__m_DIOCommandData, __m_DIOObjectData);
				// App variable updates need application version 0x0122 or later on this platform.
				if (__m_nAppVersion < 0x0122) {
					throw new JposException(JPOS_E_FAILURE, "Feature not supported.");
				}

				String tempStr = null;
				if (__m_DIOObjectData instanceof byte[]) {
					tempStr = new String((byte[]) __m_DIOObjectData);
				} else {
					tempStr = String.valueOf(__m_DIOObjectData);
				}

				retData = updateAppVarsReturnBytes(tempStr);
				return new DirectIOData(command, retData);

			default: {
				if (object == null) {
					return new DirectIOData(command, null);
				}
				data_bytes = (byte[]) object;

				retBytes = __m_MessageHandler.sendMyMsg(data_bytes, data_bytes.length);
				return new DirectIOData(command, retBytes);
			}
			}
		} catch (JposException exc) {
			getLastError();
			throw exc;
		}
	}

	// Only computes the adjusted values; nothing is displayed
	public void Adjust5992DisplayTextAt(Long y, Long x, Long displayType, String text, Boolean baseFontFlag,
			Boolean performCrLf) {
		Boolean baseFont = false;
		Boolean scaleFlag = true;
		Long yDisp = y;
		y = x * 2;
	}

}
