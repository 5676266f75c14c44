/*
 * Gives a card's type, UID, memory size, delivery type and manufacturer data through plain
 * getters.
 */
package com.ralvelor.nfclib.interfaces;

import com.ralvelor.nfclib.CardType;

/**
 * What every card object tells about its card.
 */
public interface ICard {

	CardType getType();

	byte[] getUID();

	int getTotalMemory();

	String getDeliveryType();

	boolean isNXP();

	byte[] getManufacturerUID();
}
