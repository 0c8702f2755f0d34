/*
 * Adds device-specific PIN pad integer codes on top of the JavaPOS PINPadConst constants, grouped
 * as display modes, prompt messages, language modes, transaction types, EFT states, completion
 * results and one error code. Each group is numbered from 1, so the same value recurs across
 * groups and is meaningful only together with its group.
 */
package com.alnolix.api.jpos;

import jpos.PINPadConst;

public interface IngenicoPINPadConst extends PINPadConst {
	public final static int PPAD_DISP_UNRESTRICTED = 1;
	public final static int PPAD_DISP_PINRESTRICTED = 2;
	public final static int PPAD_DISP_RESTRICTED_LIST = 3;
	public final static int PPAD_DISP_RESTRICTED_ORDER = 4;
	public final static int PPAD_DISP_NONE = 5;
	
	public final static int PPAD_MSG_ENTERPIN = 1;
	public final static int PPAD_MSG_PLEASEWAIT = 2;
	public final static int PPAD_MSG_ENTERVALIDPIN = 3;
	public final static int PPAD_MSG_RETRIESEXCEEDED = 4;
	public final static int PPAD_MSG_APPROVED = 5;
	public final static int PPAD_MSG_DECLINED = 6;
	public final static int PPAD_MSG_CANCELED = 7;
	public final static int PPAD_MSG_AMOUNTOK = 8;
	public final static int PPAD_MSG_NOTREADY = 9;
	public final static int PPAD_MSG_IDLE = 10;
	
	/**
	 * Message codes run 1 to 14 without gaps, but the last one jumps to 31, so a loop or lookup
	 * table bounded by 14 would miss it.
	 */
	public final static int PPAD_MSG_SLIDE_CARD = 11;
	public final static int PPAD_MSG_INSERTCARD = 12;
	public final static int PPAD_MSG_SELECTCARDTYPE = 13;
	public final static int PPAD_MSG_PAYPAL = 14;
	public final static int PPAD_MSG_PAYPAL_TELIUM = 31;
	
	public final static int PPAD_LANG_NONE = 1;
	public final static int PPAD_LANG_ONE = 2;
	public final static int PPAD_LANG_PINRESTRICTED = 3;
	public final static int PPAD_LANG_UNRESTRICTED = 4;
	
	public final static int PPAD_TRANS_DEBIT = 1;
	public final static int PPAD_TRANS_CREDIT = 2;
	public final static int PPAD_TRANS_INQ = 3;
	public final static int PPAD_TRANS_RECONCILE = 4;
	public final static int PPAD_TRANS_ADMIN = 5;
	
	public final static int PPAD_EFT_NORMAL = 1;
	public final static int PPAD_EFT_ABNORMAL = 2;
	
	public final static int PPAD_SUCCESS = 1;
	public final static int PPAD_CANCEL = 2;
	
//    JPOS Error Codes
	public final static int JPOS_EPPAD_BAD_KEY = 201;     	
}
