/*
 * Extends ICodeLCommon's command set with password identifiers 0x01 and 0x02, page protection, a
 * protection status query and a 64-bit protection command. It re-declares the set, write and lock
 * methods for identifiers 0x10, 0x08 and 0x04 with the same frames as the parent, differing only
 * in the log tag, so the bytes sent are the same whichever version a call resolves to. Every
 * command here uses protocol parameter 0x20 through the inherited sendCommand, and setPasswordRead
 * and setPasswordWrite fulfil IPasswordSetters.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.ILogger;

abstract class ICodeSCommon extends ICodeLCommon implements IPasswordSetters {

  public ICodeSCommon(CustomModules modules) {
    super(modules);
  }

  /**
   * Overrides the parent with an identical 0xB3 frame for identifier 0x10; only the log tag
   * changes.
   */
  @Override
  public void setPasswordEASAFI(final byte[] xorPassword) {
    modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSCommon",
        "setPasswordEasAfi");
    final byte passOpCode = (byte) 0x10;
    final byte setPasswordCmdCode = (byte) 0xB3;
    final byte defaultProtocolParam = 0x20;
    byte tempPayload[] = new byte[xorPassword.length + 1];
    tempPayload[0] = passOpCode;
    System.arraycopy(xorPassword, 0, tempPayload, 1, xorPassword.length);
    sendCommand(setPasswordCmdCode, defaultProtocolParam, tempPayload);
  }

  /**
   * Identical 0xB3 frame to the parent's, with identifier 0x08.
   */
  @Override
  public void setPasswordDestroy(final byte[] xorPassword) {
    modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSCommon",
        "setPasswordDestroy");
    final byte passOpCode = 0x08;
    final byte setPasswordCmdCode = (byte) 0xB3;
    final byte defaultProtocolParam = 0x20;
    byte tempPayload[] = new byte[xorPassword.length + 1];
    tempPayload[0] = passOpCode;
    System.arraycopy(xorPassword, 0, tempPayload, 1, xorPassword.length);
    sendCommand(setPasswordCmdCode, defaultProtocolParam, tempPayload);
  }

  /**
   * Identical 0xB3 frame to the parent's, with identifier 0x04.
   */
  @Override
  public void setPasswordPrivacy(final byte[] xorPassword) {
    modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSCommon",
        "setPasswordPrivacy");
    final byte passOpCode = 0x04;
    final byte setPasswordCmdCode = (byte) 0xB3;
    final byte defaultProtocolParam = 0x20;
    byte tempPayload[] = new byte[xorPassword.length + 1];
    tempPayload[0] = passOpCode;
    System.arraycopy(xorPassword, 0, tempPayload, 1, xorPassword.length);
    sendCommand(setPasswordCmdCode, defaultProtocolParam, tempPayload);
  }

  /**
   * Identifier 0x01 followed by the xorPassword bytes under 0xB3, so a four-byte password sends 01
   * and then those four bytes.
   */
  @Override
  public void setPasswordRead(final byte[] xorPassword) {
    modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSCommon",
        "setPasswordRead");
    final byte passOpCode = 0x01;
    final byte setPasswordCmdCode = (byte) 0xB3;
    final byte defaultProtocolParam = 0x20;
    byte tempPayload[] = new byte[xorPassword.length + 1];
    tempPayload[0] = passOpCode;
    System.arraycopy(xorPassword, 0, tempPayload, 1, xorPassword.length);
    sendCommand(setPasswordCmdCode, defaultProtocolParam, tempPayload);
  }

  /**
   * Identifier 0x02 followed by the xorPassword bytes under 0xB3.
   */
  @Override
  public void setPasswordWrite(final byte[] xorPassword) {
    modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSCommon",
        "setPasswordWrite");
    final byte passOpCode = 0x02;
    final byte setPasswordCmdCode = (byte) 0xB3;
    final byte defaultProtocolParam = 0x20;
    byte tempPayload[] = new byte[xorPassword.length + 1];
    tempPayload[0] = passOpCode;
    System.arraycopy(xorPassword, 0, tempPayload, 1, xorPassword.length);
    sendCommand(setPasswordCmdCode, defaultProtocolParam, tempPayload);
  }

  /**
   * Identifier 0x01 under write code 0xB4; the password bytes are copied unchanged after it.
   */
  public void writePasswordRead(final byte[] password) {
    modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSCommon",
        "writePasswordRead");

    final byte passOpCode = 0x01;
    final byte writePasswordCmdCode = (byte) 0xB4;
    final byte defaultProtocolParam = 0x20;
    byte tempPayload[] = new byte[password.length + 1];
    tempPayload[0] = passOpCode;
    System.arraycopy(password, 0, tempPayload, 1, password.length);
    sendCommand(writePasswordCmdCode, defaultProtocolParam, tempPayload);
  }

  /**
   * Identifier 0x02 under write code 0xB4.
   */
  public void writePasswordWrite(final byte[] password) {
    modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSCommon",
        "writePasswordWrite");
    final byte passOpCode = 0x02;
    final byte writePasswordCmdCode = (byte) 0xB4;
    final byte defaultProtocolParam = 0x20;
    byte tempPayload[] = new byte[password.length + 1];
    tempPayload[0] = passOpCode;
    System.arraycopy(password, 0, tempPayload, 1, password.length);
    sendCommand(writePasswordCmdCode, defaultProtocolParam, tempPayload);
  }

  /**
   * Identical 0xB4 frame to the parent's, with identifier 0x10.
   */
  @Override
  public void writePasswordEASAFI(final byte[] password) {
    modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSCommon",
        "writePasswordEasAfi");
    final byte passOpCode = 0x10;
    final byte writePasswordCmdCode = (byte) 0xB4;
    final byte defaultProtocolParam = 0x20;
    byte tempPayload[] = new byte[password.length + 1];
    tempPayload[0] = passOpCode;
    System.arraycopy(password, 0, tempPayload, 1, password.length);
    sendCommand(writePasswordCmdCode, defaultProtocolParam, tempPayload);
  }

  /**
   * Identical 0xB4 frame to the parent's, with identifier 0x08.
   */
  @Override
  public void writePasswordDestroy(final byte[] password) {
    modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSCommon",
        "writePasswordDestroy");
    final byte passOpCode = 0x08;
    final byte writePasswordCmdCode = (byte) 0xB4;
    final byte defaultProtocolParam = 0x20;
    byte tempPayload[] = new byte[password.length + 1];
    tempPayload[0] = passOpCode;
    System.arraycopy(password, 0, tempPayload, 1, password.length);
    sendCommand(writePasswordCmdCode, defaultProtocolParam, tempPayload);
  }

  /**
   * Identical 0xB4 frame to the parent's, with identifier 0x04.
   */
  @Override
  public void writePasswordPrivacy(final byte[] password) {
    modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSCommon",
        "writePasswordPrivacy");
    final byte passOpCode = 0x04;
    final byte writePasswordCmdCode = (byte) 0xB4;
    final byte defaultProtocolParam = 0x20;
    byte tempPayload[] = new byte[password.length + 1];
    tempPayload[0] = passOpCode;
    System.arraycopy(password, 0, tempPayload, 1, password.length);
    sendCommand(writePasswordCmdCode, defaultProtocolParam, tempPayload);
  }

  /**
   * Sends 0xBB with an empty payload and discards the response.
   */
  public void sixtyFourBitPasswordProtection() {
    modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSCommon", "sixtyfourbitPasswordProtection");
    final byte cmdId = (byte) 0xBB;
    final byte protocolParam = 0x20;
    final byte payload[] = new byte[0];
    sendCommand(cmdId, protocolParam, payload);
  }

  /**
   * The payload is the page number followed by the protection status, both passed through
   * unchanged; the response is discarded.
   */
  public void protectPage(final byte pageNum, final byte protectionStatus) {
    modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSCommon",
        "protectPage: pageNum" + pageNum + "protectionStatus: " + protectionStatus);
    final byte cmdId = (byte) 0xB6;
    final byte protocolParam = 0x20;
    final byte payload[] = new byte[2];
    payload[0] = pageNum;
    payload[1] = protectionStatus;
    sendCommand(cmdId, protocolParam, payload);
  }

  /**
   * Sends the single page number under 0xB7 and, unlike protectPage, returns the response bytes.
   */
  public byte[] lockPageProtectionCondition(final byte pageNum) {
    modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSCommon", "lockPageProtectionCondition: pageNum" + pageNum);
    final byte cmdId = (byte) 0xB7;
    final byte protocolParam = 0x20;
    final byte payload[] = new byte[1];
    payload[0] = pageNum;
    return sendCommand(cmdId, protocolParam, payload);
  }

  public byte[] getMultipleBlockProtectionStatus(final int firstBlockNum, final int numBlocks) {
    modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSCommon",
        "getMultipleBlockProtectionStatus " + "firstBlocknum: " + firstBlockNum + "numBlocks: " + numBlocks);
    final byte cmdId = (byte) 0xB8;
    final byte protocolParam = 0x20;
    final byte payload[] = new byte[2];
    payload[0] = (byte) (firstBlockNum);
    // The count is sent minus one and both ints are cut to their low byte: numBlocks 4 from block
    // 10 sends 0A 03, firstBlockNum 256 becomes 0x00, and numBlocks 0 becomes 0xFF.
    payload[1] = (byte) (numBlocks - 1);
    return sendCommand(cmdId, protocolParam, payload);
  }

  /**
   * Lock frame with only identifier 0x01 under 0xB5.
   */
  public void lockPasswordRead() {
    final byte passOperationCode = 0x01;
    final byte lockPasswordCmdCode = (byte) 0xB5;
    final byte protocolParam = 0x20;
    final byte payload[] = new byte[1];
    payload[0] = passOperationCode;
    sendCommand(lockPasswordCmdCode, protocolParam, payload);
  }

  /**
   * Lock frame with only identifier 0x02 under 0xB5.
   */
  public void lockPasswordWrite() {
    final byte passOperationCode = 0x02;
    final byte lockPasswordCmdCode = (byte) 0xB5;
    final byte protocolParam = 0x20;
    final byte payload[] = new byte[1];
    payload[0] = passOperationCode;
    sendCommand(lockPasswordCmdCode, protocolParam, payload);
  }

  /**
   * Identical 0xB5 frame to the parent's, with identifier 0x10.
   */
  @Override
  public void lockPasswordEASAFI() {
    final byte passOperationCode = 0x10;
    final byte lockPasswordCmdCode = (byte) 0xB5;
    final byte protocolParam = 0x20;
    final byte payload[] = new byte[1];
    payload[0] = passOperationCode;
    sendCommand(lockPasswordCmdCode, protocolParam, payload);
  }

  /**
   * Identical 0xB5 frame to the parent's, with identifier 0x08.
   */
  @Override
  public void lockPasswordDestroy() {
    final byte passOperationCode = 0x08;
    final byte lockPasswordCmdCode = (byte) 0xB5;
    final byte protocolParam = 0x20;
    final byte payload[] = new byte[1];
    payload[0] = passOperationCode;
    sendCommand(lockPasswordCmdCode, protocolParam, payload);
  }

  /**
   * Identical 0xB5 frame to the parent's, with identifier 0x04.
   */
  @Override
  public void lockPasswordPrivacy() {
    final byte passOperationCode = 0x04;
    final byte lockPasswordCmdCode = (byte) 0xB5;
    final byte protocolParam = 0x20;
    final byte payload[] = new byte[1];
    payload[0] = passOperationCode;
    sendCommand(lockPasswordCmdCode, protocolParam, payload);
  }

}
