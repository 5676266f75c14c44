/*
 * Decides whether 16 bytes of card data match a known clone signature: the data is ANDed with each
 * mask in turn, and the result is compared byte by byte against a table of signatures, each tagged
 * with a vendor name. The static initializer fills the shared signature map and mask list once, at
 * class load; detection only reads them. The first mask that yields a match logs the vendor and
 * ends the search with true. A second check looks only at the first byte of a given array.
 */
package com.ralvelor.nfclib.clonedetection;

import com.ralvelor.nfclib.exceptions.CloneDetectedException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.utils.NxpLogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Class for detecting Clone Card.
 * 
 */
public class ClassicCloneDetection {

	/**Masks for clone card Identification*/
	private static final byte[] maskA = {0x00,0x00,0x00,0x00,0x00,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,
		(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF};
	
	/**
	 * Each mask keeps a data byte where it holds 0xFF and clears it where it holds 0x00. All five
	 * masks clear bytes 0 to 4, and every signature has zeros there, so those bytes never decide a
	 * match.
	 */
	private static final byte[] maskB = {0x00,0x00,0x00,0x00,0x00,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,
		(byte) 0xFF,0x00,0x00,0x00,0x00,0x00,0x00,(byte) 0xFF};
	
	private static final byte[] maskC = {0x00,0x00,0x00,0x00,0x00,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,
		(byte) 0xFF,(byte) 0xFF,0x00,0x00,0x00,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF};
	
	private static final byte[] maskD = {0x00,0x00,0x00,0x00,0x00,(byte) 0xFF,0x00,(byte) 0xFF,
		0x00,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF};
	
	private static final byte[] maskE = {0x00,0x00,0x00,0x00,0x00,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,
		(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,0x00};
	
	/**FudanID clone Signature*/
	private static final byte[] fudanSigA = {0x00,0x00,0x00,0x00,0x00,0x20,0x04,0x00,
		(byte) 0x62,(byte) 0x63,(byte) 0x64,(byte) 0x65,(byte) 0x66,(byte) 0x67,(byte) 0x68,(byte) 0x69};
	
	/**
	 * Every signature is exactly 16 bytes, the same length as the masked target, which
	 * Arrays.equals requires before it compares contents.
	 */
	private static final byte[] fudanSigB = {0x00,0x00,0x00,0x00,0x00,0x08,0x04,0x00,
		(byte) 0x62,(byte) 0x63,(byte) 0x64,(byte) 0x65,(byte) 0x66,(byte) 0x67,(byte) 0x68,(byte) 0x69};
	
	private static final byte[] fudanSigC = {0x00,0x00,0x00,0x00,0x00,0x18,0x02,0x00,
		(byte) 0x46,(byte) 0x44,(byte) 0x53,(byte) 0x37,(byte) 0x30,(byte) 0x56,(byte) 0x30,(byte) 0x31};
	
	private static final byte[] fudanSigD = {0x00,0x00,0x00,0x00,0x00,0x08,0x04,0x00,
		(byte) 0x01,0x00,0x00,0x00,0x00,0x00,0x00,0x1D};
	
	/**TKS50 clone Signature*/
	private static final byte[] tks50SigA = {0x00,0x00,0x00,0x00,0x00,(byte)0x88,0x04,0x00,
		(byte) 0x85,0x00,0x00,0x00,0x00,0x00,0x00,0x00};
	
	private static final byte[] tks50SigB = {0x00,0x00,0x00,0x00,0x00,(byte)0x88,0x04,0x00,
		(byte) 0x85,0x00,(byte) 0xb4,0x2e,(byte) 0xf0,(byte) 0xbb,0x6a,(byte) 0xa8};
	
	/**Huahong clone Signature*/
	private static final byte[] huaHongSigA = {0x00,0x00,0x00,0x00,0x00,(byte)0x88,0x04,0x00,
		(byte) 0x85,0x00,0x00,0x00,0x04,0x13,0x45,0x01};

	private static final byte[] huaHongSigB = {0x00,0x00,0x00,0x00,0x00,(byte)0x08,0x04,0x00,
		(byte) 0x85,0x00,(byte) 0xaa,(byte) 0xbb,(byte) 0xcc,(byte) 0xdd,(byte) 0xee,(byte) 0xff};
	
	/**Giantec clone Signatures*/
	private static final byte[] giantecSigA = {0x00,0x00,0x00,0x00,0x00,0x18,0x02,0x00,
		(byte) 0x8f,0x56,0x70,0x1a,0x56,0x70,0x1a,0x01};
	
	private static final byte[] giantecSigB = {0x00,0x00,0x00,0x00,0x00,0x08,0x04,0x00,
		(byte) 0x69,(byte) 0x73,(byte) 0x73,(byte) 0x69,0x35,0x36,0x34,0x30};
	
	private static final byte[] giantecSigC = {0x00,0x00,0x00,0x00,0x00,0x08,0x04,0x00,
		(byte) 0x69,(byte) 0x73,(byte) 0x73,(byte) 0x69,0x35,0x36,0x35,0x30};

	/**quanray Electronics clone Signatures*/
	private static final byte[] quanraySigA = {0x00,0x00,0x00,0x00,0x00,0x08,0x04,0x00,
		(byte) 0x99,(byte) 0x81,(byte) 0x85,0x65,0x78,(byte) 0x82,0x65,(byte) 0x89};
	
	private static final byte[] quanraySigB = {0x00,0x00,0x00,0x00,0x00,0x08,0x04,0x00,
		0x00,0x00,0x00,0x00,0x00,(byte) 0x90,0x00,0x00};

	private static final byte[] quanraySigC = {0x00,0x00,0x00,0x00,0x00,0x30,0x00,0x00,
		(byte) 0xd3,0x48,0x00,0x00,0x00,0x00,0x00,0x00};
		
	private static final byte[] quanraySigD = {0x00,0x00,0x00,0x00,0x00,0x10,0x01,0x00,
		0x4f,0x48,0x00,0x00,0x00,0x00,0x00,0x00};
		
	
	
	/**Unknown clone Signatures*/
	private static final byte[] unknownSigA = {0x00,0x00,0x00,0x00,0x00,0x08,0x04,0x00,
		0x12,0x13,0x14,0x15,0x16,0x17,0x18,0x19};
	
	private static final byte[] unknownSigB = {0x00,0x00,0x00,0x00,0x00,(byte)0x85,0x2A,(byte)0x80,
		(byte) 0xCD,0x48,0x00,0x00,(byte) 0xE1,0x10,0x12,0x00};
	
	private static final byte[] unknownSigC = {0x00,0x00,0x00,0x00,0x00,0x08,0x04,0x00,
		0x23,0x56,0x00,0x00,0x00,0x11,(byte) 0xFF,(byte) 0xFF};
	
	private static final byte[] unknownSigD = {0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,
		0x00,0x48,0x00,0x00,(byte) 0xE1,0x10,0x12,0x00};
	
	private static final byte[] unknownSigE = {0x00,0x00,0x00,0x00,0x00,(byte) 0x80,(byte) 0x80,0x40,
		0x06,0x26,0x36,0x46,0x56,0x66,0x76,(byte) 0x86};
	
	private static final byte[] unknownSigF = {0x00,0x00,0x00,0x00,0x00,0x08,0x04,0x00,
		(byte) 0xb9,0x46,(byte) 0xb9,0x20,0x10,0x05,0x06,0x00};
	
	
	private static final byte[] unknownSigG = {0x00,0x00,0x00,0x00,0x00,(byte) 0x88,0x04,0x00,
		(byte) 0x46,(byte) 0x91,0x01,0x3e,0x3e,(byte) 0xed,(byte) 0xb4,(byte) 0xa6};
	
	private static final byte[] unknownSigH = {0x00,0x00,0x00,0x00,0x00,0x08,0x04,0x00,
		(byte) 0x98,0x42,0x44,0x34,0x41,0x42,0x4f,0x00};
	
	private static final byte[] unknownSigI = {0x00,0x00,0x00,0x00,0x00,(byte) 0x88,0x04,0x00,
		(byte) 0xC8,0x10,0x00,0x20,0x00,0x00,0x00,0x16};
	
	/**Map for Clone Signatures*/
	private static Map<byte[], String> cloneSignatures = new HashMap<byte[], String>();
	
	/**List for Masks*/
	private static ArrayList<byte[]> cardMasks = new ArrayList<byte[]>();

	static {
		// Keys are arrays, so the HashMap hashes and compares them by reference, not by content.
		// Lookups by content therefore go through the linear scan in detectCloneCard, and several
		// keys can share one vendor name.
		cloneSignatures.put(fudanSigA, "Fudan");
		cloneSignatures.put(fudanSigB, "Fudan");
		cloneSignatures.put(fudanSigC, "Fudan");
		cloneSignatures.put(fudanSigD, "Fudan");
		
		cloneSignatures.put(tks50SigA, "TKS50");
		cloneSignatures.put(tks50SigB, "TKS50");
		
		cloneSignatures.put(huaHongSigA, "HuaHong");
		cloneSignatures.put(huaHongSigB, "HuaHong");
		
		cloneSignatures.put(giantecSigA, "Giantec");
		cloneSignatures.put(giantecSigB, "Giantec");
		cloneSignatures.put(giantecSigC, "Giantec");
		
		cloneSignatures.put(quanraySigA, "Quanray Electronics");
		cloneSignatures.put(quanraySigB, "Quanray Electronics");
		cloneSignatures.put(quanraySigC, "Quanray Electronics");
		cloneSignatures.put(quanraySigD, "Quanray Electronics");
		
		cloneSignatures.put(unknownSigA, "Unknown");
		cloneSignatures.put(unknownSigB, "Unknown");
		cloneSignatures.put(unknownSigC, "Unknown");
		cloneSignatures.put(unknownSigD, "Unknown");
		cloneSignatures.put(unknownSigE, "Unknown");
		cloneSignatures.put(unknownSigF, "Unknown");
		cloneSignatures.put(unknownSigG, "Unknown");
		cloneSignatures.put(unknownSigH, "Unknown");
		cloneSignatures.put(unknownSigI, "Unknown");
				
		// List order sets the order in which masks are tried, so maskA is checked first and a
		// match under an earlier mask hides any later one.
		cardMasks.add(maskA);
		cardMasks.add(maskB);
		cardMasks.add(maskC);
		cardMasks.add(maskD);
		cardMasks.add(maskE);
		
	}

	/**
	 * This API can be used to check whether the Classic card is a Clone Card or no.
	 * The data is masked with each card mask and compared against the known clone signatures.
	 * @param data, is the 16 bytes of card data to be checked.
	 * @return True, if the card is a Clone Card.
	 * @throws CloneDetectedException 
	 */
	public static boolean detectCloneCard(byte [] data) throws CloneDetectedException {

		// Thrown before the try block, so this usage error reaches the caller instead of being
		// caught below. Data longer than 16 bytes is accepted, and bytes past index 15 are
		// ignored.
		if (data == null || data.length < 16) {
			throw new UsageException("Card data should contain at least 16 bytes");
		}
		boolean retVal = false;
		try {
			for (byte[] mask : cardMasks) {
				// A fresh target for each mask, so no bytes from the previous mask's result carry
				// over.
				byte[] targetAfterAnd = new byte[16];
				for (int index = 0; index < mask.length; index++) {
					targetAfterAnd[index] = (byte) (data[index] & mask[index]);
				}
				String vendor = "";
				for (byte[] signature : cloneSignatures.keySet()) {
					// A match needs the masked data to equal the signature in all 16 bytes. For
					// example, maskB clears bytes 9 to 14, so through maskB only a signature whose
					// bytes 9 to 14 are all 0x00 can match, whatever the card holds there.
					if (Arrays.equals(targetAfterAnd, signature)){
						// get works here only because signature is the same array object stored as
						// the key, not a different array with equal contents.
						vendor = cloneSignatures.get(signature);
						break;
					}
				}
				// Every name stored in the map has text, so vendor has text only after a signature
				// matched.
				if (!vendor.isEmpty()) {
					NxpLogUtils.d("Clone", vendor);
					retVal=true;
					// Stops at the first mask that matches; if none matches, retVal keeps its
					// initial false.
					break;
				}
			}
		}catch (Exception e) {
			// Any exception inside the loop is printed rather than thrown. Since retVal is set to
			// true only right before the break, the method then returns false.
			e.printStackTrace();
		}
		return retVal;
	}
	
	
	/**
	 * Returns true when the first byte of atr is anything other than 0x04, and false when it
	 * equals 0x04. A null or empty atr makes the index access throw.
	 */
	public static boolean checkNxpCard(byte [] atr) throws CloneDetectedException {
		boolean retVal = false;
		if(atr[0] != 0x04){
			retVal = true;
		}
		return retVal;
	}
}
