package de.jallefen.plugins.aes;

import static de.jallefen.plugins.FTestApp.all;
import static de.jallefen.plugins.FTestApp.select;
import static de.jallefen.plugins.FTestApp.type;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import de.jallefen.com.FLink;
import de.jallefen.plugins.FTestApp;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * The AES filter view, opened through its plugin action, linked between a port stand-in and a view stand-in (two
 * {@link FLink}s): the user types the keys, ticks CBC and the filter; what goes down reaches the port encrypted,
 * what comes up reaches the view decrypted.
 */
class FAesViewTest {
    private static final String KEY = "00112233445566778899AABBCCDDEEFF";

    @AfterAll
    static void stopPlugin() {
        FTestApp.stopPlugins();
    }

    @Test
    void filterEncryptsDownAndDecryptsUpWithTheKeyAndModeSet() throws Exception {
        FTestApp.ensure();
        FTestApp.plugin("aes");
        FAesView tView = (FAesView) FTestApp.show("aes_filter_show");
        FAesControl tControl = (FAesControl) tView.getControl();
        ByteArrayOutputStream tAtPort = new ByteArrayOutputStream();
        ByteArrayOutputStream tAtView = new ByteArrayOutputStream();
        // Only the buffer's remaining bytes are copied, starting at arrayOffset plus position, so
        // a buffer that is a slice of a larger array contributes just its content.
        FLink tPort = new FLink(pBuffer -> tAtPort.write(pBuffer.array(), pBuffer.arrayOffset() + pBuffer.position(), pBuffer.remaining()));
        FLink tViewSide = new FLink(pBuffer -> tAtView.write(pBuffer.array(), pBuffer.arrayOffset() + pBuffer.position(), pBuffer.remaining()));
        tPort.attach(tControl.getDownlinks().get(0));
        tViewSide.attach(tControl.getUplinks().get(0));

        List<StyledText> tTexts = all(tView, StyledText.class);
        // The first two StyledTexts of the view are taken as the encryption and decryption key
        // fields; selectAll first makes the typed key replace any text already there.
        for (StyledText tKey : tTexts.subList(0, 2)) { // cur. HexKeyEnc, cur. HexKeyDec
            tKey.selectAll();
            type(tKey, KEY);
        }
        for (Button tButton : all(tView, Button.class)) {
            if (tButton.getText().equals("Activate filter") || tButton.getText().equals("CBC/ !EBC")) {
                select(tButton, true);
            }
        }

        // 22 characters of command, 2 of line end and 8 digits make 32 bytes, exactly two 16-byte
        // blocks; NoPadding needs that, or doFinal throws IllegalBlockSizeException.
        byte[] tPlain = "$PFAL,Sys.Device.Reset\r\n01234567".getBytes(StandardCharsets.US_ASCII); // two blocks
        Cipher tCipher = Cipher.getInstance("AES/CBC/NoPadding");
        // The reference starts CBC from a zeroed IV, so both assertions hold only if the filter
        // starts from the same IV.
        tCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(HexFormat.of().parseHex(KEY), "AES"),
                new IvParameterSpec(new byte[16]));
        byte[] tEncrypted = tCipher.doFinal(tPlain);

        // The assertion follows without pumping the display, so the filter is expected to pass the
        // data on during send itself.
        tViewSide.send(tPlain);
        assertArrayEquals(tEncrypted, tAtPort.toByteArray(), "sent down encrypted");
        tPort.send(tEncrypted);
        assertArrayEquals(tPlain, tAtView.toByteArray(), "received up decrypted");
        tView.dispose();
    }
}
