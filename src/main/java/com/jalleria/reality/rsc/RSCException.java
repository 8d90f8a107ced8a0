/*
 * Carries an RSC error code and message text for subroutine-call failures, reported as an
 * IOException; getDescription maps a code to fixed text and toString joins it with the message.
 */
package com.jalleria.reality.rsc;

import java.io.IOException;

/**
 * Reality SubRoutineCall Exception.
 * <br>The exception's error code is one of the constants of this class.
 *
 */
public class RSCException extends IOException {

	public static final int eRSCSuccess = 0;
	public static final int	eRSCInvFuncCode	= 1774;
	public static final int	eRSCRefNumOvflw	= 1852;
	public static final int	eRSCInvSubNo	= 1853;
	public static final int	eRSCFuncOutOfSeq = 1854;
	public static final int	eRSCInvParNum	= 1855;
	public static final int	eRSCUnassignedVal = 1856;
	public static final int	eRSCRuntimeError = 1857;

	/**
	 * Stays 0 when built from a message alone, and toString then leaves out the code part.
	 */
	int errCode;
	String description;
	
	static public String getDescription(int errCode) {
		switch (errCode) {
		case eRSCSuccess:
			return "Success. ";
		case eRSCInvFuncCode:
			return "Invalid function code. ";
		case eRSCRefNumOvflw:
			return "Number overflow. ";
		case eRSCInvSubNo:
			return "Invalid subroutine reference. ";
		case eRSCFuncOutOfSeq:
			return "Function out of sequence. ";
		case eRSCInvParNum:
			return "Invalid parameter index. ";
		case eRSCUnassignedVal:
			return "Unassigned value. ";
		case eRSCRuntimeError:
			return "Run time error. ";
		default:
			// Codes outside the constants still yield text, for example 42 gives "Unknown error
			// 42. ".
			return "Unknown error "+Integer.toString(errCode)+". ";
		}
	}

	/**
	 * @param code One of the valid RSC exception values. 
	 */
	public RSCException(int code, String msg) {
		// Neither constructor passes msg to IOException; the text lives in description and is
		// shown through toString.
		errCode = code;
		description = msg;
	}
	
	public RSCException(String msg) {
		description = msg;
	}

	public String toString() {
		String text = "RBASIC error: ";
		if (errCode != 0)
			text = text + " value = " + getDescription(errCode) + " - ";
		text = text + description;
		return text;
	}

}
