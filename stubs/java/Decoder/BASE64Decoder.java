// Stand-in for Decoder.BASE64Decoder, an outside Base64 decoder class that no registry serves.
// Only the member the app calls is here; it hands on to java.util.Base64.
package Decoder;

import java.io.IOException;
import java.util.Base64;

public class BASE64Decoder {

    /**
     * Decodes standard Base64 text; line breaks and other whitespace in it are skipped.
     */
    public byte[] decodeBuffer(String text) throws IOException {
        try {
            return Base64.getMimeDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
