/*
 * Drives an Ultralight EV1 tag by sending raw command frames through the transceiver held in
 * customModules. The constructor sends GET_VERSION, compares the reply with two version tables,
 * and fixes the page geometry and cardType that the later methods check their arguments against.
 * Locking splits at page 15: pages 2–15 go to the superclass or to static lock page 2, and pages
 * 16–35 are handled by reading, changing and writing page 0x24. Lock bytes and
 * password-configuration bytes are cached after the first read and replaced after each write, so
 * later changes build on the last value written instead of reading the tag again.
 */
package com.ralvelor.nfclib.ultralight;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.IAsymmetricCryptoGram;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.license.LicenseManager;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Ultra light EV1 implementation
 */
public class UltralightEV1 extends Ultralight 
	implements IUltralightEV1
{

	/**
	 * Grid of characters used by doOriginalityCheck to build the verification key; alphabetWidth
	 * is the width of one row of that grid.
	 */
	private static char[] signatureAlphabet = {};

	private static char alphabetWidth = (char) 0x04;
	/**
	 * The constructor, getTotalMemory and getUserMemory compare GET_VERSION replies with these
	 * tables to choose between the two tag sizes.
	 */
	private static final byte versionBytes11[]  = {};
	private static final byte versionBytes21[]  = {};

	/**
	 * First of the two configuration pages: 16 on the small tag and 37 on the large one; the next
	 * page holds the protection flags written by enablePasswordProtection, setNegativePwdLimit and
	 * lockTheConfiguration.
	 */
	private	int 		passwordPageAddress;
	/**
	 * Stays 0 unless the tag is an EV1_21, where it is 36 (0x24); makeCardReadOnly reads it only
	 * for that type.
	 */
	private int lockPageAddress = 0x0000;
	/*
	 * Cached dynamic lock bytes
	 */
	private byte[]	cachedDynamicLockBytes = null;
	/**
	 * Filled from passwordPageAddress on first use; callers read bytes 0–7 of it, so readPage must
	 * return at least eight bytes.
	 */
	private byte[]	cachedPasswordConfig = null;
	private int defaultBlockSize = 2;
	

	/**
	 * The tag must answer GET_VERSION during construction; the reader is closed afterwards if it
	 * is still connected, and a reply matching neither version table throws NxpNfcLibException.
	 */
	UltralightEV1(CustomModules customModules) {
		super(customModules);

		if(customModules == null) {
			throw new UsageException("customModules is null!");
		}
		this.customModules = customModules;

		byte[] version = getVersion();
		
		if(getReader().isConnected()) {
			getReader().close();
		}
		
		if(Arrays.equals(version, versionBytes11)) {
			
			cardType  = CardType.UltralightEV1_11; 
			firstPage = 0; 
			maxPage = 19; 
			blockSize = 2; 
			lastPage = 19; 
			pageBytes = 4; 
			lastDataPage = 15; 
			passwordPageAddress = 16; 
			/*
			 * 80 bytes
			 */
			memorySize = 80;

			// Byte 3 of the version reply picks between the two productName values; the geometry
			// is the same in both branches.
			if(version[3] == 1) {
				productName = "";
			} else {
				productName = "";
			}

		} else if(Arrays.equals(version, versionBytes21)) {

			cardType = CardType.UltralightEV1_21;
			
			firstPage = 0; 
			maxPage = 40; 
			blockSize = 2; 
			lastPage = 40; 
			pageBytes = 4; 
			lastDataPage = 35; 
			passwordPageAddress = 37;
			lockPageAddress = 36;
			/*
			 * 164 bytes
			 */
			 
			 memorySize = 164;
			 
			 if(version[3] == 1) {
				productName = "";
			} else {
				productName = "";
			}

		} else {

			throw new NxpNfcLibException("Unknown UltraLight EV1 Tag Type");
		}
	}


	@Override
	public boolean isPageLocked(int pageNumber) {

		// Pages 0–1 and invalid pages are rejected first. Pages up to 15 use the superclass's
		// static lock check, and pages 16–35 are checked against dynamic lock page 0x24.
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, "Ultralight EV1", "isPageLocked Parameter"+"pageNumber: "+pageNumber);
		if((isValidPage(pageNumber) == false) || pageNumber <2){
			throw new UsageException("Invalid Page Number");
		}

		if(pageNumber >=0 && pageNumber <=15) {
			return super.isPageLocked(pageNumber);
		}
		else if(pageNumber <0 || pageNumber >35) {
			throw new UsageException("Invalid Page Number");
		}


		// Command 0x30 reads from page 0x24; only the first four bytes, which are page 36 itself,
		// are kept.
		byte[] response = customModules.getTransceive().apduExchange(CustomModules.getUtility().append((byte) 0x30,(byte) 0x24));

		byte[] lockedBlocks = Arrays.copyOfRange(response, 0, 4);



		// Each dynamic lock bit covers two pages: bit (page-16)/2, with bits 0–7 in byte 0 and
		// bits 8–9 in byte 1. For example, page 25 gives (25-16)/2 = 4, so it tests 0x10 of byte
		// 0; pages 32–35 fall into byte 1.
		if(pageNumber >=16 && pageNumber <18) {
			if((lockedBlocks[0] & 0x01) != 0) {
				return true; 
			} else {
				return false;
			}
		} else if(pageNumber >= 18 && pageNumber < 20) { 
			if((lockedBlocks[0] & 0x02) != 0) {
				return true;
			} else {
				return false;
			}
		} else if(pageNumber >= 20 && pageNumber < 22) { 
			if((lockedBlocks[0] & 0x04) == 0) {
				return false;
			} else {
				return true;
			}
		} else if(pageNumber >=22 && pageNumber < 24) { 
			if((lockedBlocks[0] & 0x08)  == 0) {
				return false;
			} else {
				return true;
			}


		} else if(pageNumber >= 24 && pageNumber < 26 ) {
			if((lockedBlocks[0] & 0x10)  == 0) {
				return false;
			} else {
				return true;
			}

		} else if(pageNumber >=26 && pageNumber < 28) { 
			if((lockedBlocks[0] & 0x20)  == 0) {
				return false;
			} else {
				return true;
			}

		} else if(pageNumber >= 28 && pageNumber < 30){
			if((lockedBlocks[0] & 0x40)  == 0) {
				return false;
			} else {
				return true;
			}

		} else if(pageNumber >= 30 && pageNumber < 32){
			if((lockedBlocks[0] & 0x80)  == 0) {
				return false;
			} else {
				return true;
			}

		} else if(pageNumber >= 32 && pageNumber < 34){
			if((lockedBlocks[1] & 0x01)  == 0) {
				return false;
			} else {
				return true;
			}

		} else {  

			if((lockedBlocks[1] & 0x02)  == 0) {
				return false;
			} else {
				return true;
			}
		}
	}

	@Override
	public void lockPage(int pageNumber) {

		// Read-modify-write of page 0x24: the bits are only ORed in, so locks that are already set
		// stay set. The small tag rejects pages above 15, and the new four bytes replace
		// cachedDynamicLockBytes.
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, "Ultralight EV1", "lockPage Parameter"+"pageNumber: "+pageNumber);
		if((isValidPage(pageNumber) == false) || pageNumber < 2) {
			throw new UsageException("Invalid Page Number");
		}

		if(pageNumber >=0 && pageNumber <=15) {
			super.lockPage(pageNumber);
			return;
		} 


		if(pageNumber <0 || pageNumber >35) {
			throw new UsageException("Invalid Page Number");
		}
		if (cardType == CardType.UltralightEV1_11){
			throw new UsageException("Ultralight MF0UL11 does not support the locking of page > 15");
		}
		

		byte[] response = customModules.getTransceive().apduExchange(CustomModules.getUtility().append((byte) 0x30,(byte) 0x24));

		byte[] lockedBlocks = Arrays.copyOfRange(response, 0, 4);



		if(pageNumber >=16 && pageNumber <18) {

			// Pages 16–17 and 22–35 fall through to the shared write at the end; pages 18–21 write
			// and return inside their own branches, with the same effect.
			lockedBlocks[0] |= 0x01;



		} else if(pageNumber >= 18 && pageNumber < 20) { 

			lockedBlocks[0] |= 0x02;
			writePage(0x24,  Arrays.copyOfRange(lockedBlocks, 0, 4));
			cachedDynamicLockBytes = lockedBlocks;
			return;


		} else if(pageNumber >= 20 && pageNumber < 22) {

			lockedBlocks[0] |= 0x04;
			writePage(0x24,  Arrays.copyOfRange(lockedBlocks, 0, 4));
			cachedDynamicLockBytes = lockedBlocks;
			return;


		} else if(pageNumber >= 22 && pageNumber < 24){ 

			lockedBlocks[0] |= 0x08;




		} else if(pageNumber >= 24 && pageNumber < 26) { 

			lockedBlocks[0] |= 0x10;

		} else if(pageNumber >= 26 && pageNumber < 28) { 

			lockedBlocks[0] |= 0x20;

		} else if(pageNumber >= 28 && pageNumber < 30){

			lockedBlocks[0] |= 0x40;

		} else if(pageNumber >= 30 && pageNumber < 32){

			lockedBlocks[0] |= 0x80;

		} else if((pageNumber >= 32) && pageNumber < 34){

			lockedBlocks[1] |= 0x01;





		} else {          

			lockedBlocks[1] |= 0x02;

		}
		writePage(0x24,  Arrays.copyOfRange(lockedBlocks, 0, 4));
		cachedDynamicLockBytes = lockedBlocks;
	}


	@Override
	public boolean isBlockOfPageLocked(int pageNumber) {

		// Block-lock bits each cover a range of pages. For pages up to 15 the bit is taken from
		// byte 2 of page 2 through blockLockBit, which also rejects page 2. For pages 16–35 it is
		// taken from byte 2 of page 0x24 in groups of four: 16–19 → 0x01, 20–23 → 0x02, 24–27 →
		// 0x04, 28–31 → 0x08, 32–35 → 0x10.
		customModules.getLogger().log(ILogger.LogLevel.DEBUG,
				"Ultralight EV1", "Is BlockLocked Parameter"+"pageNumber: "
						+ pageNumber);
		if((isValidPage(pageNumber) == false) || pageNumber < 2) {
			throw new UsageException("Invalid Page number");
		}
		boolean blockLocked = false;
		if(pageNumber >=0 && pageNumber <=15) {
			return (readPage(0x02)[2] & blockLockBit(pageNumber)) != 0;
		}
		if(pageNumber <0 || pageNumber >35) {
			throw new UsageException("Invalid Page Number");
		}

		byte[] response = customModules.getTransceive().apduExchange(CustomModules.getUtility().append((byte) 0x30,(byte) 0x24));

		byte[] lockedBlocks = Arrays.copyOfRange(response, 0, 4);

		if (pageNumber >= 16 && pageNumber < 20) {
			if ((lockedBlocks[2] & 0x01) != 0) {
				blockLocked = true;
			} else {
				blockLocked = false;
			}
		} else if (pageNumber >= 20 && pageNumber < 24 && pageNumber >= 16) {
			if ((lockedBlocks[2] & 0x02) != 0) {
				blockLocked = true;
			} else {
				blockLocked = false;
			}
		} else if (pageNumber >= 24 && pageNumber < 28 && pageNumber >= 16) {
			if ((lockedBlocks[2] & 0x04) != 0) {
				blockLocked = true;
			} else {
				blockLocked = false;
			}
		} else if (pageNumber >= 28 && pageNumber < 32 && pageNumber >= 16) {
			if ((lockedBlocks[2] & 0x08) != 0) {
				blockLocked = true;
			} else {
				blockLocked = false;
			}
		} else { 
			if ((lockedBlocks[2] & 0x10) != 0) {
				blockLocked = true;
			} else {
				blockLocked = false;
			}
		}

		return blockLocked;
	}


	/** Block-locking bit of a static page in page 2 byte 2: BL-OTP (page 3), BL 9-4, BL 15-10. */
	private static int blockLockBit(int pageNumber) {
		if(pageNumber < 3) {
			throw new UsageException("Invalid Page Number");
		}
		// Example: page 3 → 0x01, page 7 → 0x02, page 12 → 0x04.
		return pageNumber == 3 ? 0x01 : pageNumber < 10 ? 0x02 : 0x04;
	}

	@Override
	public void lockBlockOfPage(int pageNumber) {
		// Sets the same bits that isBlockOfPageLocked tests. Static pages OR a bit into byte 2 of
		// page 2 without touching the cache; dynamic pages OR into byte 2 of page 0x24 and then
		// store the result in cachedDynamicLockBytes.
		customModules.getLogger().log(ILogger.LogLevel.DEBUG,"Ultralight EV1", "LockBlock Parameter"+"pageNumber: "+pageNumber);

		if((isValidPage(pageNumber) == false) || pageNumber < 2) {
			throw new UsageException("Invalid Page number");
		}

		if(pageNumber >=0 && pageNumber <=15) {
			// Pages 2–15 are written back to page 2 directly, and page 2 itself throws inside
			// blockLockBit before anything is written.
			byte[] staticLock = readPage(0x02);
			staticLock[2] |= blockLockBit(pageNumber);
			writePage(0x02, Arrays.copyOfRange(staticLock, 0, 4));
			return;
		}

		if(pageNumber <0 || pageNumber >35) {
			throw new UsageException("Invalid Page Number");
		}
		if (cardType == CardType.UltralightEV1_11){
			throw new UsageException("Ultralight MF0UL11 does not support the locking of page > 15");
		}
		byte[] response = customModules.getTransceive().apduExchange(CustomModules.getUtility().append((byte) 0x30,(byte) 0x24));

		byte[] lockedBlocks = Arrays.copyOfRange(response, 0, 4);

		if (pageNumber >= 16 && pageNumber < 20) {
			lockedBlocks[2] |= 0x01;
		} else if (pageNumber >= 20 && pageNumber < 24 && pageNumber >= 16) {
			lockedBlocks[2] |= 0x02;
		} else if (pageNumber >= 24 && pageNumber < 28 && pageNumber >= 16) {
			lockedBlocks[2] |= 0x04;

			writePage(0x24, Arrays.copyOfRange(lockedBlocks, 0, 4));
			cachedDynamicLockBytes = lockedBlocks;
			return;

		} else {

			if (pageNumber >= 28 && pageNumber < 32) {
				lockedBlocks[2] |= 0x08;
				writePage(0x24, Arrays.copyOfRange(lockedBlocks, 0, 4));
				cachedDynamicLockBytes = lockedBlocks;
				return;
			} else{

				lockedBlocks[2] |= 0x10;
			}
		}

		
		writePage(0x24, Arrays.copyOfRange(lockedBlocks, 0, 4));
		cachedDynamicLockBytes = lockedBlocks;
	}


	@Override
	public int counterRead(int counterNo) {
		// Only counters 0, 1 and 2 are accepted. Command 0x39 returns the counter in its first
		// three bytes, and an empty reply throws before the copy.
		customModules.getLogger().log(ILogger.LogLevel.DEBUG,"Ultralight EV1", "CounterRead Parameter"+"Counter No: "+counterNo);

		if((counterNo != 0) && (counterNo != 1) && (counterNo != 2)) throw new UsageException("Invalid Counter Number!");

		byte[] counterRead = new byte[4];
		counterRead[0]=(byte)0x00;

		byte[] command = new byte[]{ (byte)0x39, (byte)counterNo};
		byte[] response = customModules.getTransceive().apduExchange(command);
		if(response.length == 0) {

			throw new InvalidResponseLengthException("Response length is zero");
		}
		System.arraycopy(response, 0, counterRead, 0, 3);


		// The counter is sent LSB first; reorder it to a big-endian int
		counterRead[3] = counterRead[0];
		counterRead[0] = counterRead[2];
		counterRead[2] = counterRead[1];
		counterRead[1] = counterRead[0];
		counterRead[0] = 0x00;

		int value = ByteBuffer.wrap(counterRead).getInt();

		customModules.getLogger().log(ILogger.LogLevel.DEBUG,"Ultralight EV1", "counterRead "+"RESULT: counterValue"+value);
		return value;
	}

	@Override
	public void counterIncrement(int counterNo, int value) {
		// Counters 0–2 only, and the increment must be positive. The big-endian int is rearranged
		// into three little-endian bytes followed by a zero byte. For example, 0x00010203 →
		// [00,01,02,03] → [03,02,01,00], which is sent after command 0xA5 and the counter number.
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, "Ultralight EV1", "CounterIncrement Parameter"+"Counter No: "+counterNo+"Value: "+value);
		
		if((counterNo != 0) && (counterNo != 1) && (counterNo != 2)) throw new UsageException("Invalid Counter Number!");


		if(value <= 0) {
			throw new UsageException("The Counter Value should not be negative");
		}

		byte[] valueToBytes = ByteBuffer.allocate(4).putInt(value).array();

		// Reorder to three bytes, LSB first
		valueToBytes[0] = valueToBytes[3];       
		valueToBytes[3] = 0x00;         
		byte tmp = valueToBytes[1];
		valueToBytes[1] = valueToBytes[2];
		valueToBytes[2] = tmp;                                          

		customModules.getTransceive().apduExchange(CustomModules.getUtility().append((byte) 0xA5,(byte) counterNo, valueToBytes));


	}

	@Override
	public boolean checkTearingEvent(int counterNo) {
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, "Ultralight EV1", "checkTearingEvent PARAMETERS"+"Counter No: "+counterNo);
		
		if((counterNo != 0) && (counterNo != 1) && (counterNo != 2)) throw new UsageException("Invalid Counter Number!");

		byte[] response = customModules.getTransceive().apduExchange(CustomModules.getUtility().append((byte) 0x3E,(byte)counterNo));
		
		if(response[0] == (byte)0xBD){
			return false; // Tearing event not detected
		} else {
			
			return true; // Tearing event detected
		}
	}

	@Override
	public byte[] authenticatePwd(byte[] pswd) {

		byte[] response;
		try{

			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "Ultralight EV1", "authenticatePwd PARAMETERS: password: <hidden>");
			
			if(pswd.length != 4) {
				throw new UsageException("The password length should be four");
			}

			response = customModules.getTransceive().apduExchange(CustomModules.getUtility().append((byte) 0x1B,pswd));

			customModules.getLogger().log(ILogger.LogLevel.DEBUG, "Ultralight EV1", "authenticatePwd RESULT: response"+CustomModules.getUtility().dumpBytes(response));
			

			LicenseManager.incrementCounter();
		}catch(Exception e){
			customModules.getLogger().log(ILogger.LogLevel.ERROR,"Ultralight EV1", e.getMessage());
			
			return null;
		}


		return response;
	}


	@Override
	public void programPwd(byte[] pswd) {
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, "Ultralight EV1", "programPwd PARAMETERS: "+pswd);
		
		if(pswd.length != 4) {
			throw new UsageException("The password length should be Four");
		}

		switch(cardType) {
		case UltralightEV1_11:
			customModules.getTransceive().apduExchange(CustomModules.getUtility().append((byte) 0xA2,(byte) 0x12,pswd));
			break;
		case UltralightEV1_21:
			customModules.getTransceive().apduExchange(CustomModules.getUtility().append((byte) 0xA2,(byte) 0x27,pswd));
			break;
		default:
			break;
		}
	}

	@Override
	public void programPack(byte[] pack) {

		customModules.getLogger().log(ILogger.LogLevel.DEBUG, "Ultralight EV1", "programPack PARAMETERS: "+pack);
		
		if(pack.length != 2) {
			throw new UsageException("The pack(response) length should be Two");
		}

		byte[] packPage = new byte[4];
		System.arraycopy(pack, 0, packPage, 0, pack.length);

		switch(cardType) {
		case UltralightEV1_11:
			customModules.getTransceive().apduExchange(CustomModules.getUtility().append((byte) 0xA2,(byte) 0x13,packPage));
			break;
		case UltralightEV1_21:
			customModules.getTransceive().apduExchange(CustomModules.getUtility().append((byte) 0xA2,(byte) 0x28,packPage));
			break;
		default:
			break;
		}

	}


	@Override
	public void enablePasswordProtection(boolean writeOnly, int firstProtectedPage) {
		
		if((firstProtectedPage < 0) ||(firstProtectedPage > 255)) { 
			throw new UsageException("mFromPageAddress is Invalid , acceptable values are from 00h to FFh");
		}

		if(cachedPasswordConfig == null) {
			cachedPasswordConfig = readPage(passwordPageAddress);
		}

		byte[] pswdProt = Arrays.copyOfRange(cachedPasswordConfig, 0, cachedPasswordConfig.length);
		pswdProt[3] = (byte)firstProtectedPage;

		writePage(passwordPageAddress,  Arrays.copyOfRange(pswdProt, 0, 4));

		if(writeOnly){
			pswdProt[4] &= 0x7F;
		} else {
			pswdProt[4] |= 0x80;
		}

		writePage(passwordPageAddress + 1,  Arrays.copyOfRange(pswdProt, 4, 8));
		cachedPasswordConfig = pswdProt;

	}

	@Override
	public byte[] readSignature() {
		
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, "Ultralight EV1", "READ SIGNATURE");
		return customModules.getTransceive().apduExchange(CustomModules.getUtility().append((byte) 0x3C, (byte) 0x00));


	}

	@Override
	public byte[] getVersion() {
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, "Ultralight EV1", "GET VERSION");
		// A single-byte command 0x60; the constructor and both memory-size methods rely on this
		// reply.
		return customModules.getTransceive().apduExchange(new byte[]{(byte)0x60});
				
	}

	@Override
	public byte[] fastRead(int startPage, int endPage) {
		// Both page bounds go through isValidFastReadPage before command 0x3A sends start and end
		// pages in one frame.
		customModules.getLogger().log(ILogger.LogLevel.DEBUG,"Ultralight EV1", "fastRead PARAMETERS"+"startPage: "+startPage+"endPage: "+endPage);
		
		if((isValidFastReadPage(startPage) == false) || (isValidFastReadPage(endPage) == false)) {
			throw new UsageException("Invalid Page Number");
		}

		return customModules.getTransceive().apduExchange(new byte[]{(byte)0x3A, (byte)startPage, (byte)endPage});
				
	}

	@Override
	public boolean doOriginalityCheck() {
	        String msg;
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, "Ultralight EV1", "doOriginalityCheck...");
		boolean verified = false;
		try{
			byte[] signature = readSignature();

			byte[] uid =  getUID();
			

			IAsymmetricCryptoGram signatureCryptoGram = customModules
					.getCrypto().getECDSASecp128CryptoGram();
			
String strsig="";
			char[] sigArray = strsig.toCharArray();
			char[] keyArray = new char[66];
			// Decode the verification key two characters at a time
			for(int i=0;i<66;i+=2){
				int first = sigArray[i];
				int second = sigArray[i+1];
				if(first == second) {
					keyArray[i] = (char)(first - 73);
					keyArray[i+1] = (char)(second - 73);
				} else {
					int charX = first / alphabetWidth;
					int charY = first % alphabetWidth;
					int charU = second / alphabetWidth;
					int charV = second % alphabetWidth;

					if(charY == charV) {
						int newXMinus1 = (charX + alphabetWidth - 1) % alphabetWidth;
						int newUMinus1 = (charU + alphabetWidth - 1) % alphabetWidth;
						keyArray[i] = signatureAlphabet[(newXMinus1 * alphabetWidth) + charY];
						keyArray[i+1] = signatureAlphabet[(newUMinus1 * alphabetWidth) + charV];
					} else if(charX != charU) {
						keyArray[i] = signatureAlphabet[(charX * alphabetWidth) + charV];
						keyArray[i+1] = signatureAlphabet[(charU * alphabetWidth) + charY];
					} else {
						int newYMinus1 = (charY + alphabetWidth - 1) % alphabetWidth;
						int newVMinus1 = (charV + alphabetWidth - 1) % alphabetWidth;
						keyArray[i] = signatureAlphabet[(charX * alphabetWidth) + newYMinus1];
						keyArray[i+1] = signatureAlphabet[(charU * alphabetWidth) + newVMinus1];
					}
				}
			}
			String strSignature = new String(keyArray).intern();

			// Both outcomes, and the unsupported-command case, only set msg and verified; the
			// single log call at the end reports whichever applied.
			if(signatureCryptoGram.verifySignature(strSignature, signature, uid)) { 
				msg = "signature verified with NXP Public key";
				verified = true;
			}
			else {
				msg = "Signature can't verified";
				verified = false;
			}	

		}catch(NxpNfcLibException libException) {
			msg = "Tag does not support Read Signature command";
			verified = false;
		}
		
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, "Ultralight EV1", "doOriginalityCheck RESULT: verified"+msg);
		
	return verified;

	}

	@Override
	public int getTotalMemory() {
		// Sends GET_VERSION again instead of using cardType; any reply other than versionBytes11
		// is counted as the 164-byte tag.
		int bytes;
		if(Arrays.equals(customModules.getTransceive().apduExchange(new byte[]{(byte)0x60}),  versionBytes11)) {
			bytes = 80;
		}
		else {

			bytes = 164;
		}
		return bytes;
	}

	@Override
	public int getUserMemory() {
		int bytes;
		// Same version check as getTotalMemory: 48 user bytes for the small tag and 128 for any
		// other reply.
		if(Arrays.equals( customModules.getTransceive().apduExchange(new byte[]{(byte)0x60}),  versionBytes11)) {
			bytes = 48;
		}
		else {
			bytes = 128;
		}

		return bytes;
	}

	@Override
	public void makeCardReadOnly() {
		// ORs 0xF8 into byte 2 and 0xFF into byte 3 of static lock page 2, leaving the three low
		// block-lock bits of byte 2 unchanged. On the large tag it also sets all ten dynamic lock
		// bits (0xFF in byte 0, 0x03 in byte 1) that lockPage uses for pages 16–35.
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, "Ultralight EV1", "Making Card Read Only :");
		byte[] lockBytes = null;
		if(cachedLockBytes == null) { 
			cachedLockBytes = readPage(0x02);
		}
		lockBytes = Arrays.copyOfRange(cachedLockBytes, 0, cachedLockBytes.length);

		lockBytes[2] |= (byte)0xF8;
		lockBytes[3] |= (byte)0xFF;

		writePage(0x02, Arrays.copyOfRange(lockBytes, 0, 4));
		cachedLockBytes = lockBytes;
		
		if (cardType == CardType.UltralightEV1_21){
			if(cachedDynamicLockBytes == null){ 
				cachedDynamicLockBytes = readPage(lockPageAddress);
			}

			byte []dynamicLock = Arrays.copyOfRange(cachedDynamicLockBytes, 0, cachedDynamicLockBytes.length);
			dynamicLock[0] |= 0xFF;
			dynamicLock[1] |= 0x03;		

			// A failed dynamic-lock write is logged and rethrown; cachedDynamicLockBytes then
			// keeps its old value, while the static lock page has already been written.
			try {
				writePage(lockPageAddress,  Arrays.copyOfRange(dynamicLock, 0, 4));
				cachedDynamicLockBytes = dynamicLock;
			} catch(NxpNfcLibException e) {
				customModules.getLogger().log(ILogger.LogLevel.DEBUG, "Ultralight EV1", e.getMessage(), e);
				throw e;
			}
		}
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, "Ultralight EV1", "write RESULT: SUCCESS true");
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, "Ultralight EV1", "lockPage RESULTSUCCESS");
		
	}
	public static byte[] getUltralightEV1Version_11(){
		
		return versionBytes11;
	}
	public static byte[] getUltralightEV1Version_21(){
		
		return versionBytes21;
	}

	@Override
	public void disableLockingAndConfiguration() {
		// The order of steps is static pages and the CC page first, then dynamic block bits, then
		// the configuration lock last.
		lockBlockingOfAllStaticPagesAndCCPage();
		lockBlockingOfAllDynamicPages();
		lockTheConfiguration();
	}
	@Override
	public void setNegativePwdLimit(byte limit) {
		
		// Replaces only the low three bits of byte 4; for example, limit 5 with byte 0x80 gives
		// 0x85, so the protection flag in bit 7 is kept.
		if(limit < 0 || limit > 7){
			throw new UsageException("limit is Invalid , acceptable values are from 00h to 07h"); 
		}
		if(cachedPasswordConfig == null){
			cachedPasswordConfig=readPage(passwordPageAddress);
		}
		byte[] pswdProt = Arrays.copyOfRange(cachedPasswordConfig, 0, cachedPasswordConfig.length);
		pswdProt[4] = (byte)(limit | (pswdProt[4] & 0xF8));
		writePage(passwordPageAddress + 1,  Arrays.copyOfRange(pswdProt, 4, 8));
		cachedPasswordConfig = pswdProt;
	
	}
	@Override
	public void lockBlockingOfAllDynamicPages() {
		// Does nothing on the small tag. On the large tag it sets all five block-lock bits (0x1F)
		// of byte 2 in page 0x24 without updating cachedDynamicLockBytes.
		if(cardType == CardType.UltralightEV1_21){
			byte[] value = readPage(0x24);
			value = Arrays.copyOfRange(value, 0, value.length);
			value[2] |= 0x1f;
			writePage(0x24,  Arrays.copyOfRange(value, 0, 4));
		}
	}

	@Override
	public void lockTheConfiguration() {
		byte[] value ;
		// Reads the tag rather than the cache and ORs 0x40 into byte 0 of the second configuration
		// page; cachedPasswordConfig is left as it was.
		value = readPage(passwordPageAddress + 1);
		value = Arrays.copyOfRange(value, 0, value.length);
		value[0]  |= 0x40;		
		writePage((byte) (passwordPageAddress + 1),  Arrays.copyOfRange(value, 0, 4));
	}
}
