/*
 * Models NTAG213, 213F, 215, 216 and 216F cards on top of NTag210, with the constructor choosing
 * the memory size and the lock, dynamic-lock, config, password and pack page numbers by card type.
 * The configuration setters read the config page and the page after it, copy the bytes, change
 * bits, and write back only the page or pages they touched. Most of them go through
 * configPageCache, reading it on first use and replacing it after the write. makeCardReadOnly and
 * lockTheBlockingOfAllDynamicPages OR bits into the lock page and the dynamic lock page.
 * getCardDetails reports these fields together with the reader's protocol data.
 */
package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.util.Arrays;

/**
 * Extension of {@link NTag210} class to support NTAG213, NTAG213F, NTAG215,
 * NTAG216 and NTAG216F cards.
 */
public class NTag213215216 extends NTag210 implements INTag213215216 {

        /**
         * Shared static arrays that the getters below return directly, so every caller and every
         * instance gets the same array object.
         */
        private static final byte[] ntag213Config = new byte[]{};
        
        private static final byte[] ntag215Config = new byte[]{};
        
        private static final byte[] ntag216Config = new byte[]{};  
	
        private static final byte[] ntag213FConfig = new byte[]{};
        
        private static final byte[] spareConfig = new byte[]{};
        
	private static final byte[] ntag216FConfig= new byte[]{};
	
    /**
     * ORed into byte 0 of the dynamic lock page by makeCardReadOnly; the constructor never changes
     * it.
     */
    byte lockBits0 = (byte) 0xFF;

	/**
	 * ORed into byte 1 of the dynamic lock page; the constructor sets it to 0x0F for 213/213F,
	 * 0x00 for 215 and 0x3F for 216/216F.
	 */
	byte lockBits1 = (byte) 0x0F;

	/**
	 * Filled from page 2 on the first makeCardReadOnly call; that method's later write does not
	 * refresh it.
	 */
	private byte[] lockPageCache = null;	

	NTag213215216(CustomModules module, CardType cardType) {
	
		super(module);
		this.cardType = cardType;

		switch (cardType) {
		// Without a break, NTag213 sets its version here and then falls into the NTag213F geometry
		// below; the if at the end only overrides the version for NTag213F.
		case NTag213:	
				this.version=ntag213Config;
				this.deliveryType = "".trim();
				
		case NTag213F:				
				this.totalMemory = 180;
                                // Always yields 144, giving 36 user pages: lastUserPage = 4 + 36 -
                                // 1 = 39, and lastPage = 180 / 4 - 1 = 44.
                                this.userMemory = "144".length() > 0 ? Integer.valueOf("144") : 0;
				this.pageCount = (this.totalMemory/4);
                                this.userPageCount= (this.userMemory /4);
				this.firstUserPage=4;
				this.lastUserPage=(this.firstUserPage+this.userPageCount) - 1;
				this.lastPage=(this.totalMemory / 4)-1;												
				this.cardType = cardType;
				this.pagesPerDynamicLockBit = 2;
				this.lockPage = 2;
				this.lockBits1 = (byte)0x0F;
				this.dynamicLockPage = 40;
				this.pwdPage=43;
				this.packPage=44;
				this.configPage=41;
				if(cardType == CardType.NTag213F){
					version=ntag213FConfig;
					this.deliveryType = "".trim();
				}
				break;
		case NTag215:
				// 540 / 4 = 135 pages and 504 / 4 = 126 user pages, so lastUserPage = 129 and
				// lastPage = 134.
				this.totalMemory = 540;
                                this.userMemory = 504;
				this.pageCount = (this.totalMemory / 4);
                                this.userPageCount= (this.userMemory /4);
				this.firstUserPage=4;
				this.lastUserPage=(this.firstUserPage+this.userPageCount) - 1;
				this.lastPage=(this.totalMemory / 4)-1;												
				this.cardType = cardType;
				this.pagesPerDynamicLockBit = 16;
				this.lockPage = 2;
				this.lockBits1 = (byte)0x00;
				this.dynamicLockPage = 130;
				this.pwdPage=133;
				this.packPage=134;
				this.configPage=131;
				this.version=ntag215Config;
				this.deliveryType = "".trim();
				break;
		// Falls through into NTag216F just as NTag213 does; 924 / 4 = 231 pages and 888 / 4 = 222
		// user pages give lastUserPage 225 and lastPage 230.
		case NTag216:
				this.version=ntag216Config;
				this.deliveryType = "".trim();
				
		case NTag216F:
				this.totalMemory = 924;
				this.userMemory = 888;
				this.pageCount = (this.totalMemory / 4);
                                this.userPageCount= (this.userMemory /4);
				this.firstUserPage=4;
				this.lastUserPage=(this.firstUserPage+this.userPageCount) - 1;
				this.lastPage=(this.totalMemory / 4)-1;												
				this.cardType = cardType;
				this.pagesPerDynamicLockBit = 16;
				this.lockPage = 2;
				this.lockBits1 = (byte)0x3F;
				this.dynamicLockPage = 226;
				this.pwdPage=229;
				this.packPage=230;
				this.configPage=227;
				if(cardType == CardType.NTag216F){
					version=ntag216FConfig;
					this.deliveryType = "".trim();
				}
		}

	}
	
	static byte[] getNtag213Config(){
		return ntag213Config;
		}
	static byte[] getNtag215Config(){
		return ntag215Config;
		}
	static byte[] getNtag216Config(){
		return ntag216Config;
		}
	static byte[] getNtag213FConfig(){
		return ntag213FConfig;
		}
	static byte[] getSpareConfig(){
		return spareConfig;
		}
	static byte[] getNtag216FConfig(){
		return ntag216FConfig;
		}
	
	@Override
	public NTag210.CardDetails getCardDetails() {
		final NTag210.CardDetails cardInfo = new NTag210.CardDetails();
		cardInfo.userMemory = userMemory;
		cardInfo.totalMemory = totalMemory;
		cardInfo.version = version;
		cardInfo.cardName = this.cardType.getTagName();
		cardInfo.deliveryType = this.deliveryType;
		cardInfo.vendorID = 4;
		// uid, atqa, sak and maxTransceiveLength keep their CardDetails defaults when the reader
		// has no protocol details.
		ProtocolDetails protocolDetails = getReader().getProtocolDetails();
		if (protocolDetails != null) {
			cardInfo.uid = protocolDetails.uid;
			cardInfo.atqa = protocolDetails.atqa;
			cardInfo.sak = protocolDetails.sak;
			cardInfo.maxTransceiveLength = protocolDetails.maxTransceiveLength;
		}
		return cardInfo;
	}

	/**
	 * Reads Counter value from NTAG21X card
	 * 
	 * @return Counter value
	 */
	@Override
	public int counterRead() {
		// Sends a two-byte command and converts the whole response to an int with the shared
		// utility.
		byte[] response = transceive(new byte[] { (byte) 0x39, (byte) 0x02 });
		return CustomModules.getUtility().bytesToInt(response);
	}

	/**
	 * Enables the card counter
	 * 
	 * @param value
	 *            true will enable the counter, false will disable the counter
	 */
	@Override
	public void enableCounter(boolean value) {
		// The code indexes bytes 4 to 7 as the page after configPage, so the read must return at
		// least two pages.
		if (configPageCache == null)
			configPageCache = readPage(configPage);
		// Changes go to a copy, so if writePage throws, the cache keeps the bytes that are really
		// on the card.
		byte[] memory = Arrays.copyOfRange(configPageCache, 0, configPageCache.length);
		if (value) {
			// Bit 4 of byte 4 sets the flag; the mask 0xEF clears only that bit. Only the second
			// config page is written.
			memory[4] = (byte) (memory[4] | 0x10);
		} else {
			memory[4] = (byte) (memory[4] & 0xEF);
		}
		writePage(configPage + 1, Arrays.copyOfRange(memory, 4, 8), true);
		configPageCache = memory;
	}

	@Override
	public void enableMirroring(NTag210.MirrorType type, int page, byte position) {
		// The check runs before any card access, so an invalid position causes no read or write.
		if (position > 3 || position < 0) {
			throw new UsageException("Byte Position in a mirror page should be between 0 and 3");
		}

		int noOfByteToBeReturnedToMirror = 0;
		if (configPageCache == null)
			configPageCache = readPage(configPage);
		byte[] memory = Arrays.copyOfRange(configPageCache, 0, configPageCache.length);

		switch (type) {
		case UID_ASCII_MIRROR:
			noOfByteToBeReturnedToMirror = 14 + position;
			break;

		case NFC_CNT_ASCII_MIRROR:
			noOfByteToBeReturnedToMirror = 6 + position;
			break;
		case UID_NFC_CNT_ASCII_MIRROR:
			noOfByteToBeReturnedToMirror = 21 + position;
			break;
		case NO_ASCII_MIRROR:
			break;
		default:
			return;
		}
		if (noOfByteToBeReturnedToMirror != 0) {
			// Rounds the byte count up to whole pages; for example, UID_ASCII_MIRROR at position 2
			// needs 16 bytes, which is 4 pages, so on an NTAG213 (lastPage 44) the page must be
			// between 4 and 40.
			int noOfPages = (noOfByteToBeReturnedToMirror / 4) + ((noOfByteToBeReturnedToMirror % 4) > 0 ? 1 : 0);
			if ((page < 4) || ((page + noOfPages) > (lastPage))) {
				throw new UsageException(
						"Mirror Page Address is invalid ,  accepted values are from 04h to " + (lastPage - noOfPages));
			}
			// Keeps only bit 2, the bit enableModulation sets, and clears the old mirror type and
			// position before the new values are ORed in at bits 6-7 and 4-5.
			memory[0] &= 0x04;
			memory[0] |= (NTag210.MirrorType.getMirrorFlag(type) << 0x06); // Type
			memory[0] |= (position << 0x04);
			memory[2] = (byte) page;
		} else {
			// NO_ASCII_MIRROR leaves the count at 0 and clears the mirror bits and the mirror
			// page.
			memory[0] &= 0x04;
			memory[2] = (byte) 0;
		}
		writePage(configPage, Arrays.copyOfRange(memory, 0, 4), true);
		configPageCache = memory;
	}

	@Override
	public void enableModulation(boolean value) {
		if (configPageCache == null)
			configPageCache = readPage(configPage);
		byte[] memory = Arrays.copyOfRange(configPageCache, 0, configPageCache.length);
		if (value) {
			memory[0] |= 0x04;
		} else {
			memory[0] &= 0xFB;
		}
		writePage(configPage, Arrays.copyOfRange(memory, 0, 4), true);
		configPageCache = memory;
	}

	@Override
	public void enableCounterPwdProtection(boolean value) {
		if (configPageCache == null)
			configPageCache = readPage(configPage);
		byte[] memory = Arrays.copyOfRange(configPageCache, 0, configPageCache.length);
		if (value) {
			memory[4] = (byte) (memory[4] | 0x08);
		} else 
			memory[4] = (byte) (memory[4] & 0xF7);
		writePage(configPage + 1, Arrays.copyOfRange(memory, 4, 8), true);
		configPageCache = memory;
	}

	@Override
	public void makeCardReadOnly() {
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag", "Making Card Read Only :");

		// Setting Lock bytes
		if (lockPageCache == null)
			lockPageCache = readPage(2);
		byte[] lockBits = Arrays.copyOfRange(lockPageCache, 0, lockPageCache.length);
		// Sets the upper nibble of byte 2 and all of byte 3 on page 2, the fixed page used here.
		lockBits[2] = (byte) (lockBits[2] | 0xF0);
		lockBits[3] = (byte) (lockBits[3] | 0xFF);
		writePage(2, Arrays.copyOfRange(lockBits, 0, 4), true);

		// Setting Dynamic Lock bits
		if (dynamicLockPageCache == null)
			dynamicLockPageCache = readPage(dynamicLockPage);
		byte[] lockDynBits = Arrays.copyOfRange(dynamicLockPageCache, 0, dynamicLockPageCache.length);
		// The per-type masks from the constructor decide how many dynamic lock bits are set in
		// bytes 0 and 1.
		lockDynBits[0] = (byte) (lockDynBits[0] | lockBits0);
		lockDynBits[1] = (byte) (lockDynBits[1] | lockBits1);
		writePage(dynamicLockPage, Arrays.copyOfRange(lockDynBits, 0, 4), true);
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag", "write RESULT: SUCCESS " + true);
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag", "lockPage RESULT" + "SUCCESS");
	}

	@Override
	public void lockTheBlockingOfAllDynamicPages() {

		// Reads the card directly instead of using dynamicLockPageCache, and leaves that cache
		// unchanged.
		byte[] dLock = readPage(dynamicLockPage);
		
		byte[] dLockBits = Arrays.copyOfRange(dLock, 0, dLock.length);
		
                 // The mask depends on the type: six bits for 213/213F, four for 215, seven for
                 // 216/216F. Any other type writes the page back unchanged.
                 if(cardType == CardType.NTag213 || cardType == CardType.NTag213F){
                       
                       dLockBits[2] = (byte) (dLockBits[2] | 0x3F);
                       
                   } else if(cardType == CardType.NTag215){
                        
                         dLockBits[2] = (byte) (dLockBits[2] | 0x0F);
                         
                   } else if(cardType == CardType.NTag216 || cardType == CardType.NTag216F){
                       
                           dLockBits[2] = (byte) (dLockBits[2] | 0x7F);
                       
                   }

		writePage(dynamicLockPage, Arrays.copyOfRange(dLockBits, 0, 4), true);
	}

	@Override
	public void setMemProtectionAndPwdVerificationForReadWriteAccess(byte addrUserMem, boolean writeAccess) {

		// Reads fresh from the card; configPageCache is neither used nor updated, so cached copies
		// may differ after this call.
		byte[] memory = readPage(configPage);
		memory = Arrays.copyOfRange(memory, 0, memory.length);
		if (writeAccess) {
			memory[3] = addrUserMem;
			// Bit 7 of byte 4 is set when writeAccess is true and cleared otherwise; byte 3 gets
			// addrUserMem in both cases.
			memory[4] |= (byte)0x80;
		} else {
			memory[3] = addrUserMem;
			memory[4] &= (byte)0x7F;
		}
		writePage(configPage, Arrays.copyOfRange(memory, 0, 4), true);
		writePage((configPage+1), Arrays.copyOfRange(memory, 4, 8), true);
	}

	@Override
	public void setStartPageAddressForPwdAuth(byte startAddrForPwdVerification) {
		// Compares the unsigned value, so only 1 to 254 is accepted; for example, (byte)0x80
		// becomes 128 and passes, while 0 and 0xFF throw.
		if ((startAddrForPwdVerification & 0xFF) > 0x00 && (startAddrForPwdVerification & 0xFF) < 0xFF) {
			byte[] memory = readPage(configPage);
			byte[] memoryCopy = Arrays.copyOfRange(memory, 0, memory.length);
			memoryCopy[3] = startAddrForPwdVerification;
			writePage(configPage, Arrays.copyOfRange(memoryCopy, 0, 4), true);
		} else {
			throw new UsageException("Valid page address range is 00 to FF");
		}

	}

	@Override
	public void setPwdProtectionForReadWriteAccess(boolean forReadWriteAccess) {
		
		byte[] memory = readPage(configPage);
		memory = Arrays.copyOfRange(memory, 0, memory.length);
		if (forReadWriteAccess) {
			// Only bit 7 of byte 4 changes, and only the page after configPage is written.
			memory[4] |= (byte)0x80;
		} else {
			memory[4] &= (byte)0x7F;
		}
		writePage((configPage+1), Arrays.copyOfRange(memory, 4, 8), true);

	}

}
