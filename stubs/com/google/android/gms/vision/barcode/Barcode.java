// Stand-in: Google Play services Mobile Vision barcode (com.google.android.gms.vision.barcode.Barcode),
// not served on Maven Central. Only the members the app reads.
package com.google.android.gms.vision.barcode;

public class Barcode {

    public static final int CODE_128 = 1;
    public static final int QR_CODE = 256;

    /**
     * Only these two fields; Mobile Vision's Barcode also has rawValue and cornerPoints.
     */
    public int format;
    public String displayValue;

    public Barcode(int format, String displayValue) {
        this.format = format;
        this.displayValue = displayValue;
    }
}
