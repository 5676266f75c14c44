/*
 * Drives an ICODE DNA tag on top of the inherited SLIX2 command set by building raw command frames
 * and sending them through transceive. Authentication sends a fresh 10-byte random challenge,
 * byte-reverses the tag's reply, AES-ECB decrypts it with the caller's key and checks a fixed
 * prefix plus the echoed challenge; the mutual variant then builds and sends a second message from
 * the decrypted data. Counter methods share a read-modify-write of block 0x3F, where bytes 0-2
 * hold a 24-bit little-endian counter and byte 3 the protection flag. The originality check
 * verifies the tag signature over its UID with a decoded public key.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.interfaces.IAsymmetricCryptoGram;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.lorrivel.TeaDecipher;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class ICodeDNA extends ICodeSLIX2 implements IICodeDNA {
	private static int guardIndexA=1;
	private static int guardIndexB=0;
	private static char obfuscationKeyA = 0xe340;
	private static char obfuscationKeyB = 0xd610;
	private static char obfuscationKeyC = 0x239d;
	private static char obfuscationKeyD = 0x702b;
	/**
	 * AES in ECB mode, fetched once per instance in the constructor and used for every decrypt
	 * step in both authentication methods; no IV is passed to it.
	 */
	private ICryptoGram cryptoGram;
	/**
	 * Shared by TAM and both MAM steps; the second parameter byte picks the message, 0 for TAM, 2
	 * for the first MAM step and 6 for the second.
	 */
	private static byte AUTHENTICATE_CMD = 0x35;
	/**
	 * Expected values compared against the first two decrypted bytes in TAM and MAM1, and against
	 * the single MAM2 reply byte.
	 */
	private byte[] CONSTANT_CTAM;
	private byte[] CONSTANT_CMAM;
	private byte[] CONSTANT_CMAM2;
	private byte[] secretToUse = null;
	private byte[] dataToDecrypt = null;

	static {
		guardIndexB = (guardIndexA + 27) % 128;
	}

	/**
	 * Package-private. The block size of 4 set here fixes the write buffer length in
	 * writeConfigurationBlock.
	 */
	ICodeDNA(CustomModules module) {
		super(module);
		CONSTANT_CTAM=new byte[]{(byte)0x96,(byte)0xc5};
		CONSTANT_CMAM=new byte[]{(byte)0xda,(byte)0x83};
		CONSTANT_CMAM2=new byte[]{(byte)0xa7};
		cryptoGram=module.getCrypto().getAESCrypto(ICrypto.CryptAlgoMode.ECB);
		cardType = CardType.ICodeDNA;
		bytesPerBlock=4;
		memorySize=64;
	}


	@Override
	public byte[] readConfigurationBlock (byte flags, byte
			blockNumber, byte numBlocksToRead)  {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "",  "Read Configuration Flags: "+flags+"Block Address: "+blockNumber+ " Number of Blocks to reads: "+numBlocksToRead);
		if(numBlocksToRead != 0){
			// Zero is routed to the else branch, so the count-minus-one below never wraps to 0xFF.
			// Reading 3 blocks from block 5 sends {5, 2} with command 0xC0.
			byte [] param= new byte[2];
			param[0] = blockNumber;
			//NOTE: numberof blocks read in READ_MULTIPLE command begins
			//with 0 , that is 0 in command denotes one block. So we should write (numberofBlocks -1 )here
			//So if we say read two blocks instead of sending 2 as paameter , we need to send 1.
			param[1] = (byte) (numBlocksToRead -1);
			return  transceive ((byte) 0xC0, flags , param );
		} else {
			guardIndexB = (guardIndexA + 125) % 128;
			guardIndexB = (guardIndexA + 67) % 128;
			return  new byte[]{1, 2};
		}
	}


	@Override
	public void writeConfigurationBlock (byte flags, byte
			blockNumber, byte[] data) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "",  "Write Configuration flags :"+flags+" Block number: "+blockNumber+" Data: "+ modules.getUtility().dumpBytes(data) );
		// Block address followed by one 4-byte block, so 5 bytes. Data longer than 4 bytes makes
		// arraycopy throw; shorter data leaves the trailing bytes zero.
		byte [] param = new byte[bytesPerBlock+1];
		param[0]= blockNumber;
		System.arraycopy(data, 0, param, 1,
				data.length);

		// Command 0xC1; the tag's reply is discarded, so no error is reported from its contents
		// here.
		transceive ((byte) 0xC1, flags, param);
		guardIndexA = (guardIndexB + 73) % 128;
	}


	@Override
	public void authenticateTAM (byte flags, IKeyData key,byte id) {


		// Fresh challenge per call; it is compared later against the value the tag echoes back
		// inside its encrypted reply.
		byte[] secret = modules.getCrypto().generateRandom(10);
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "",  "Mutual Authentication :"+flags+"SecureRandomNumber: "+secret+"Data: "+modules.getUtility().dumpBytes(secret) );

		// Layout is 2 header bytes, the key id, then the 10 challenge bytes: 3 + 10 = 13.
		byte[] params = new byte[13];
		params[0] = 0;
		params[1] = 0;
		params[2] = id;
		System.arraycopy(secret, 0, params, 3, secret.length);
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "",  "Mutual Authentication: "+flags+"Params: "+params+"Data :"+modules.getUtility().dumpBytes(params) );
		byte[] response = transceive(AUTHENTICATE_CMD, flags, params);
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "",  "auth:"+flags+" response: "+response+" data: "+modules.getUtility().dumpBytes(response) );
		// One leading byte plus one 16-byte AES block; any other length, or no reply, aborts
		// before decryption.
		if (response == null || response.length != 17) {
			throw new InvalidResponseLengthException("TAM: Invalid response length error");
		}
		// Dropping the leading byte leaves exactly 16 bytes, which are byte-reversed because
		// decrypt takes them in the opposite order to what the tag sends.
		byte[] authenticationResponse = Arrays.copyOfRange(response, 1,
				response.length);
		byte[] reverseResponse = modules.getUtility().reverseBytes(authenticationResponse);
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "",  "auth:"+flags+" reverse: "+reverseResponse+" data: "+modules.getUtility().dumpBytes(reverseResponse) );

		byte[] decrypt = cryptoGram.decrypt(key, null,reverseResponse);
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "",  "auth :"+flags+" Decrypt: "+decrypt+" data: "+modules.getUtility().dumpBytes(decrypt) );
		// Decrypted block layout used here: bytes 0-1 must equal CONSTANT_CTAM, bytes 6-15 are the
		// 10-byte challenge echo, stored reversed.
		byte[] extractCTAM = Arrays.copyOfRange(decrypt, 0,
				2);
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "",  "auth :"+flags+" extractCTAM: "+extractCTAM+" data: "+modules.getUtility().dumpBytes(extractCTAM) );
		byte[] extractIChallenge = Arrays.copyOfRange(decrypt, 6,
				decrypt.length);
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "",  "auth :"+flags+" extractIChallenge: "+extractIChallenge+" data: "+modules.getUtility().dumpBytes(extractIChallenge) );
		byte[] reverseExtractIchallenge = modules.getUtility().reverseBytes(extractIChallenge);
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "",  "auth :"+flags+" extractIChallenge: "+reverseExtractIchallenge+" data: "+modules.getUtility().dumpBytes(reverseExtractIchallenge) );
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "",  "auth :"+flags+" constantCTAM: "+CONSTANT_CTAM+" data: "+modules.getUtility().dumpBytes(CONSTANT_CTAM) );
		// Both checks must pass; any mismatch falls through to the SecurityException below rather
		// than returning.
		if (Arrays.equals(extractCTAM, CONSTANT_CTAM)) {
			guardIndexB = (guardIndexA + 89) % 128;
			if (Arrays.equals(reverseExtractIchallenge, secret)) {
				modules.getLogger().log(ILogger.LogLevel.DEBUG, "", "Authentication TAM:SUCCESS");
				guardIndexB = (guardIndexA + 115) % 128;
				if (guardIndexB % 2 != 0) {
					((ICodeDNA) null).superHashCode();
				}
				return;
			}
		}

		modules.getLogger().log(ILogger.LogLevel.DEBUG, "",  "Authentication TAM :Failed" );
		throw new com.ralvelor.nfclib.exceptions.SecurityException(
				"TAM: Authentication failed");

	}
	@Override
	public void authenticateMAM (byte flags, IKeyData key,byte id) {

		byte[] secret = modules.getCrypto().generateRandom(10);
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "",  "Mutual Authentication :"+flags+"SecureRandomNumber: "+secret+"Data: "+modules.getUtility().dumpBytes(secret) );
		byte[] params = new byte[13];
		params[0] = 0;
		params[1] = 2;
		params[2] = id;
		System.arraycopy(secret, 0, params, 3, secret.length);
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "",  "Mutual Authentication: "+flags+"Params: "+params+"Data :"+modules.getUtility().dumpBytes(params) );
		byte[] response = transceive(AUTHENTICATE_CMD, flags, params);
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "",  "Mutual Authentication :"+flags+"Response: "+response+"Data: "+modules.getUtility().dumpBytes(response) );
		// 23 bytes = one leading byte, a 16-byte encrypted block and 6 further challenge bytes
		// from the tag.
		if (response == null || response.length != 23) {
			throw new InvalidResponseLengthException("MAM1: Invalid response length error");
		}
		byte[] newResponse = Arrays.copyOfRange(response, 1,
				response.length);
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "",  "auth:"+flags+" New Response: "+newResponse+" data: "+modules.getUtility().dumpBytes(newResponse) );
		byte[] responseAfterReverse = modules.getUtility().reverseBytes(newResponse);
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "",  "auth:"+flags+" responseAfterReverse : "+responseAfterReverse+" data: "+modules.getUtility().dumpBytes(responseAfterReverse) );
		// After reversal, bytes 16-21 are the 6-byte second part of the tag challenge and bytes
		// 0-15 the AES block.
		byte[] extractTChallengeSecondPart = Arrays.copyOfRange(responseAfterReverse, 16,responseAfterReverse.length);
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "",  "auth:"+flags+" extracted TChallege Second Part : "+extractTChallengeSecondPart+" data: "+modules.getUtility().dumpBytes(extractTChallengeSecondPart) );
		byte[] cipherText = Arrays.copyOfRange(responseAfterReverse, 0, 16);
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "",  "auth:"+flags+" plainTextAfterReverse : "+cipherText+" data: "+modules.getUtility().dumpBytes(cipherText) );
		byte[] decrypt = cryptoGram.decrypt(key, null,cipherText);
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "",  "auth:"+flags+" Decrypted data : "+decrypt+" data: "+modules.getUtility().dumpBytes(decrypt));
		// Same layout as TAM: bytes 0-1 are checked against CONSTANT_CMAM and bytes 6-15 hold the
		// reversed echo of our challenge.
		byte[] extractCMAM = Arrays.copyOfRange(decrypt, 0,
				2);
		byte[] extractIChallange = Arrays.copyOfRange(decrypt, 6,
				decrypt.length);
		byte[] reverseExtractIchallenge = modules.getUtility().reverseBytes(extractIChallange);

		// Either mismatch stops the handshake before any MAM2 frame is sent.
		if (!Arrays.equals(extractCMAM, CONSTANT_CMAM) || !Arrays.equals(reverseExtractIchallenge, secret)) {
			modules.getLogger().log(ILogger.LogLevel.DEBUG, "",  "Authentication MAM1 Failed" );
			throw new com.ralvelor.nfclib.exceptions.SecurityException(
					"MAM1: Authentication failed");

		}
		// After MAM1 Complete..
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "",  "auth:"+flags+" CMAM : "+CONSTANT_CMAM+" data: "+modules.getUtility().dumpBytes(CONSTANT_CMAM) );
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "",  "auth:"+flags+" ReverseExtractIchallenge : "+reverseExtractIchallenge+" data: "+modules.getUtility().dumpBytes(reverseExtractIchallenge) );
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "", "Authentication MAM:SUCCESS");
		guardIndexA = (guardIndexB + 69) % 128;
		// Bytes 2-5 of the decrypted block give the 4-byte first part of the tag challenge; joined
		// after the 6-byte second part they make a 10-byte challenge.
		byte[] extractTChallengeFirstPart =  Arrays.copyOfRange(decrypt,
				2,6);
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "",  "auth:"+flags+" extractTChallengeFirstPart : "+extractTChallengeFirstPart+" data: "+modules.getUtility().dumpBytes(extractTChallengeFirstPart) );
		byte[] constantPurpose = {(byte) 0xda, (byte) 0x80};
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "",  "auth:"+flags+"constantPurpose : "+constantPurpose+" data: "+modules.getUtility().dumpBytes(constantPurpose) );
		byte[] secretInReverse =  modules.getUtility().reverseBytes(secret);
		// Last 4 bytes of the reversed random secret (10 - 6 = 4).
		byte[] mamIchallenge = Arrays.copyOfRange(secretInReverse, 6,
				secretInReverse.length);
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "",  "auth:"+flags+"mamIchallenge : "+mamIchallenge+" data: "+modules.getUtility().dumpBytes(mamIchallenge) );

		byte[] completeTchallenge = modules.getUtility().concat(extractTChallengeSecondPart,extractTChallengeFirstPart);
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "",  "auth:"+flags+"completeTchallenge : "+completeTchallenge+" data: "+modules.getUtility().dumpBytes(completeTchallenge) );
		// 4 bytes of our challenge plus the 10-byte tag challenge give 14 bytes; the 2-byte
		// purpose prefix below brings the message to 16, one AES block.
		byte[] completeChallenge = modules.getUtility().concat(mamIchallenge,completeTchallenge);
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "",  "auth:"+flags+"completeChallenge : "+completeChallenge+" data: "+modules.getUtility().dumpBytes(completeChallenge) );

		byte[] mamTwoMessage =  modules.getUtility().concat(constantPurpose,completeChallenge);
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "",  "auth:"+flags+"mamTwoMessage : "+mamTwoMessage+" data: "+modules.getUtility().dumpBytes(mamTwoMessage) );
		// The 16-byte message is passed through the same cryptoGram's decrypt with the caller's
		// key, then reversed before sending.
		byte[] decryptMam2 = cryptoGram.decrypt(key, null,mamTwoMessage);
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "",  "auth:"+flags+"  decryptMam2 : "+decryptMam2+" data: "+modules.getUtility().dumpBytes(decryptMam2) );

		byte[] reversedMam2 = modules.getUtility().reverseBytes(decryptMam2);
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "",  "auth:"+flags+"  reversedMam2 : "+reversedMam2+" data: "+modules.getUtility().dumpBytes(reversedMam2) );


		// 2 header bytes plus the 16-byte processed message; its length must stay 16 or the
		// arraycopy overflows.
		byte[] param= new byte[18];
		param[0] = (byte) 0;
		param[1] = (byte) 6;
		System.arraycopy(reversedMam2, 0, param, 2,
				reversedMam2.length);
		byte[] responseMAM2 = transceive(AUTHENTICATE_CMD, flags, param);
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "",  "auth:"+flags+"responseMAM2 : "+responseMAM2+" data: "+modules.getUtility().dumpBytes(responseMAM2) );
		// The tag must answer with exactly one byte equal to CONSTANT_CMAM2; otherwise a length
		// error or SecurityException is thrown.
		if (responseMAM2 == null || responseMAM2.length != 1) {
			throw new InvalidResponseLengthException("MAM2: Invalid response length error ");
		}
		if (!Arrays.equals(responseMAM2, CONSTANT_CMAM2)) {
			modules.getLogger().log(ILogger.LogLevel.DEBUG, "",  "Authentication MAM2 :Failed" );
			throw new com.ralvelor.nfclib.exceptions.SecurityException(
					" MAM2: Authentication failed");
		}
		guardIndexB = (guardIndexA + 73) % 128;
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "", "Authenticate MAM2: passed");
	}


	@Override
	public void protectEAS() {
		guardIndexA = (guardIndexB + 37) % 128;
		// Command 0xA6 with flags 0x20 and no payload; the reply is discarded.
		transceive((byte) 0xA6, (byte) 0x20, new byte[0]);
		guardIndexB = (guardIndexA + 39) % 128;
	}



	@Override
	public byte[] getNXPSystemInformation() {
		guardIndexA = (guardIndexB + 9) % 128;
		// Which frame is sent depends on the parity of the shared static guardIndexA, which other
		// methods in this class also modify, so earlier calls on any instance can change it: 0x17
		// with flags 0x5B and a single zero byte, or 0xAB with flags 0x20 and no payload.
		if(guardIndexA % 2 == 0){
			byte[] data = new byte[1];
			return transceive((byte) 0x17, (byte) 0x5B, data);
		}
		return  transceive((byte) 0xAB, (byte) 0x20, new byte[0]);
	}


	@Override
	public byte[] protectAfi() {
		guardIndexA = (guardIndexB + 27) % 128;
		// Same command code as protectEAS but with flags 0x60; here the tag's reply is returned to
		// the caller.
		byte[] response = transceive((byte) 0xA6, (byte) 0x60, new byte[0]);
		guardIndexB = (guardIndexA + 79) % 128;
		if (guardIndexB % 2 != 0) {
			int trap = 88 / 0;
		}
		return response;
	}

	// Sets byte 3 of protection block 63 to 1 to enable counter protection.
	@Override
	public void enableCounterProtection() {
		byte flags = (byte)0x20;

		// Block 0x3F (63) holds the counter in bytes 0-2 and the protection flag in byte 3.
		byte []data = readBlockData(flags, (byte)0x3F);

		modules.getLogger().log(ILogger.LogLevel.DEBUG, "", " Response read from protection page : "+data+" data: "+modules.getUtility().dumpBytes(data) );

		// Only an empty reply is rejected; a reply shorter than 4 bytes would fail at the index
		// below instead.
		if (data.length == 0) {
			throw new InvalidResponseLengthException("Invalid response length error");
		}

		data[3] = (byte)1;

		modules.getLogger().log(ILogger.LogLevel.DEBUG, "", " Response read from protection page : "+data+" data: "+modules.getUtility().dumpBytes(data) );

		// Writes the whole block back with only byte 3 changed, so the counter bytes are
		// preserved.
		writeSingleBlock(flags, (byte)0x3F, data);

		// The re-read is only logged; it is not compared with what was written.
		byte []finalResponse = readBlockData(flags, (byte)0x3F);

		modules.getLogger().log(ILogger.LogLevel.DEBUG, "", " finalResponse read from protection page no 63 : "+finalResponse+" data: "+modules.getUtility().dumpBytes(finalResponse) );


		guardIndexB = (guardIndexA + 111) % 128;
		if (guardIndexB % 2 !=0) {
			int trap = 48 / 0;
		}
	}


	@Override
	public void disableCounterProtection() {
		byte flags = (byte)0x20;

		// Same read-modify-write of block 63 as enableCounterProtection, clearing byte 3 instead
		// of setting it.
		byte []data = readBlockData(flags, (byte)0x3F);

		modules.getLogger().log(ILogger.LogLevel.DEBUG, "", " Response read from protection page : "+data+" data: "+modules.getUtility().dumpBytes(data) );

		if (data.length == 0) {
			throw new InvalidResponseLengthException("Invalid response length error");
		}

		data[3] = (byte)0;
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "", " Response read from protection page : "+data+" data: "+modules.getUtility().dumpBytes(data) );

		// Counter bytes 0-2 are written back unchanged.
		writeSingleBlock(flags, (byte)0x3F, data);//write the page.
		byte []finalResponse = readBlockData(flags, (byte)0x3F);

		modules.getLogger().log(ILogger.LogLevel.DEBUG, "", " finalResponse read from protection page no 63 : "+finalResponse+" data: "+modules.getUtility().dumpBytes(finalResponse) );

		guardIndexA = (guardIndexB + 29) % 128;
		if (guardIndexA % 2 == 0) {
			((ICodeDNA) null).superHashCode();
		}
	}


	@Override
	public boolean doOriginalityCheck() {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "", "originalityCheck  ");
		// Both come from inherited methods; the UID is the message the signature is verified
		// against.
		byte[] signature = readSignature();
		byte[] uid = getUID();
		IAsymmetricCryptoGram ecdsaSecp128CryptoGram = modules.getCrypto().getECDSASecp128CryptoGram();

		// Decode the obfuscated public key; the first decoded char holds its length.
		char[] encryptionBuffer = "".toCharArray();
		// The key is decoded two chars at a time with TEA and the four static key parts, so the
		// encoded text must have an even length or idx + 1 overruns.
		char[] plainTextBuffer = new char[encryptionBuffer.length];
		char[] tempKey = new char[2];
		int idx = 0;
		guardIndexA = (guardIndexB + 83) % 128;
		while (true) {
			if ((idx < encryptionBuffer.length ? '4' : ';') == '4') {
				guardIndexA = (guardIndexB + 89) % 128;
				tempKey[0] = encryptionBuffer[idx];
				tempKey[1] = encryptionBuffer[idx + 1];
				TeaDecipher.decryptBlock(tempKey, obfuscationKeyC, obfuscationKeyA, obfuscationKeyD, obfuscationKeyB);
				plainTextBuffer[idx] = tempKey[0];
				plainTextBuffer[idx + 1] = tempKey[1];
				idx = idx + 2;
				guardIndexA = (guardIndexB + 73) % 128;
			} else {
				break;
			}
		}
		// The first decoded char is the key length and the following chars the key. A mismatch
		// returns false; nothing is thrown.
		boolean verified = ecdsaSecp128CryptoGram.verifySignature(new String(plainTextBuffer, 1, plainTextBuffer[0]).intern(), signature, uid);
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "", "originalityCheck verification " + verified);
		return verified;
	}


	@Override
	public int readCounter() {

		guardIndexA = (guardIndexB + 29) % 128;
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "", "readCounter ");

		byte[] counterValue = new byte[4];

		counterValue[0] = 0;
		counterValue[1] = 0;
		counterValue[2] = 0;
		counterValue[3] = 0;

		byte flags = (byte)0x20;

		// Reads the same block 63 that the protection and increment methods modify.
		byte []data = readBlockData(flags, (byte)0x3F);

		if (data.length == 0) {
			throw new InvalidResponseLengthException("Invalid response length error");
		}

		//block number 63 holds the counter value
		//LSB first. ByteBuffer needs it MSB first,
		//so the bytes are reordered here.

		System.arraycopy(data, 0, counterValue, 0,
				3);

		// Starting from {d0,d1,d2,0}, these moves yield {0,d2,d1,d0}; for stored bytes 05 01 00
		// the big-endian int is 0x000105 = 261. Byte 3, the protection flag, is ignored, so
		// results range from 0 to 16777215.
		counterValue[3] = counterValue[0];
		counterValue[0] = counterValue[2];
		counterValue[2] = counterValue[1];
		counterValue[1] = counterValue[0];
		counterValue[0] = 0;


		int  counter= ByteBuffer.wrap(counterValue).getInt();

		modules.getLogger().log(ILogger.LogLevel.DEBUG, "",  "counterRead RESULT: counterValue"+ counter);

		guardIndexB = (guardIndexA + 85) % 128;
		if (guardIndexB % 2 != 0) {
			int s = ((Object [])null).length;
		}

		return counter;
	}


	@Override
	public void incrementCounter(int incValue) {
		guardIndexA = (guardIndexB + 81) % 128;
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "",  "incrementCounter : PARAM"+ incValue);


		byte flags = (byte)0x20;

		// Reads the current value first, so the increment is computed on this side and written
		// back rather than done by the tag.
		byte []existingCounterValue = readBlockData(flags, (byte)0x3F);


		byte[] counterBytes = new byte[4];
		counterBytes[0]=0;
		counterBytes[1]=0;
		counterBytes[2]=0;
		counterBytes[3]=0;

		// Checked after the read and before any decoding; a reply under 4 bytes would still fail
		// later at index 3.
		if (existingCounterValue.length == 0) {
			throw new InvalidResponseLengthException("Invalid response length error");
		}

		//counterValue bytes are stored LSB first.
		//ByteBuffer needs them MSB first,
		//so the below steps are performed to convert them.

		System.arraycopy(existingCounterValue, 0, counterBytes, 0,
				3);

		// Same reordering as readCounter, turning the little-endian 24-bit value into a big-endian
		// int.
		counterBytes[3] = counterBytes[0];
		counterBytes[0] = counterBytes[2];
		counterBytes[2] = counterBytes[1];
		counterBytes[1] = counterBytes[0];
		counterBytes[0] = 0;

		int counterValue =  ByteBuffer.wrap(counterBytes).getInt();
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "",  "increment "+ counterValue);

		ByteBuffer buffer = ByteBuffer.allocate(4);
		// No range check: the sum may exceed 24 bits or be negative, and incValue may be negative.
		buffer.putInt(counterValue +incValue);

		byte []incrementedValue = buffer.array();
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "",  "increment bytes: "+modules.getUtility().dumpBytes(incrementedValue) );

		//changing the MSB first to LSB first format.
		incrementedValue[0] = incrementedValue[3];
		// Byte 3 keeps the existing protection flag. The top big-endian byte is dropped, so
		// 0xFFFFFF + 1 = 0x01000000 is written as 00 00 00 and wraps to 0.
		incrementedValue[3] = existingCounterValue[3];
		// Swapping bytes 1 and 2 completes the little-endian layout: 262 becomes {00,00,01,06},
		// then {06,00,01,flag}, then {06,01,00,flag}.
		byte swap = incrementedValue[1];
		incrementedValue[1]=incrementedValue[2];
		incrementedValue[2]=swap;


		// Writes all 4 bytes back to block 63; the method does not re-read it to confirm the
		// write.
		writeSingleBlock(flags, (byte)0x3F, incrementedValue);
		guardIndexB = (guardIndexA + 121) % 128;

	}

	private int superHashCode() {
		return super.hashCode();
	}

}
