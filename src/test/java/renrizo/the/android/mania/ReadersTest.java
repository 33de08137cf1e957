/*
 * Tests card, barcode and event handling by pairing the PrinterStandIn in protocol mode with a
 * chosen reader key and version. It then has the reader send input and reads what the activity
 * shows in alert dialogs or logs. Encrypted test blocks are built here with the same ciphers and
 * keys CryptographyHelper decrypts with. Each block goes out behind a header byte whose kind sits
 * above the lowest three bits.
 */
package renrizo.the.android.mania;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import standin.PrinterStandIn;

/** Card, barcode and event readers: the printer stand-in in protocol mode sends card swipes, card data, barcodes and events. */
@RunWith(RobolectricTestRunner.class)
public class ReadersTest {
    /**
     * Tracks with start and end sentinels; the swipe test expects the card number taken from track
     * 1 between the format code and the first caret, and the holder name taken from between the
     * carets.
     */
    private static final String TRACK1 = "%B4111111111111111^SILVA/JOAO^2812101000000000000?";
    private static final String TRACK2 = ";4111111111111111=28121010000000000000?";

    private NoActionBarActivity page;

    @Before
    public void start() {
        page = PrinterSetup.startPage();
    }

    /**
     * Key and version are set before connecting, because connecting is where the app checks
     * whether the reader already holds a key.
     */
    private PrinterStandIn connect(byte[] readerKey, int keyVersion) throws Exception {
        PrinterStandIn printer = PrinterSetup.pairPrinter("DPP-250", true);
        printer.key = readerKey;
        printer.keyVersion = keyVersion;
        page.conectarImpressora(PrinterSetup.MAC);
        PrinterSetup.await(() -> page.impressoraStatus());
        return printer;
    }

    /**
     * Waits until the latest alert dialog has the given title and returns its message. Only the
     * latest dialog is checked, so tests reset ShadowAlertDialog before waiting for another dialog
     * with the same title.
     */
    private static String dialogShown(final String title) throws Exception {
        PrinterSetup.await(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && title.equals(shadowOf(dialog).getTitle().toString());
        });
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Puts one header byte in front of a block; e.g. prepend(3 << 3, b) gives 0x18 followed by b.
     */
    private static byte[] prepend(int first, byte[] data) {
        byte[] block = new byte[data.length + 1];
        block[0] = (byte) first;
        System.arraycopy(data, 0, block, 1, data.length);
        return block;
    }

    /**
     * Encrypts the UTF-8 fields as the reader would, so the result feeds the helper's matching
     * decrypt.
     */
    private static byte[] encrypt(String transformation, java.security.Key key, String fields) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(fields.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void connectLoadsTheAppKeyOnlyWhenTheReaderHasNone() throws Exception {
        PrinterStandIn printer = connect(null, 0);
        // A reader with no key is loaded with the app's data key at version 1.
        assertArrayEquals(CryptographyHelper.AES_DATA_KEY_BYTES, printer.key);
        assertEquals(1, printer.keyVersion);
        assertEquals("Inicializado", page.getInitError());

        // Resetting the device shadow and starting a new activity gives the second connection a
        // new socket.
        ShadowBluetoothDevice.reset();
        start();
        // Sixteen ASCII bytes, the AES-128 key length; a reader that already holds a key keeps
        // both the key and its version.
        byte[] ownKey = "reader's own key".getBytes(StandardCharsets.US_ASCII);
        printer = connect(ownKey, 7);
        assertArrayEquals(ownKey, printer.key);
        assertEquals(7, printer.keyVersion);
    }

    @Test
    public void swipedCardIsShown() throws Exception {
        PrinterStandIn printer = connect(null, 0);
        printer.swipe(TRACK1, TRACK2, "");
        // The expiry line is expected to be empty for these tracks.
        assertEquals("Número do cartão: 4111111111111111\nTitular: SILVA/JOAO\nValidade: \n\n" + TRACK1 + "\n" + TRACK2,
                dialogShown("Dados do cartão"));

        ShadowAlertDialog.reset();
        // Three empty tracks count as no card read.
        printer.swipe("", "", "");
        assertEquals("Nenhum cartão lido", dialogShown("Dados do cartão"));
    }

    @Test
    public void encryptedCardDataIsDecrypted() throws Exception {
        PrinterStandIn printer = connect(null, 0);
        printer.swipeEncrypted("SN0042", TRACK1, TRACK2, "");
        String shown = dialogShown("Dados do cartão");
        // The random data shows as eight upper-case hex digits, and the empty track 3 adds no
        // line. \Q...\E quotes the tracks because ? and ^ are regex metacharacters.
        assertTrue(shown, shown.matches("Random data: [0-9A-F]{8}\nSerial number: SN0042\nTrack1: \\Q" + TRACK1
                + "\\E\nTrack2: \\Q" + TRACK2 + "\\E\n"));

        ShadowAlertDialog.reset();
        // Kind 0 is the RSA block, with the plaintext order track 2, track 1, track 3; only the
        // Track2 line is expected in the dialog.
        printer.sendCardData(prepend(0 << 3, encrypt("RSA/ECB/PKCS1Padding", CryptographyHelper.RSA_KEY_PAIR.getPublic(),
                TRACK2 + "\0" + TRACK1 + "\0\0")));
        assertEquals("Track2: " + TRACK2 + "\n", dialogShown("Dados do cartão"));

        ShadowAlertDialog.reset();
        // Kind 3 is the IDTECH block: card type 4, then AES fields in which tracks 1 and 3 are
        // empty, so they come back null and are not shown.
        byte[] idtech = encrypt("AES/ECB/PKCS5Padding", new SecretKeySpec(CryptographyHelper.AES_DATA_KEY_BYTES, "AES"),
                "\0" + TRACK2 + "\0\0");
        printer.sendCardData(prepend(3 << 3, prepend(4, idtech)));
        assertEquals("Card type: 4\nTrack2: " + TRACK2 + "\n", dialogShown("Dados do cartão"));

        ShadowAlertDialog.reset();
        // Kind 7 is not decoded: the whole block, header included, is shown in upper-case hex, and
        // 7 << 3 = 0x38 gives 380ABC.
        printer.sendCardData(new byte[]{(byte) (7 << 3), 0x0a, (byte) 0xbc});
        assertEquals("Encrypted block: 380ABC\n", dialogShown("Dados do cartão"));
    }

    @Test
    public void barcodeIsShown() throws Exception {
        PrinterStandIn printer = connect(null, 0);
        printer.scan("7891234567895");
        assertEquals("7891234567895", dialogShown("Código de barras"));
    }

    @Test
    public void printerEventsReachTheListener() throws Exception {
        PrinterStandIn printer = connect(null, 0);
        // Event code P with the flag set is expected to log Paper out under the activity's tag.
        printer.event('P', true);
        PrinterSetup.await(() -> ShadowLog.getLogsForTag(NoActionBarActivity.TAG).stream()
                .anyMatch(log -> log.msg.equals("Event: Paper out")));
    }

    @Test
    public void cryptographyHelperRules() throws Exception {
        byte[] kek = "key encrypting k".getBytes(StandardCharsets.US_ASCII);
        // The kek is 16 ASCII bytes, so AES-128; the header holds type 255 stored as (byte) 255,
        // id 1, version 1 and key length 16.
        byte[] block = CryptographyHelper.createKeyExchangeBlock(255, 1, 1, CryptographyHelper.AES_DATA_KEY_BYTES, kek);
        assertArrayEquals(new byte[]{(byte) 255, 1, 1, 16}, Arrays.copyOf(block, 4));
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(kek, "AES"));
        // ECB without padding turns the 16 key bytes into 16 cipher bytes at offset 4, so
        // decrypting them under the kek gives the data key back.
        assertArrayEquals(CryptographyHelper.AES_DATA_KEY_BYTES, cipher.doFinal(block, 4, 16));

        // The plaintext splits into 00FF, SN, empty, empty, T3 and the empty tail: six parts for
        // five fields, with empty tracks 1 and 2 returned as null.
        String[] fields = CryptographyHelper.decryptAESBlock(encrypt("AES/ECB/PKCS5Padding",
                new SecretKeySpec(CryptographyHelper.AES_DATA_KEY_BYTES, "AES"), "00FF\0SN\0\0\0" + "T3\0"));
        assertNull(fields[2]);
        assertEquals("T3", fields[4]);

        try {
            // Two terminated fields give three parts where six are needed, so fields throws.
            CryptographyHelper.decryptAESBlock(encrypt("AES/ECB/PKCS5Padding",
                    new SecretKeySpec(CryptographyHelper.AES_DATA_KEY_BYTES, "AES"), "only\0two\0"));
            fail("A block with missing fields was accepted");
        } catch (GeneralSecurityException expected) {
            // Rejected
        }
    }
}
