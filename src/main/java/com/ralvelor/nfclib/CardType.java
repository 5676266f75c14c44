package com.ralvelor.nfclib;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * CardType is an enum representing the NFC Tag Type
 */
public enum CardType{
	/**DESFire EV1*/
	DESFireEV1("DESFire EV1","DESFire EV1"),
	/**DESFire EV2*/
	DESFireEV2("DESFire EV2","DESFire EV2"),
	/**MIFARE Identity*/
	MIFAREIdentity("MIFARE Identity","MIFARE Identity"),
	/**MIFARE Ultralight*/
	Ultralight("Ultralight","Ultralight"),
	/**MIFARE Ultralight C*/
	UltralightC("Ultralight C","Ultralight C"),
	/**MIFARE Ultralight EV1 [MF0UL11]*/
	UltralightEV1_11("Ultralight EV1","Ultralight EV1 [MF0UL11]"),
	/**MIFARE Ultralight EV1 [MF0UL21]*/
	UltralightEV1_21("Ultralight EV1","Ultralight EV1 [MF0UL21]"),
	/**NTAG 203x*/
	NTag203X("NTAG203x","NTAG203x"),
	/**NTAG 210*/
	NTag210("NTAG210","NTAG210"),
	/**NTAG 210 Micro*/
	NTag210u("NTAG210u","NTAG210u"),
	/**NTAG 213*/
	NTag213("NTAG213","NTAG213"),
	/**NTAG 212*/
	NTag212("NTAG212","NTAG212"),
	/**NTAG 215*/
	NTag215("NTAG215","NTAG215"),
	/**NTAG 216*/
	NTag216("NTAG216","NTAG216"),
	/**NTAG 213F*/
	NTag213F("NTAG213F","NTAG213F"),
	/**NTAG 216F*/
	NTag216F("NTAG216F","NTAG216F"),
	/**NTAG I2C 1K*/
	NTagI2C1K("NTAGI2C","NTAGI2C 1K"),
	/**NTAG I2C 2K*/
	NTagI2C2K("NTAGI2C","NTAGI2C 2K"),
	/**NTAG I2C Plus 1K*/
	NTagI2CPlus1K("NTAGI2C Plus","NTAGI2C Plus 1K"),
	/**NTAG I2C Plus 2K*/
	NTagI2CPlus2K("NTAGI2C Plus","NTAGI2C Plus 2K"),
	/**NTAG 413DNA*/	
	NTag413DNA("NTAG413 DNA","NTAG413 DNA"),
	/**NTAG 213 Tag Tamper*/
	NTag213TagTamper("NTAG213 Tag Tamper","NTAG213 Tag Tamper"),
	/** Unknown Card is unknown card type*/
	UnknownCard("Unknown Card","Unknown Card"),
	/**MIFARE Classic card*/
	MIFAREClassic("MIFARE Classic", "MIFARE Classic"),
	/** MIFARE Classic EV1 card*/
	MIFAREClassicEV1("MIFARE Classic EV1", "MIFARE Classic EV1"),
	/**ICODE SLI*/
	ICodeSLI("ICODE SLI","ICODE SLI"),
	/**ICODE SLIL*/
	ICodeSLIL("ICODE SLIL","ICODE SLIL"),
	/**ICODE SLIS*/
	ICodeSLIS("ICODE SLIS","ICODE SLIS"),
	/**ICODE SLIX*/
	ICodeSLIX("ICODE SLIX","ICODE SLIX"),
	/**ICODE SLIX2*/
	ICodeSLIX2("ICODE SLIX2","ICODE SLIX2"),
	/**ICODE SLIXL*/
	ICodeSLIXL("ICODE SLIXL","ICODE SLIXL"),
	/**ICODE SLIXS*/
	ICodeSLIXS("ICODE SLIXS","ICODE SLIXS"),
	/**ICODE DNA*/
	ICodeDNA("ICODE DNA","ICODE DNA"),
	/**NTAG 5*/
	NTAG5 ("NTAG5","NTAG5"),
	/**Plus SL3*/
	PlusSL3 ("Plus SL3","Plus SL3"),
	/**Plus SL0*/
	PlusSL0 ("Plus SL0","Plus SL0"),
	/**Plus SL1*/
	PlusSL1 ("Plus SL1","Plus SL1"),
	/**Plus EV1 SL3*/
	PlusEV1SL3 ("PlusEV1 SL3","PlusEV1 SL3"),
	/**Plus EV1 SL0*/
	PlusEV1SL0 ("PlusEV1 SL0","PlusEV1 SL0"),
	/**Plus EV1 SL1*/
	PlusEV1SL1 ("PlusEV1 SL1","PlusEV1 SL1"),
	/**Ultralight Nano [MF0UN00] card
	 */
	UltralightNano_40("Ultralight Nano", "Ultralight Nano [MF0UN00]"),
	/**Ultralight Nano [MF0UN10] card
	 */
	UltralightNano_48("Ultralight Nano", "Ultralight Nano [MF0UN10]"),
	/**DESFire Light
	 */
	DESFireLight("DESFire Light","DESFire Light"),
	
	/**
	 * NTAG424 DNA tag card
	 */
	NTAG424DNA("NTAG424 DNA","NTAG424 DNA"),
	
	/**
	 * NTAG424 DNA Tag Tamper
	 */
	NTAG424DNATagTamper("NTAG424 DNA Tag Tamper","NTAG424 DNA Tag Tamper"),
	
	/**
	 * Where a new constant goes in this list decides which constant get() returns for a shared tag
	 * name.
	 */
	;
	
	private String tagName = "";
	private String description = "";

	/**
	 * Tag names are not unique, so put() overwrites and the constant declared later wins. For
	 * example, "Ultralight EV1" maps to UltralightEV1_21, and "NTAGI2C" maps to NTagI2C2K.
	 */
	private static final Map<String, CardType> tagNameIndex;
	static {
		// Runs after every constant is built, so values() is complete. ConcurrentHashMap rejects
		// null keys, so each tag name must be non-null.
		Map<String, CardType> index = new ConcurrentHashMap<String, CardType>();
		for (CardType c : CardType.values()) {
			index.put(c.getTagName(), c);
		}
		tagNameIndex = Collections.unmodifiableMap(index);
	}

	private CardType(String name, String desc) {
			this.tagName = name;
			this.description = desc;
	}

	/**
	 * @return String representing tag name. 
	 * For Example, tag name of cardType DESFireEV1 would be "DESFire EV1", 
	 * tag name of cardType UltralightEV1_21 would be "Ultralight EV1" etc.
	 * 
	 */
	public final String getTagName() {
	   return tagName;
	}

	public final String getDescription() {
	   return description;
	}

	/**
	 * Returns null for an unknown name and throws NullPointerException for a null name. Names
	 * shared by several constants resolve to the last one declared.
	 */
	public static CardType get(String tagName) {
		return tagNameIndex.get(tagName);
	}
	
}
