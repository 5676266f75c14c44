/*
 * Drives an ICodeSLIX2 tag by building command frames and handing each one to the inherited
 * transceive as a command byte, a flags byte and a payload. Most methods fix the flags to 0x20 and
 * build a small payload. That payload is often a one-byte password identifier followed by caller
 * bytes. The counter methods read and write the block at counterAddress and convert between the
 * card's three-byte little-endian layout and a Java int. doOriginalityCheck passes the results of
 * readSignature and getUID to an ECDSA verifier taken from the modules object.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.IAsymmetricCryptoGram;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.nio.ByteBuffer;

public class ICodeSLIX2 extends ICodeBase implements IICodeSLIX2
{
    // Encoded form of the string checked in doOriginalityCheck, and the values used to decode it.
    private static int lengthOffset = 48;
    private static byte[] encodedChars = {18, -13, 76, 69, -7, 78, -12, -3, 75, 83, 69, -11, 2, 72, 90, -2, -8, 83, 69, -1, 73,
            -4, 72, -6, 90, -20, 88, -8, 91, 73, -19, 74, 80, -6, 84, 3, -6, 75, 89, 3, 81, -18, 89, 2, 69, -19, 91, -5,
            77, 74, 73, -7, -1, 73, 91, -18, 91, -8, 78, -8, 80, 72, -2, 73, 69, 69};
    private static int charSeed = -1982210167;
    private static int indexSeed = 1941292143;
    /**
     * Block address of the counter: readCounter and incrementCounter both read this block, and
     * incrementCounter writes its result back to the same block.
     */
    private byte counterAddress = (byte)0x4f;

	/**
	 * Package-private, so instances are made from within this package; it sets the card type and
	 * memory geometry on fields inherited from ICodeBase.
	 */
	ICodeSLIX2(CustomModules cModule)
	{
		
		super(cModule);
		this.cardType = CardType.ICodeSLIX2;
		this.bytesPerBlock = 4;
		this.memorySize = 80;

	}

	/**
	 * Delegates unchanged to ICodeBase.
	 */
	@Override
	public byte[] getRandomNumber()
	{
		return super.getRandomNumber();
	}

	/**
	 * Delegates unchanged to ICodeBase.
	 */
	@Override
	public byte[] passwordProtectEas()
	{
		return super.passwordProtectEas();
	}

	@Override
	public byte[] writeEASId(byte[] easId)
	{
		this.modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSLIX2","writeEasId easId: " + CustomModules.getUtility().dumpBytes(easId));

		// Sends command 0xA7 with the caller's EAS id as the whole payload and returns the reply
		// as transceive gives it.
		return transceive((byte) 0xA7, (byte) 0x20, easId);
	}
	
	@Override
	public void setPasswordEASAFI(byte[] xorPassword)
	{
	
		this.modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSLIX2","setPasswordEasAfi");
		// The payload is the password identifier 0x10 followed by every byte of xorPassword, so a
		// 4-byte xorPassword gives a 5-byte payload. The other setPassword methods differ only in
		// that first byte: 0x01 read, 0x02 write, 0x04 privacy, 0x08 destroy, 0x20 signature.
		byte [] password = new byte[xorPassword.length + 1];
		password[0] = (byte) 0x10;
		System.arraycopy(xorPassword, 0, password, 1, xorPassword.length);

		// Every setPassword method uses command 0xB3 with flags 0x20 and discards the reply.
		transceive((byte) 0xB3, (byte) 0x20, password);
	}

	@Override
	public void setPasswordDestroy(byte[] xorPassword)
	{
	
		this.modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSLIX2","setPasswordDestroy");
		byte [] password = new byte[xorPassword.length + 1];
		password[0] = 0x08;
		System.arraycopy(xorPassword, 0, password, 1, xorPassword.length);

		transceive((byte) 0xB3, (byte) 0x20, password);
	}

	@Override
	public void setPasswordPrivacy(byte[] xorPassword)
	{
	
		this.modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSLIX2","setPasswordPrivacy");
		byte [] password = new byte[xorPassword.length + 1];
		password[0] = 0x04;
		System.arraycopy(xorPassword, 0, password, 1, xorPassword.length);

		transceive((byte) 0xB3, (byte) 0x20, password);
	}

	@Override
	public void setPasswordRead(byte[] xorPassword)
	{
	
		this.modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSLIX2","setPasswordRead");
		byte [] password = new byte[xorPassword.length + 1];
		password[0] = 0x01;
		System.arraycopy(xorPassword, 0, password, 1, xorPassword.length);

		transceive((byte) 0xB3, (byte) 0x20, password);
	}

	@Override
	public void setPasswordWrite(byte[] xorPassword)
	{
	
		this.modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSLIX2","setPasswordWrite");
		byte [] password = new byte[xorPassword.length + 1];
		password[0] = 0x02;
		System.arraycopy(xorPassword, 0, password, 1, xorPassword.length);

		transceive((byte) 0xB3, (byte) 0x20, password);
	}

	@Override
	public void setPasswordSignature(byte[] xorPassword)
	{
	
		this.modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSLIX2","setPasswordSignature");
		byte [] password = new byte[xorPassword.length + 1];
		password[0] = 0x20;
		System.arraycopy(xorPassword, 0, password, 1, xorPassword.length);

		transceive((byte) 0xB3, (byte) 0x20, password);
	} 

	@Override
	public void writePasswordRead(byte[] password)
	{
		
		this.modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSLIX2","writePasswordRead");
		// Same layout as setPasswordRead, identifier 0x01 then the password, but sent with command
		// 0xB4; each writePassword method has this shape with its own identifier.
		byte [] pass = new byte[password.length + 1];
		pass[0] = 0x01;
		System.arraycopy(password, 0, pass, 1, password.length);
		transceive((byte) 0xB4, (byte) 0x20, pass);
	}

	@Override
	public void writePasswordWrite(byte[] password)
	{
		
		this.modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSLIX2","writePasswordWrite");
		byte [] pass = new byte[password.length + 1];
		pass[0] = 0x02;
		System.arraycopy(password, 0, pass, 1, password.length);
		transceive((byte) 0xB4, (byte) 0x20, pass);
	}

	@Override
	public void writePasswordEASAFI(byte[] password)
	{
		
		this.modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSLIX2","writePasswordEasAfi");
		byte [] pass = new byte[password.length + 1];
		pass[0] = 0x10;
		System.arraycopy(password, 0, pass, 1, password.length);
		transceive((byte) 0xB4, (byte) 0x20, pass);
	}

	@Override
	public void writePasswordDestroy(byte[] password)
	{
		
		this.modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSLIX2","writePasswordDestroy");
		byte [] pass = new byte[password.length + 1];
		pass[0] = 0x08;
		System.arraycopy(password, 0, pass, 1, password.length);
		transceive((byte) 0xB4, (byte) 0x20, pass);
	}

	@Override
	public void writePasswordPrivacy(byte[] password)
	{
		
		this.modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSLIX2","writePasswordPrivacy");
		byte [] pass = new byte[password.length + 1];
		pass[0] = 0x04;
		System.arraycopy(password, 0, pass, 1, password.length);
		transceive((byte) 0xB4, (byte) 0x20, pass);
	}

	@Override
	public byte[] inventoryRead(byte flags, byte afi, boolean extended, byte extendedOptions,byte[] mask, byte firstBlockNumber, byte numberOfBlocks)
	{
		byte cmd=(byte)0xA0;
		this.modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSLIX2","inventoryRead PARAMETERS: flags :" + flags + "mask: "+ CustomModules.getUtility().dumpBytes(mask)+ "firstblocknumber " + firstBlockNumber+"numberofblocks: "+ numberOfBlocks);

		byte maskLength = 0;
		// Flags bit 0x10 decides whether afi leads the payload, while extendedOptions bit 0x10
		// decides whether the block range is appended at the end.
		boolean hasAFI = ((flags & 0x10) != 0);
		boolean skipBlockRange = (extendedOptions & 0x10) != 0;
		boolean maskIsNull = (mask==null);
		byte [] payload = null;

		if(!maskIsNull)
		{
			// The length is sent in bits: eight per mask byte, cast to a byte. Masks of 16 bytes
			// or more reach bit 7, the same bit that extended sets.
			maskLength = (byte) (mask.length << 3);
		}

		// A null mask is rejected here, so every later use of mask.length is on a real array; an
		// empty array passes this check.
		if(maskIsNull)
		{
			throw new InvalidResponseLengthException("invalid mask length error.");
		}

		// The payload layout is: afi (if flag 0x10), the length byte, extendedOptions (if
		// extended), then the mask.
		int payloadLength = (hasAFI) ? mask.length+2 : mask.length+1; // +1 for mask length & +1 for AFI

		// Bit 0x80 makes the length byte nonzero even for an empty mask, and the extra slot holds
		// extendedOptions. Example: a 2-byte mask with extended gives 16 | 0x80 = 0x90 and,
		// without afi, a 4-byte payload of length byte, extendedOptions and two mask bytes.
		if(extended)
		{
			maskLength |= (byte) 0x80;
			payloadLength++;
		}

		payload = new byte[payloadLength];
		int offSet = 0;
		if(hasAFI)
		{

			payload[offSet] = afi;
			offSet++;
		}
		int unsignedMaskLength = CustomModules.getUtility().bytesToInt(new byte[]{maskLength});

		this.modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSLIX2","maskLength: "+ String.valueOf(unsignedMaskLength));	

		// The length byte, extendedOptions and mask are written only when the length byte, read
		// through bytesToInt, is nonzero. For example, with afi and a 2-byte mask without
		// extended, the payload is afi, 0x10, then the two mask bytes.
		if(unsignedMaskLength > 0)
		{
			payload[offSet] = maskLength;
			offSet ++;
			if(extended)
			{
				payload[offSet] = extendedOptions;
				offSet++;
			}
			// This can only happen when extended is set, because extended alone makes the length
			// byte 0x80.
			if(mask.length == 0)
			{
            throw new InvalidResponseLengthException("invalid mask length error.");
			}
			System.arraycopy(mask, 0, payload, offSet, mask.length);
		}

        // When extendedOptions has bit 0x10 set, the first block number and block count are not sent.
        if(skipBlockRange)
            return transceive(cmd,flags,payload);
        else
            return transceive(cmd,flags,CustomModules.getUtility().append(new byte[][]{payload,CustomModules.getUtility().append(firstBlockNumber, numberOfBlocks)}));
    }

	  @Override
	  public byte[] fastInventoryRead(byte flags, byte afi, byte maskLength,byte[] mask, byte firstBlockNumber, byte numberOfBlocks)
	  {
		this.modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSLIX2","inventoryRead PARAMETERS: flags :" + flags + "mask: "+ CustomModules.getUtility().dumpBytes(mask)+ "firstblocknumber " + firstBlockNumber+"numberofblocks: "+ numberOfBlocks);

		// Bit 0x04 is always forced on in the flags sent with 0xA1, whatever the caller passed.
		flags = (byte)(flags |0x04);
		boolean hasAFI = ((flags & 0x10) != 0);
		
		byte [] payload = null;

		// mask must not be null. The maskLength byte takes the slot after afi, followed by the
		// mask.
		int payloadLength = (hasAFI) ? mask.length+2 : mask.length+1; // +1 for mask length & +1 for AFI

		payload = new byte[payloadLength];
		int offSet = 0;
		if(hasAFI)
		{
			payload[offSet] = afi;
			offSet =1;
		}
		
		// maskLength is sent with the mask; an empty mask leaves a zero length byte.
		if(mask.length > 0)
		{
			payload[offSet] = maskLength;
			System.arraycopy(mask, 0, payload, offSet+1, mask.length);
		}

		// Unlike inventoryRead, the first block number and count are always appended here.
		return transceive((byte) 0xA1, flags, CustomModules.getUtility().append(new byte[][]{payload,CustomModules.getUtility().append(firstBlockNumber, numberOfBlocks)})); 
      }	  

	   @Override
	   public byte[] getMultipleBlockSecurityStatus(byte flags, int firstBlockNum, int numBlocks)
		{
		    this.modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSLIX2","getMultipleBlockSecurityStatus flags: "+flags+"firstBlocknum: "+ firstBlockNum + " numBlocks: "+numBlocks);

			byte cmd = (byte) 0x2C;

			// Both ints are cut to their low 8 bits and the count is sent minus one. For example,
			// numBlocks 4 starting at block 2 sends 0x02, 0x03.
			return this.transceive( cmd,flags,new byte[]{(byte) firstBlockNum,
					(byte) (numBlocks - 1)});
		}

	   @Override
	   public byte[] readMultipleBlocks(byte flags, byte firstBlockNum, byte numBlocks)
		{

		    this.modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSLIX2","readMultipleBlocks flags: "+flags+"firstBlocknum: "+ firstBlockNum + " numBlocks: "+numBlocks);

			byte[] respBuffer = null;

			/*  A numBlocks of 0 is not sent to the card;
			 * it throws UsageException instead.
			 */

			if (numBlocks != 0) {

				byte cmd = (byte) 0x23;

				// The count is sent minus one: numBlocks 1 sends 0x00, and a byte value of -1
				// (0xFF) sends 0xFE.
				respBuffer = this.transceive(cmd,	flags,new byte[]{firstBlockNum,(byte) (numBlocks - 1)});
			} else {


				throw new UsageException("numBlocks should be 1 to 255");
			}

			return respBuffer;
			
		    }			
	
	    @Override
	    public byte[] passwordProtectAFI()
	    {
	        // Uses flags 0x60 rather than the 0x20 of the other password commands, with an empty
	        // payload.
	        return transceive((byte) 0xA6, (byte) 0x60, new byte[]{});
	    }
	
	    @Override
		public byte[] destroy(byte[] password)
	    {    	
		
	        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSLIX2","destroy");

	        // The password array is the whole payload with no identifier byte, the same way
	        // enablePrivacy sends it.
	        return transceive((byte) 0xB9, (byte) 0x20,password);
	    }

	   @Override
	   public byte[] enablePrivacy( byte[] password)
	   {
		   
		   this.modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSLIX2","enablePrivacy");

		   return transceive((byte) 0xBA, (byte) 0x20, password);
	   }

		@Override
		public void sixtyFourBitPasswordProtection()
		{

			this.modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSLIX2","sixtyfourbitPasswordProtection");

			// Empty payload; the reply is discarded.
			transceive((byte) 0xBB, (byte) 0x20, new byte[]{});

		}

		@Override
		public void protectPage(byte pageNum, byte protectionStatus)
		{
			this.modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSLIX2","protectPage: pageNum" + pageNum + "protectionStatus: " + protectionStatus);

			// The payload is the page number followed by the protection status byte, both passed
			// unchanged.
			transceive((byte) 0xB6, (byte) 0x20, new byte[]{pageNum, protectionStatus});	
		}
		
		@Override
		public byte[] lockPageProtectionCondition(byte pageNum)
		{
			this.modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSLIX2","lockPageProtectionCondition: pageNum" + pageNum);
			return transceive((byte) 0xB7, (byte) 0x20, new byte[]{pageNum});
		}

		@Override
		public byte[] getMultipleBlockProtectionStatus(int firstBlockNum, int numBlocks)
		{
		    this.modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSLIX2","getMultipleBlockProtectionStatus firstBlocknum: "+ firstBlockNum + "numBlocks: "+ numBlocks);

			byte command = (byte) 0xB8;
			// Same range encoding as getMultipleBlockSecurityStatus, but on command 0xB8 with
			// fixed flags 0x20 instead of caller flags.
			return transceive(command,(byte) 0x20,new byte[]{(byte) firstBlockNum,(byte) (numBlocks - 1)});

		}

		@Override
		public byte[] readSignature()
	    {
	        // Returns the raw reply; doOriginalityCheck passes it unchanged to the verifier as the
	        // signature.
	        return transceive((byte) 0xBD, (byte) 0x20, new byte[]{});
	    }
	
		@Override
		public int readCounter()
	    {

	        byte[] counter={0x0,0x0,0x0,0x0};

	        byte[] resp;
	        int counterValue =0;

	        modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSLIX2","readCounter ");

	        // Reads the block at counterAddress with flags 0x20.
	        resp = transceiveRead((byte) 0x20,counterAddress);

		if (resp.length == 0) {

		   throw new InvalidResponseLengthException("Response length is zero");

		  }

	        // The counter is stored little-endian in the first three bytes.
	        System.arraycopy(resp, 0, counter, 0, 3);

	        // Reorders into big-endian with a zero top byte so that ByteBuffer.getInt yields the
	        // 24-bit value. For example, card bytes 05 01 00 become 00 00 01 05, which is 261.
	        counter[3]=counter[0];
	        counter[0]=counter[2];
	        counter[2]=counter[1];
	        counter[1]=counter[0];
	        counter[0]=(byte)0x0;

	        counterValue=ByteBuffer.wrap(counter).getInt();

	        modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSLIX2","counterRead RESULT: counterValue" + counterValue);
	        return counterValue;

	    }

	    /**
	     * Reads the counter, adds value, and writes the result back to the same block. This is two
	     * separate card exchanges.
	     */
	    @Override
	    public void incrementCounter(int value)
	    {
	                   	
	        byte[] counter={0x0,0x0,0x0,0x0};
	        byte[] resp;
	        int counterValue =0;
	        
	        modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSLIX2","incrementCounter : PARAM" + value);
	        resp= transceiveRead((byte) 0x20,counterAddress);

		if (resp.length == 0) {

		   throw new InvalidResponseLengthException("Response length is zero");

		  }

	        // A reply of one to three bytes passes the zero-length check above. Building
	        // incrementedValue later also reads resp[3].
	        System.arraycopy(resp, 0, counter, 0, 3);

	        counter[3]=counter[0];
	        counter[0]=counter[2];
	        counter[2]=counter[1];
	        counter[1]=counter[0];
	        counter[0]=(byte)0x0;

	        // Same 24-bit decoding as readCounter.
	        counterValue=ByteBuffer.wrap(counter).getInt();
	        
	        modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSLIX2","increment " + counterValue);

	        // The sum is not limited to 24 bits; the top byte of the big-endian result is dropped
	        // by the reorder below. For example, 261 + 1 = 262 gives 00 00 01 06 and is written as
	        // 06 01 00 followed by the card's own fourth byte.
	        byte[] incrementedValue = java.nio.ByteBuffer.allocate(4).putInt(counterValue + value).array();
			modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSLIX2","increment bytes: " + CustomModules.getUtility().dumpBytes(incrementedValue));
			// Back to little-endian; the fourth byte keeps the value read from the card.
			incrementedValue[0]=incrementedValue[3];
	        incrementedValue[3]=resp[3];   
	        byte tmp = incrementedValue[1];
	        incrementedValue[1]=incrementedValue[2];
	        incrementedValue[2]=tmp;	        

	        // Writes all four bytes back to counterAddress; the reply is not checked.
	        transceiveWrite((byte) 0x20, counterAddress, incrementedValue);
	     }

		@Override
		public boolean doOriginalityCheck()
		{
			this.modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSLIX2", "originalityCheck  ");

			int index;
			// The signature and the UID are fetched before verification.
			byte[] originalSignature = readSignature();
			byte[] uid= getUID();
			// The verifier comes from the crypto module's getECDSASecp128CryptoGram.
			IAsymmetricCryptoGram asymmetricCryptoGram =  this.modules.getCrypto().getECDSASecp128CryptoGram();
			StringBuilder builder = new StringBuilder();

			// Decode the string passed to verifySignature; the first byte holds its length.
			int length = (byte) (encodedChars[indexSeed - 1941292143] + lengthOffset);
			if (length > 0)
			{
				// The loop walks encodedChars backwards from position length - 1. It adds each
				// transformed byte to the previous character, so every character after the first
				// is a running sum.
				index = length - 1 + indexSeed - 1941292143;
				char c = (char) (charSeed + 1982210215);
				builder.append(c);
				for (int count = 1; count < length; count++)
				{
					c += (byte) (encodedChars[index] + 92) ^ 0xffffffa5;
					index--;
					builder.append(c);
				}
			}
			
			// The decoded string, the card signature and the UID go to verifySignature, and its
			// boolean is returned as is.
			boolean verifysignature = asymmetricCryptoGram.verifySignature(builder.toString().intern(), originalSignature, uid);
			this.modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSLIX2", "originalityCheck verification " + verifysignature);

			return verifysignature;
		}

		/**
		 * easIdMaskLength and easIdMask are sent only when flags bit 0x40 is set. Bit 0x20 is
		 * always added to the flags.
		 */
		@Override
		public byte[] easAlarm(byte flags, byte easIdMaskLength, byte[] easIdMask)
		{
			byte[] payload = {};
			byte cmd=(byte) 0xA5;
			
			if((flags & 0x40)!=0)
			{
				// The payload is the mask length byte followed by the mask, joined by the
				// utility's append.
				payload = CustomModules.getUtility().append(easIdMaskLength, easIdMask);
			}
			
			return transceive(cmd, (byte) (flags | 0x20), payload);
		}

	    @Override
	    public void lockPasswordRead()
	    {
	        // Each lock method sends command 0xB5 with only the password identifier. The
	        // identifiers are the ones used by setPassword and writePassword; here it is 0x01.
	        transceive((byte) 0xB5, (byte) 0x20, new byte[]{0x01});
	    }

	      @Override
	      public void lockPasswordWrite()
	      {
	        // Identifier 0x02, as in writePasswordWrite.
	        transceive((byte) 0xB5, (byte) 0x20, new byte[]{0x02});
	      }

		@Override
		public void lockPasswordEASAFI()
		{
			// Identifier 0x10, as in writePasswordEASAFI.
			transceive((byte) 0xB5, (byte) 0x20, new byte[]{0x10});
		}

	   @Override
	   public void lockPasswordDestroy()
	    {
	        // Identifier 0x08, as in writePasswordDestroy.
	        transceive((byte) 0xB5, (byte) 0x20, new byte[]{0x08});
	    }

	  	@Override
	  	public void lockPasswordPrivacy()
		{
			// Identifier 0x04, as in writePasswordPrivacy.
			transceive((byte) 0xB5, (byte) 0x20, new byte[]{0x04});
		}

}
