/*
 * Checks that DES3 round-trips JSON text with multibyte characters, emoji and the symbols + / =,
 * and that a fresh instance decodes another's output. It also checks that empty input, plain
 * Base64 text and a ciphertext with its last 12 characters cut off each make decode throw.
 */
package com.elbefen.imstarrtc.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class DES3Test {

    @Test
    public void encodedTextDecodesBackAndForeignTextIsRejected() throws Exception {
        DES3 des3 = new DES3();
        String plain = "{\"text\":\"你好, DES3 + / = 😀\",\"createtime\":1700000000}";
        String one = des3.encode(plain), two = des3.encode(plain);
        assertNotEquals(plain, one);
        assertEquals(plain, des3.decode(one));
        assertEquals(plain, new DES3().decode(two));
        for (String foreign : new String[]{"", "aGVsbG8gd29ybGQ=", one.substring(0, one.length() - 12)}) {
            try {
                des3.decode(foreign);
                fail("decoded " + foreign);
            } catch (Exception expected) {
            }
        }
    }
}
