package BraleVex;

/**
 * Class to mask an outbound message.
 * (Masking is intended for logging.)
 * 
 */

public class CAFipayMask {
	/**
	 * Mask any credit card data in a string.
	 * 
	 * @param src
	 *            A String which (most probably) contains an outbound message to
	 *            mask.
	 * 
	 * @return The result of attempting to mask the message.
	 * 
	 *         Any latent bugs in this masking activity should return a masked
	 *         message, at worst.
	 */

	static String Mask(String src) {
		String dest = "";
		String sPrefix = "";
		String sSuffix = "";
		String sMessage = "";
		String sMaskedMsg = "";

		boolean bIsAJB = false;
		boolean bIsReqResp = false;

		// Only a "D(" after position 0 marks a request or response. Otherwise src is returned
		// unchanged.
		int iMsgPos1 = src.indexOf("D(");
		int iMsgPos2;

		sMessage = src;

		if (iMsgPos1 > 0) {
			bIsReqResp = true;

			iMsgPos2 = src.indexOf(':', iMsgPos1);

			if (iMsgPos2 > 0) {
				int iMsgEndPos = src.indexOf(')', iMsgPos2);

				if (iMsgEndPos > 0) {
					int iMsgType;

					// Prefix runs through the ':' and suffix starts at the first ')' after it, so
					// only the text between is masked.
					sPrefix = src.substring(0, iMsgPos2 + 1);
					sMessage = src.substring(iMsgPos2 + 1, iMsgEndPos);
					sSuffix = src.substring(iMsgEndPos);

					// Types 100 and 101, read from three characters before a comma at index 3, get
					// field-based masking.
					if (sMessage.indexOf(',') == 3 && sMessage.substring(0, 3).matches("[0-9]{3}")) {
						iMsgType = Integer.parseInt(sMessage.substring(0, 3));

						if (iMsgType == 100 || iMsgType == 101) {
							bIsAJB = true;
						}
					}
				}
			}
		}

		// If "D(" was found but ':' or ')' was not, prefix and suffix stay empty and all of src is
		// masked as non-AJB.
		if (bIsReqResp) {
			if (bIsAJB) {
				sMaskedMsg = MaskAJB100(sMessage);
			}

			else {
				sMaskedMsg = MaskNonAJB(sMessage);
			}

			dest = sPrefix + sMaskedMsg + sSuffix;
		}

		else {
			dest = src;
		}

		return dest;
	}

	/**
	 * Mask any credit card data in an AJB message.
	 * 
	 * @param src
	 *            A String which (most probably) contains an AJB Message.
	 * 
	 * @return the input String except that all credit card numbers will have
	 *         fewer than their original 4 non "*" characters.
	 */

	static String MaskAJB100(String src) {
		String dest = "";

		int iCurField = 0;
		int iCurPos = 0;
		int iEndPos = 0;
		String sCurField;

		while (iEndPos >= 0 && iCurPos < src.length()) {
			iEndPos = src.indexOf(',', iCurPos);
			int i;

			iCurField++;

			if (iEndPos >= 0) {
				sCurField = src.substring(iCurPos, iEndPos);
			}

			else {
				sCurField = src.substring(iCurPos);
			}
			
			// Fields count from 1. A comma goes before every field after the first, so empty
			// fields keep their place.
			if(iCurField > 1){
				dest += ',';
			}

			if (sCurField.length() > 0) {
				String sMaskedField = "";
				int iStarLen;
				int iClearLen;
				int iEqualsPos;

				switch (iCurField) {
				case 13:
					// Keep only the last 4 characters in clear

					iStarLen = sCurField.length();

					// A field of 4 or fewer characters is starred entirely. 16 characters give 12
					// stars and the last 4.
					if (iStarLen > 4) {
						iStarLen -= 4;
					}

					iClearLen = sCurField.length() - iStarLen;

					for (i = 0; i < iStarLen; i++) {
						sMaskedField += '*';
					}

					if (iClearLen > 0) {
						sMaskedField += sCurField.substring(iStarLen);
					}

					break;

				case 15:
				case 26:
				case 27:
					// "1234567890123456=2512101" gives 12 stars, then "3456=2512", then 3 stars.
					iEqualsPos = sCurField.indexOf('=');

					// If '=' is missing or at index 4 or less, control falls through and the whole
					// field is starred.
					if (iEqualsPos > 4) {
						int iClearEnd;

						iStarLen = iEqualsPos;

						if (iStarLen > 4) {
							iStarLen -= 4;
						}

						iClearLen = iEqualsPos - iStarLen;

						for (i = 0; i < iStarLen; i++) {
							sMaskedField += '*';
						}

						iClearEnd = iEqualsPos + 1 + 4;

						if (iClearEnd > sCurField.length()) {
							sMaskedField += sCurField.substring(iStarLen);
						}

						else {
							sMaskedField += sCurField
									.substring(iStarLen, iClearEnd);
							iStarLen = sCurField.length() - iClearEnd;

							for (i = 0; i < iStarLen; i++) {
								sMaskedField += '*';
							}
						}

						break;
					}
					// else omit break so next case is executed
					
				case 31:
				case 85:
					// Fields 31 and 85 are starred in full, keeping their length.
					for (i = 0; i < sCurField.length(); i++) {
						sMaskedField += '*';
					}

					break;

				default:
					sMaskedField = sCurField;
				}

				dest += sMaskedField;
			}
			iCurPos = iEndPos + 1;
		}

		return dest;
	}

	/**
	 * Test to see if a character might be part of a record field. Those
	 * characters are non comma, non whitespace, but here are considered a
	 * subset: '0'-'9', 'A'-'F' and 'a'-'f'
	 * 
	 * @param testchar
	 *            the character to test
	 * 
	 * @return true if, and only if, the character is in the field character
	 *         subset.
	 */

	static boolean isInMaskSet(char testchar) {
		// Hex letters count too, so long hex strings are masked like card numbers.
		if ((testchar >= '0' && testchar <= '9')
				|| (testchar >= 'A' && testchar <= 'F')
				|| (testchar >= 'a' && testchar <= 'f')) {
			return true;
		}

		return false;
	}

	/**
	 * Attempt to mask part of an AJB message.
	 * 
	 * @param maskbuf
	 *            A char array in which the suspected sensitive information
	 *            occurs.
	 * 
	 * @param iStartPosition
	 *            The position in the char array of the start of the suspected
	 *            sensitive information.
	 * @param iTotalCount
	 *            The number of characters in the suspected sensitive
	 *            information.
	 */

	static void TryMaskbuf(char[] maskbuf, int iStartPosition, int iTotalCount) {
		// Runs shorter than 13 are left as they are, so a call with start -1 and count 0 changes
		// nothing.
		if (iTotalCount >= 13) {
			int i;

			for (i = 0; i < iTotalCount; i++) {
				maskbuf[iStartPosition + i] = '*';
			}
		}
	}

	/**
	 * Mask any credit card data in a generic string (not an AJB message).
	 * 
	 * @param src
	 *            A String which (most probably) contains a non AJB Message.
	 * 
	 * @return the input String except that all credit card numbers will have
	 *         fewer than their original 4 non "*" characters.
	 */

	static String MaskNonAJB(String src) {
		int iTotalCount = 0;
		int iStartPosition = -1;
		char ch;
		String dest = "";
		int i;
		int len = src.length();
		// Works on a copy, so the result keeps the length of src and every character outside a run
		// of 13 or more.
		char[] maskbuf = src.toCharArray();

		for (i = 0; i < len; i++) {
			ch = src.charAt(i);

			if (isInMaskSet(ch)) {
				if (iStartPosition == -1) {
					iStartPosition = i;
				}

				iTotalCount++;
			}

			else {
				TryMaskbuf(maskbuf, iStartPosition, iTotalCount);
				iTotalCount = 0;
				iStartPosition = -1;
			}
		}

		// Just in case mask set was active at the very end of the
		// string

		TryMaskbuf(maskbuf, iStartPosition, iTotalCount);

		return String.valueOf(maskbuf);
	}
}
