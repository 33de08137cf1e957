/*
 * ESC/POS alignment commands: ESC a n, where n 0 aligns left and 1 centres.
 */
package renrizo.the.android.mania.depen;

public class PrinterCommands {
    public static final byte[] ESC_ALIGN_CENTER = {0x1b, 'a', 0x01};
    public static final byte[] ESC_ALIGN_LEFT = {0x1b, 'a', 0x00};
}
