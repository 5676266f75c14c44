/*
 * Drives a 20-page tag by sending its raw command bytes through the inherited transceive,
 * readPages and writePage helpers. Settings for mirroring, password protection, the failed-attempt
 * limit and configuration locking are changed by read-modify-write on the two configuration pages.
 * That data is kept in the shared cachedConfig buffer. Each setter fetches it on first use, edits
 * a copy and then stores the copy back. A successful authenticatePwd sets a flag that makes
 * checkPageAccess skip every later access check.
 */
package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.IAsymmetricCryptoGram;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.util.Arrays;

public class NTag210 extends AbstractNTag implements INTag210 {

	/**
	 * Static, so it is shared by all instances; each constructor call resets it to the empty
	 * array, and getCardDetails reports it rather than calling getVersion.
	 */
	static byte[] version = null;

	byte[] lockBytes = null;
	private int mirrorStartPage = 2;
	int pwdPage = 18;
	int packPage = 19;
	private int pageSize = 2;
	int configPage = 16;
	private int unusedCounter = 0;
	private boolean pwdAuthenticated = false;

	/**
	 * The sizes are consistent: 20 pages of 4 bytes give the 80-byte totalMemory, and
	 * configuration occupies pages 16 and 17 (configPage and configPage + 1).
	 */
	NTag210(CustomModules modules) {
		super(modules);
		totalMemory = 80;
		userMemory = 48;
		maxPages = 20;
		counterPage = 12;
		lockPage = 4;
		configStartPage = 15;
		lastPage = 19;
		cardType = CardType.NTag210;
		deliveryType = "";
		version = getEmptyBytes();
	}

	static byte[] getEmptyBytes(){
		return emptyBytes;
	}
	
	public static class CardDetails {

		public int vendorID = -1;
		public String cardName = "";
		public String deliveryType = "";
		public byte[] uid = null;
		public int maxTransceiveLength = -1;
		public int totalMemory = -1;
		public byte[] version = null;
		public int userMemory = 0;
		public byte[] atqa = null;
		public short sak = 0;
	}

	/**
	 * Memory sizes, version and name come from this object, and vendorID is fixed at 0x04. If the
	 * reader has no protocol details, uid and atqa stay null, sak stays 0 and maxTransceiveLength
	 * stays -1.
	 */
	@Override
	public CardDetails getCardDetails() {

		CardDetails cardInfo = new CardDetails();

		cardInfo.userMemory = userMemory;
		cardInfo.totalMemory = totalMemory;
		cardInfo.version = version;
		cardInfo.cardName = cardType.getTagName();
		cardInfo.deliveryType = deliveryType;
		cardInfo.vendorID = 0x04;


		ProtocolDetails details = getReader().getProtocolDetails();
		if (details != null) {
			cardInfo.uid = details.uid;
			cardInfo.atqa = details.atqa;
			cardInfo.sak = details.sak;
			cardInfo.maxTransceiveLength = details.maxTransceiveLength;
		}
		return cardInfo;

	}


	@Override
	public void programPWDPack(byte[] pwd, byte[] pack) {

		// Both lengths must match exactly. The 2-byte PACK is padded with two zero bytes by
		// copyOfRange so it fills the 4-byte page.
		if (pwd.length == 4 && pack.length == 2) {
		
			writePage(pwdPage, pwd, false);
			writePage(packPage,
					Arrays.copyOfRange(pack, 0, 4), false);
		} else {
			throw new UsageException("Either Password length or Password Ack " 
		+"length is not valid " 
					+" Valid values for pwd is 32 bit and pack is 16 bit.");
		}
		
	}// End of programPWDPack

	@Override
	public void enableMirroring(MirrorType mirrorType, int mirroringPage,
			byte mirrorPostition) {

		// Only the no-mirror and UID mirror types are handled; for the other two types the method
		// writes nothing. Page and byte-position ranges are checked only when mirroring is being
		// switched on.
		if((mirrorType == MirrorType.UID_ASCII_MIRROR) || 
				mirrorType == MirrorType.NO_ASCII_MIRROR){
			if (mirrorType != MirrorType.NO_ASCII_MIRROR) {
				
					if (mirroringPage < 4 || mirroringPage > 12) {

						throw new UsageException("Mirror Page Address is invalid ,  "
								+ "accepted values are from 04h to 0Ch");
					}

	  				if(mirrorPostition > 3 || mirrorPostition < 0) {
						throw new UsageException(
								"Byte Position in a mirror page should be between 0 and 3");
	  				}
			}
			
			if (cachedConfig == null) {
				cachedConfig = readPages(configPage);
			}
			
			byte[] pages = Arrays.copyOfRange(cachedConfig, 0,
					cachedConfig.length);
			if (mirrorType == MirrorType.UID_ASCII_MIRROR) {
					pages[0]=0x00;
					// Byte 0 is rebuilt from zero with the mirror flag in bits 6-7 and the byte
					// position in bits 4-5. For example, the UID flag 1 and position 2 give 0x40 |
					// 0x20 = 0x60.
					pages[0] = (byte) (pages[0] | (MirrorType.getMirrorFlag(mirrorType) << 6) | (mirrorPostition<<4));
					pages[2] = (byte) mirroringPage;
			} else {
					pages[0] = 0x00;
					pages[2] = 0x00;
			}
			// Only the first 4 bytes are written, so the second configuration page on the tag is
			// left unchanged; the whole edited copy still replaces the cache.
			writePage(configPage, Arrays.copyOfRange(pages, 0, 4), true);
			cachedConfig = pages;
		}

	}

	@Override
	public void setMirrorPage(int mirroringPage) {
		
		if (mirroringPage < 4 || mirroringPage > 12) {
			throw new UsageException(
					"Mirror Page Address is invalid ,  accepted values are from 04h to 0Ch");
		}
		if (cachedConfig == null) {
			cachedConfig = readPages(configPage);
		}

		byte[] pages = Arrays.copyOfRange(cachedConfig, 0, cachedConfig.length);
		
		// Only byte 2 changes, so the mirror flag and byte position in byte 0 are kept.
		pages[2] = (byte) mirroringPage;
		writePage(configPage, Arrays.copyOfRange(pages, 0, 4),true);
		cachedConfig = pages;
		
	}

	@Override
	public void enablePasswordProtection(boolean limitReadOnly, int fromPageAddress) {

		if (fromPageAddress < 0
				|| fromPageAddress > 0xFF) {
			throw new UsageException(
					"mFromPageAddress is Invalid , acceptable values are from 00h to FFh");
		}
		
		if (cachedConfig == null) {
			cachedConfig = readPages(configPage);
		}
		byte[] pages = Arrays.copyOfRange(cachedConfig, 0, cachedConfig.length);
		// byte 3 of the first configuration page holds the page from which
		// password protection starts.
		pages[3] = (byte) fromPageAddress;
		// The start page is written before the prot bit is changed. If the second write fails, the
		// tag keeps the new start page but cachedConfig still holds the old values.
		writePage(configPage, Arrays.copyOfRange(pages, 0, 4),true);

		if (limitReadOnly) {
			// set prot bit
			pages[4] |= 0x80;
		} else {
			// clearing the prot bit protects write access only (default value)
			pages[4] &= 0x7F;
		}
		writePage(configPage + 1, Arrays.copyOfRange(pages, 4, 8),true);

		cachedConfig = pages;
	}

	@Override
	public void setNegativePwdLimit(byte limitReached) {
		
		if (limitReached < 0x00 || limitReached > 0x07) {
			throw new UsageException(
					"limit is Invalid , acceptable values are from 00h to 07h");
		}
		
		if (cachedConfig == null) {
			cachedConfig = readPages(configPage);
		}

		byte[] pages = Arrays.copyOfRange(cachedConfig, 0, cachedConfig.length);
		// limitReached bits are bit 0,1,2 , no of maximum failed attempts
		//till unsuccessful authentication is allowed ,so replacing these bits
		pages[4] = (byte) (limitReached | (pages[4] & 0xF8));
		writePage(configPage + 1, Arrays.copyOfRange(pages, 4, 8),true);
		cachedConfig = pages;
		

	}

	@Override
	public void authenticatePwd(byte[] pwd, byte[] passwordAck) {
		byte cmd = (byte) 0x1B;
		
		// The command is 0x1B followed by the 4-byte password. The tag's reply must be exactly 2
		// bytes and equal to passwordAck, or a SecurityException is thrown and the flag stays
		// unchanged.
		if (pwd.length == 4) {
			byte[] cmdArray = CustomModules.getUtility().append(new byte[][] { { cmd }, pwd });
			byte[] result = transceive(cmdArray);
			if (result.length == 2) {
				if (Arrays.equals(result, passwordAck)) {
					pwdAuthenticated = true;
				} else {
					throw new SecurityException("Password Acknowledgement error.");
				}
			} else {
				throw new SecurityException("PACK length Error.");
			}
		} else {
			throw new UsageException(
					"Password length is not valid "
							
									+ " Valid values for pwd is 32 bit.");
		}

		

	}

	private static final byte[] emptyBytes = new byte[]{};
	

	@Override
	public byte[] getVersion() {

		// The reply bytes are returned as received and are not stored in the static version field.
		byte[] cmd = { (byte) 0x60 };
		return transceive(cmd);
	}
	
	@Override
	public void enableConfigPwdProtection(boolean enable) {
		
		if (cachedConfig == null) {
			cachedConfig = readPages(configPage);
			
		}
		
		byte[] pages = Arrays.copyOfRange(cachedConfig, 0, cachedConfig.length);
		
		// Byte 3 is the first protected page. Enabling lowers it to configPage (16) only when it
		// is higher, so a lower start such as 5 is kept.
		int pageNumber=CustomModules.getUtility().bytesToInt((new byte[]{pages[3]}));
		
		if (enable) {
			
			if(pageNumber > configPage){
				//invoke protection of configuration pages from the configuration page itself then only protection will be enabled 
				pages[3] = (byte) configPage;
			}
			writePage(configPage, Arrays.copyOfRange(pages, 0, 4),true);
			
		} else {
			
			// Disabling moves a start of 16 or below to configPage + 4 = 20, past lastPage 19, so
			// no page is protected any longer. A start already above 16 is left as it is.
			if(pageNumber <= configPage){
				pages[3] = (byte) (configPage+0x4);
			}
			writePage(configPage, Arrays.copyOfRange(pages, 0, 4),true);
			
		}
		cachedConfig = pages;
	}


	@Override
	public byte[] readSignature() {
		byte[] cmd = { (byte) 0x3C, (byte) 0x00 };
		return transceive(cmd);
	}

	/**
	 * Both ends are checked for range and access, but pages strictly between them are not checked
	 * individually.
	 */
	@Override
	public byte[] fastRead(int startPage, int endPage) {
		validatePage(startPage);
		validatePage(endPage);
		checkPageAccess(startPage, true);
		checkPageAccess(endPage, true);
		byte[] cmd = { (byte) 0x3A, (byte) startPage,
				(byte) endPage };
		return transceive(cmd);
	}
	
	/**
	 * The signature from the tag and the manufacturer UID are passed to an ECDSA verifier. A tag
	 * that rejects the signature command raises NxpNfcLibException, which is reported as false
	 * rather than passed on.
	 */
	@Override
	public boolean doOriginalityCheck() {
		boolean result = true;
		String statusMessage = null;

		modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag", "doOriginalityCheck...");
		try {
			byte[] signature = readSignature();

			byte[] uid = getManufacturerUID();

			IAsymmetricCryptoGram cryptoGram = modules.getCrypto()
					.getECDSASecp128CryptoGram();

			char q[] = new char[66];
			for (int i = 0; i < signatureKeyChars.length; i++) {
				q[i] = (char) (signatureKeyChars[i] ^ (i * signatureKeyMask));

			}

			String key = new String(q).intern();
			
			if (cryptoGram.verifySignature(key, signature, uid)) {
				statusMessage = "signature verified with NXP Public key";
			} else {
				statusMessage = "Signature can't be verified";
				result = false;
			}
		} catch (NxpNfcLibException ex) {
			statusMessage = "Tag does not support Read Signature command";
			result = false;
		}

		modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag", "doOriginalityCheck RESULT: verified".concat(statusMessage));

		return result;
	}
	
	private static char[] signatureKeyChars = new char[]{
		
	};
	private static long signatureKeyMask=222243483736061063L;

	@Override
	public byte[] getConfigBytes() {
		
		if (cachedConfig == null) {
			cachedConfig = readPages(configPage);
		}
		
		// A copy of the first 8 bytes is returned, so callers cannot change the cache through it.
		return Arrays.copyOfRange(cachedConfig, 0, 8);
	}

	@Override
	public void writeConfigBytes(byte[] config) {
		
			if (config.length == 8) {

				writePage(configPage, Arrays.copyOfRange(config, 0, 4), true);
		
				writePage(configPage + 1, Arrays.copyOfRange(config, 4, 8), true);
		
				// copyOfRange pads the 8 given bytes with zeros to 16, the length checkPageAccess
				// requires before it will use the cache.
				cachedConfig = Arrays.copyOfRange(config, 0, 16);
		
			} else {
			
				throw new UsageException("Only 8 Byte ( " + 2 + " Pages ) " 
						+  "configuration bytes are allowed.");
			}
	
		}
	
	

	@Override
	final void checkPageAccess(int pageNo, boolean read) {
		
		// Once authenticated, this returns before both the protection check and the superclass
		// check.
		if (pwdAuthenticated) {
			return;
		} else {
			if (cachedConfig == null) {
				 // A READ (0x30) of configPage normally returns 16 bytes, covering four pages. Any
				 // other length makes this method throw instead of guessing the protection state.
				 cachedConfig = transceive(new byte[] { (byte) 0x30, (byte) configPage });
			}
		}
		if (cachedConfig != null) {
			
			if (cachedConfig.length == 16) {
				
				byte[] configPageData = Arrays.copyOfRange(cachedConfig, 0,
						cachedConfig.length);
				
				
				int protectionStartPage = CustomModules.getUtility().bytesToInt(
						new byte[] { configPageData[3] });
				
				// With byte 3 = 0x10, a write to page 18 throws. A read of page 18 throws only if
				// bit 7 (prot) of byte 4 is set.
				if (pageNo >= protectionStartPage) {
					
					if (!read) {
						throw new UsageException("Writing Page " + pageNo +" Requires Authentication.");
					}
					byte access = configPageData[4];
					
					if ((access & 0x80) == 0x80) {
						throw new UsageException("Reading Page "+ pageNo + " Requires Authentication.");
					}
				}

			} else {
				
				throw new UsageException(
						"Error while reading configuration page(s)."
								+ "Please try to authenticate.");
			}
			
		} else {
			
			throw new UsageException(
					"Error while reading configuration page(s)."
							+ "Please try to authenticate.");
		}
		super.checkPageAccess(pageNo, read);
		
	}

	@Override
	public void makeCardReadOnly() {
		
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag", "Making Card Read Only :");
		
		// The first call reads and keeps page 2; later calls reuse those bytes.
		if (lockBytes == null) {
			lockBytes = readPages(2);
		}
		
		byte[] result = Arrays.copyOfRange(lockBytes, 0, lockBytes.length);
		// Sets the upper four bits of byte 2 and every bit of byte 3 in page 2; the tag's other
		// lock bits already set stay set because the bits are ORed in.
		result[2] |= 0xF0;
		result[3] |= 0xFF;
		writePage(2, Arrays.copyOfRange(result, 0, 4),true);
		
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag", "write RESULT: SUCCESS true");
		
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "NTag", "lockPage RESULT" + "SUCCESS");
	}

	@Override
	public boolean isPageLocked(int page) {
		return super.isPageLocked(page);
		
	}
	

	@Override
	public void disableLockingAndConfiguration() {
		
		// Page 2 locking runs first, then the configuration lock.
		lockTheBlockingOfAllStaticPagesAndCCPage();
		lockTheConfiguration();
		
	}

	@Override
	public void lockTheConfiguration() {
		
		// Reads page 17 from the tag rather than from cachedConfig, then sets bit 6 of its byte 0
		// and writes the page back.
		byte[] pages = readPages(configPage + 1);

		byte[] data = Arrays.copyOfRange(pages, 0, pages.length);

		data[0] |= 0x40;

		writePage((byte) (configPage + 1), Arrays.copyOfRange(data, 0, 4),true);
			
	}
	
	public enum MirrorType {

		NO_ASCII_MIRROR((byte) 0x00), UID_ASCII_MIRROR((byte) 0x01), NFC_CNT_ASCII_MIRROR(
				(byte) (0x02)), UID_NFC_CNT_ASCII_MIRROR((byte) (0x03));

		private byte flag = 0x00;

		private MirrorType(byte flag) {
			this.flag = flag;
		}

		/**
		 * Returns the 2-bit code that enableMirroring shifts into bits 6-7 of configuration byte
		 * 0.
		 */
		static byte getMirrorFlag(MirrorType type) {
			return type.flag;
		}

	}

	@Override
	public String getDeliveryType() {
		return deliveryType;
	}

	@Override
	public int getTotalMemory() {
		return totalMemory;
	}

	@Override
	public boolean isPwdAuthenticated() {
		
		// True only after a successful authenticatePwd on this object; no code here resets it.
		return pwdAuthenticated;
	}

}
