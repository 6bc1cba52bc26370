package com.sun.javacard.util;

import com.sun.javacard.Logger;
import com.sun.javacard.impl.NativeMethods;

import javacard.framework.AID;

public class APDUUtil {

    /*
     * RID is always 5 bytes = 10 hex digits        
     */
    private final static int FIXED_RID_LENGTH =  10;


    /*
     * The remaining 11 bytes of AID are used to specify the AID PIX.  The maximum length
     * of PIX is hence 11 * 2 = 22.
     */
    private final static int MAX_PIX_LENGTH = 11 * 2;

    private final static String aidAuthority = "//aid/";


    /*
     * Broadcast URI's are as below.
     * broadcastURI = "//aid/" + RID + "/" + PIX
     *                      OR
     * broadcastURI = "//aid/" + RID + "/-" 
     * 
     * Here RID and PIX are hexadecimal numbers
     */


    /**
     * Validates an AID url.
     * Recognizes two forms of AID url
     * //aid/RID/PIX
     * //aid/RID/-
     *
     * @param aid The AID URL.
     * @return true if the syntax is valid; false otherwise.
     */
    public static boolean isValidAID(String aid) {


        /* check for //aid/ */
        if(!aid.startsWith(aidAuthority)) {
            Logger.debug("Invalid AID. does not start with " + aidAuthority);
            return false;
        }

        String aidSubStr = aid.substring(aidAuthority.length());

        int lastIndexofSlash = aidSubStr.lastIndexOf('/');

        if(lastIndexofSlash == -1) { 
            Logger.debug("Missing PIX in " + aid);
            return false;
        }

        // The part after "//aid/" may hold only one slash. "//aid/A000000001/01/02" has different
        // first and last slash positions, so it is rejected.
        if(lastIndexofSlash != aidSubStr.indexOf('/')) {
            Logger.debug("Invalid AID " + aid);
            return false;
        }

        String RID =  aidSubStr.substring(0, lastIndexofSlash);
        String PIX = aidSubStr.substring(lastIndexofSlash + 1);

        // Ten hex digits make the fixed 5-byte RID, the same value as FIXED_RID_LENGTH.
        if(RID.length() != FIXED_RID_LENGTH) {
            Logger.debug("Invalid RID " + RID + 
                    " in " + aid);
            return false;
        }


        // Integer.parseInt accepts a leading sign, so a leading "-" has to be rejected before the
        // hex check.
        if(RID.startsWith("-")) {
            Logger.debug("RID starts with a \"-\" in  " + aid);
            return false;
        }

        if(!isValidHexadecimalNumber(RID)) {
            Logger.debug("RID is not a valid hexadecimal number in " + aid);
            return false;
        }

        /* we may have a broadcast uri for all apps from a RID like //aid/A000000001/- */
        if(PIX.equals("-")) 
            return true;


        /* PIX cannot be 0 length */
        if(PIX.length() == 0) {
            // An empty PIX, as in "//aid/A000000001/", is rejected. Only the single "-" form may
            // stand for a missing PIX.
            Logger.debug("Empty PIX in " + aid);
            return false;
        }


        /* PIX cannot start with "-" */
        if(PIX.startsWith("-")) {
            Logger.debug("PIX starts with a \"-\" in  " + aid);
            return false;
        }


        /* PIX must have an even length of at most 22 hex digits */
        if((PIX.length() % 2 != 0) || (PIX.length() > MAX_PIX_LENGTH)) {
            Logger.debug("Invalid PIX length in  " + aid);
            return false;
        }

        if(!isValidHexadecimalNumber(PIX)) {
            Logger.debug("PIX is not a valid hexadecimal number in " + aid);
            return false;
        }

        return true;
    }




    /**
     * Checks if a string is a hexadecimal number.
     *
     * @param number String to check if it is a hexadecimal number
     *
     * @return true if hexadecimal number, otherwise false.
     */
    public static boolean isValidHexadecimalNumber(String number) {

        // Parses two digits at a time, so callers pass an even length; "A0" then "01" each parse
        // in base 16. An empty string returns true.
        int startIndex = 0;
        while(startIndex < number.length()) {
            String smallNumber = number.substring(startIndex, startIndex + 2);
            // Integer.parseInt accepts a leading sign, which is no hex digit.
            if(Character.digit(smallNumber.charAt(0), 16) < 0) {
                return false;
            }
            try {
                Integer.parseInt(smallNumber, 16);
            }
            catch(NumberFormatException e) {
                Logger.debug(e.toString());
                return false;
            }
            startIndex += 2;
        }

        return true;
    }

    /**
     * Returns the AID url as an array of bytes. Throws an exception
     * if the Broadcast URL is invalid.
     *
     * @param aid the broadcast URL
     *
     * @return array of bytes, where RID byte(s) comes first followed by the
     * PIX byte(s).
     */
    public static byte[] getAIDAsByteArray(String aid) {


        // No syntax check is done here, so the URI is assumed to have passed isValidAID. RID
        // "A000000001" plus PIX "0102" gives 5 + 2 = 7 bytes; the "-" PIX gives the 5 RID bytes
        // only.
        int aidByteArrayLength = 0;
        String aidSubStr = aid.substring(aidAuthority.length());
        int lastIndexofSlash = aidSubStr.lastIndexOf('/');


        String RID =  aidSubStr.substring(0, lastIndexofSlash);
        String PIX = aidSubStr.substring(lastIndexofSlash + 1);


        if(!PIX.equals("-")) {
            aidByteArrayLength = RID.length()/2 + PIX.length()/2;
        } else {
            aidByteArrayLength = RID.length()/2;
        }

        byte[] aidArray = new byte[aidByteArrayLength];

        // The RID fills bytes 0 to 4. The returned offset 5 is where the PIX starts.
        int offset = getByteArrayForString(RID, aidArray, 0);
        if(!PIX.equals("-")) {
            getByteArrayForString(PIX, aidArray, offset);
        }

        return aidArray;
    }

    /**
     *  Get bytes for input string
     */
    public static int getByteArrayForString(String number, byte[] outputArray, int offset) {

        // Writes one byte per digit pair starting at offset and returns the next free offset. An
        // odd length throws before anything is written.
        int length = number.length();

        if(length % 2 != 0) {
            Logger.debug("Invalid hexadecimal number  " + number);
            throw new NumberFormatException();
        }

        int startIndex = 0;
        while(startIndex < number.length()) {
            String smallNumber = number.substring(startIndex, startIndex + 2);
            // The cast keeps the low 8 bits, so "FF" (255) is stored as -1.
            outputArray[offset++] = (byte)Integer.parseInt(smallNumber, 16);
            startIndex += 2; 
        }

        return offset;
    }



    /**
     * Converts the bytes to a hex string.
     *
     * @param input Array of bytes
     * @return A string of hex representation of bytes.
     */
    public static  String getStringForByteArray(byte[] input) {
        StringBuffer sb = new StringBuffer();

        for(byte num : input) {
            // Pads so every byte yields two characters; 0x0A becomes "0a", not "a".
            if((0xFF&num) < 16)
                sb.append("0");
            sb.append(Integer.toHexString(0xFF&num));
        }

        return sb.toString().toLowerCase();
    }

    /**
     * Calculates the AID broadcast URI for a given applet AID
     * @param aid The AID of the applet for which a broadcast URI is needed.
     * @return the applet's broadcast URI.
     */
	public static String getURIForAID(AID aid) {
		StringBuffer sb = new StringBuffer();
		// 16 bytes holds the largest AID: a 5-byte RID plus an 11-byte PIX.
		byte[] aidBytes = new byte[16];
		NativeMethods.transferOwnershipUsingSecondObject(aidBytes, aid);
		int aidLength = aid.getBytes(aidBytes,(short)0);
		sb.append(aidAuthority);
		for(int i = 0; i < aidLength; i++){
			int num = aidBytes[i] & 0xff;
			// Pads so every byte yields two characters; 0x0A becomes "0A", not "A".
			if(num < 16)
				sb.append("0");
			sb.append(Integer.toHexString(num).toUpperCase());
			// Index 4 is the last RID byte, so the RID/PIX separator goes after it.
			if(i == 4)
				sb.append("/");
		}
		// A 5-byte AID has no PIX, so the URI ends in "/-", e.g. "//aid/A000000001/-".
		if(aidLength == 5)
			sb.append("-");
		String uri = sb.toString();
		// The string is handed to the previous context so that the caller receives it.
		return (String)NativeMethods.transferOwnershipToPreviousContext(uri);
	}

	public static AID getAIDForURI(String uri) {
		byte[] aidBytes = getAIDAsByteArray(uri);
    	// The byte array is made globally accessible before it is wrapped in the AID.
    	NativeMethods.setGloballyAccessible(aidBytes);
		return new AID(aidBytes,(short)0,(byte)aidBytes.length);
	}
}
