/*
 * Contract for history entries: identifier, textual timestamp and read flag.
 */
package com.galvevik.vera.models;

public interface HistoryItemInterface {

	public String getIdentifier();

	public String getTimeStamp();

	public boolean getRead();
}
