package rs.core.hw;

/**
 * Barcode symbologies that a printer can print.
 */
public class Barcode {
    public enum BarcodeTypes {
    }
}
