package com.alnolix.jpos.services.telium;

import jpos.JposException;

import org.apache.log4j.Logger;

/**
 * Raw EMV message exchanged with the pinpad.
 * <p>
 * The string form is made of a 2-digit subcommand followed by a separator,
 * a 3-character header (the second character is the sequence number, the
 * third one the indicator) and the EMV data.
 * </p>
 * <p>
 * An indicator of 0 or 3 marks the last packet of a message.
 * </p>
 */
public class EMVMessage {
	/** EMV Data */
	private String _m_EMVMsg = "";
	/**
	 * Holds the numeric subcommand, for example 20 for "20.", and not the string constant.
	 */
	private int m_subCmd = 0;
	/** EMV Message Header */
	private char m_header[] = new char[3];

	public static final String EMV_POLL_SUBCOMMAND = "20.";
	public static final String EMV_TRANSINIT_SUBCOMMAND = "00.";
	public static final String EMV_STATUS_SUBCOMMAND = "01.";
	public static final String EMV_TRANSPREP_SUBCOMMAND = "02.";
	public static final String EMV_AUTHREQ_SUBCOMMAND = "03.";
	public static final String EMV_AUTHRESP_SUBCOMMAND = "04.";
	public static final String EMV_CONFRESP_SUBCOMMAND = "05.";
	public static final String EMV_SYNREQ_SUBCOMMAND = "21.";
	public static final String EMV_EMVAMTCHG_SUBCOMMAND = "22.";

	private final static int SUB_COMMAND_SIZE = 3;
	private final static String EMV_HEADER = "000";

	/**
	 * Constructeur, construit un objet de message EMV à partir d'un autre objet
	 * similaire.
	 * 
	 * @param paramEMVMsg
	 *            L'objet EMVMessage à recopier
	 */
	public EMVMessage(EMVMessage paramEMVMsg) {
		_m_EMVMsg = paramEMVMsg.getEMVMsg();
		m_subCmd = paramEMVMsg.getSubCommand();
		m_header[0] = paramEMVMsg.m_header[0];
		m_header[1] = (char) (0x30 + paramEMVMsg.getSequenceNumber());
		m_header[2] = (char) (0x30 + paramEMVMsg.getIndicator());
	}

	/**
	 * Constructeur, construit un objet de message EMV à partir d'une chaîne
	 * décrivant le message recherché.
	 * 
	 * @param paramEMVMsg
	 *            La chaîne de caractères, au format EMV, permettant de
	 *            construire l'objet
	 */
	public EMVMessage(final String paramEMVMsg) throws JposException {
		// The minimum length is 6: for example, "20.000" parses to subcommand 20, header "000" and
		// empty data.
		int totalSize = SUB_COMMAND_SIZE + EMV_HEADER.length();
		if (paramEMVMsg.length() < totalSize)
			throw new JposException(111,
					"bad EMV Message length");

		try {
			// Only the first two characters are parsed; the character at index 2 is skipped and is
			// never checked to be '.'.
			m_subCmd = Integer.valueOf(paramEMVMsg.substring(0, 2));
			m_header[0] = paramEMVMsg.charAt(SUB_COMMAND_SIZE);
			m_header[1] = paramEMVMsg.charAt(SUB_COMMAND_SIZE + 1);
			m_header[2] = paramEMVMsg.charAt(SUB_COMMAND_SIZE + 2);
			_m_EMVMsg = paramEMVMsg.substring(totalSize);
		} catch (Exception ex) {
			throw new JposException(111,
					"Invalide EMV Message Format");
		}
	}

	/**
	 * Constructeur, construit un objet de message EMV.
	 * 
	 * @param paramCmd
	 *            le sub-command qui sera utilsisé pour ce message
	 * @param paramEMVMsg
	 *            la chaîne de caractères décrivant le message
	 */
	public EMVMessage(int paramCmd, final String paramEMVMsg) {
		m_subCmd = paramCmd;
		_m_EMVMsg = paramEMVMsg;
		m_header = EMV_HEADER.toCharArray();
	}

	/**
	 * Obtenir le code de transaction
	 * 
	 * @return le code transaction
	 */
	public int getSubCommand() {
		return m_subCmd;
	}

	/**
	 * Définir le code de la transaction EMV en cours.
	 * 
	 * @param paramCmd
	 *            le subcommande à utiliser
	 */
	public void setSubCommand(int paramCmd) {
		m_subCmd = paramCmd;
	}

	/**
	 * Obtenir le message EMV.
	 * 
	 * @return la chaîne au format EMV
	 */
	public String getEMVMsg() {
		return _m_EMVMsg;
	}

	/**
	 * Obtenir le sqeunce number as an int.
	 * 
	 * @return la valeur numérique du numéro de séquence
	 */
	public int getSequenceNumber() {
		// Treats the header character as a single ASCII digit, so '5' gives 5. A non-digit
		// character gives an out-of-range value.
		return m_header[1] - 0x30;
	}

	/**
	 * Obtenir la valeur de l'indicateur, sous forme numérique, du sequence
	 * number.
	 * 
	 * @return la valeur numérique de l'indicateur
	 */
	public int getIndicator() {
		int indicator = m_header[2] - 0x30;
		return indicator;
	}

	/**
	 * Déterminer si le message possède l'indicateur de fin de message.
	 * 
	 * @return <VAR>true</VAR> s'il s'agit du dernier message
	 */
	public boolean isLastPacket() {
		return getIndicator() == 0 || getIndicator() == 3;
	}

	/**
	 * Append An object in sequence at the end of the existing ones.
	 * 
	 * @param an_EMVMsg
	 */
	public void append(EMVMessage an_EMVMsg) {
		// Data is simply concatenated. Sequence numbers are not checked, so packets must be
		// appended in order.
		_m_EMVMsg += an_EMVMsg.getEMVMsg();
		if (an_EMVMsg.isLastPacket()) {
			// The indicator is normalised to 0 even when the last packet carried 3.
			m_header[2] = '0'; // set to last packet
		}
	}

	/**
	 * Append another string to current EMV object.
	 * 
	 * @param anInputData
	 *            a packet in the format of EMV data
	 */
	public void append(final String anInputData) {
		EMVMessage emvMsg;
		try {
			emvMsg = new EMVMessage(anInputData);
			append(emvMsg);
		} catch (JposException e) {
			// A malformed packet is dropped and only logged at debug level; the accumulated
			// message is left unchanged.
			s_Logger.debug("build emv message error from string: "
					+ anInputData);
		}

	}

	/**
	 * Retourner la chaîne à envoyer au lecteur de cartes, la chaîne contient
	 * le sub-command, l'entête et le message.
	 * 
	 * @return le message à envoyer
	 */
	public String toString() {
		String msg = "";
		// Only the low byte is printed, so 20 gives "20" while 300 gives "44". Values of 100 or
		// more (after masking) produce three digits and shift the header.
		String cmd = String.format("%02d", 0xFF & m_subCmd);
		cmd = cmd + ".";
		msg = cmd + new String(m_header);

		msg += _m_EMVMsg;

		return msg;
	}

	private static Logger s_Logger = Logger
			.getLogger(EMVMessage.class);
}
