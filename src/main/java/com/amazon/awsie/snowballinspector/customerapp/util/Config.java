package com.amazon.awsie.snowballinspector.customerapp.util;

/**
 * DEVICE_TYPE holds "Snowball" or "Snowcone", and the verify screens compare these exact strings.
 * The string keys name entries in the app's shared preferences.
 */
public class Config {

    public static final int SNOWCONE_TAG_NUMBER = 2;
    public static final int SNOWBALL_TAG_NUMBER = 8;
    public static final byte[] DF = {(byte)0xd2,(byte)0x76,0x00,0x00,(byte)0x85,0x01,0x01};
    public static final byte[] FILE_NDEF_ID = {(byte)0xe1,0x04};
    public static final int DERIVATION_KEY_INDEX = 2;

    public static final int NDEF_FILE_INDEX = 2;
    /** Package key */
    public static final String PACKAGE_KEY = "YOUR_PACKAGE_KEY";
    /** Key used for storing device id*/
    public static final String DEVICE_ID = "deviceid";
    /** Key used for storing job id*/
    public static final String JOB_ID = "jobid";
    /** Key used for storing nfc key */
    public static final String NFC_KEY = "nfckey";
    /** Key used for storing device type */
    public static final String DEVICE_TYPE = "devicetype";

    public static final String JOB_NAME = "jobname";

}
