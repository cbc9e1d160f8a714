/*
 * Declares a printer contract: open with some object, set options through configure, draw text,
 * barcodes and bitmaps at x/y positions with int results, then close. The constants supply a
 * default typeface and size and the text style values.
 */
package rs.core.hw;

import android.graphics.Bitmap;

public interface IPrinter {

    boolean configure(int settingType, int value);
    int print(int x, int y, String string, String typeface, int size, int typeStyle);
    int printBarcode(int x, int y, int width, int height, String data, Barcode.BarcodeTypes type);
    int printImage(int x, int y, int widthImg, int heightImg, Bitmap bmp);
    void close();

    boolean open(Object object);

    static String DEFAULT_TYPEFACE = "monospace";
    static int DEFAULT_SIZE = 16;

    /**
     * BOLD, ITALIC, UNDERLINE and STRIKEOUT are separate bits (1, 2, 4, 8); BOLD_ITALIC is 3,
     * which is BOLD | ITALIC.
     */
    static int TYPE_NORMAl = 0;
    static int TYPE_BOLD = 1;
    static int TYPE_ITALIC= 2;
    static int TYPE_BOLD_ITALIC = 3;
    static int TYPE_UNDERLINE = 4;
    static int TYPE_STRIKEOUT = 8;

}
