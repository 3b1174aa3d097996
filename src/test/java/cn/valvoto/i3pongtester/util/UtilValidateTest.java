/*
 * Checks that handleSuccess is true only for errCode 200, whether given as a string or a number.
 * Also checks that isEmpty treats empty strings, builders, collections, maps and iterators as
 * empty.
 */
package cn.valvoto.i3pongtester.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

public class UtilValidateTest {

    @Test
    public void handleSuccessOnlyForErrCode200() {
        assertTrue(UtilValidate.handleSuccess("{\"errCode\":\"200\"}"));
        assertTrue(UtilValidate.handleSuccess("{\"errCode\":200}"));
        assertFalse(UtilValidate.handleSuccess("{\"errCode\":\"500\"}"));
        // Null input and a reply without errCode both give false rather than throwing.
        assertFalse(UtilValidate.handleSuccess(null));
        assertFalse(UtilValidate.handleSuccess("{}"));
    }

    @Test
    public void isEmptyAndIsNotEmpty() {
        assertTrue(UtilValidate.isEmpty(""));
        assertTrue(UtilValidate.isEmpty(Collections.emptyList()));
        assertTrue(UtilValidate.isEmpty(Collections.emptyMap()));
        assertTrue(UtilValidate.isEmpty(Collections.emptyIterator()));
        assertTrue(UtilValidate.isEmpty(new StringBuilder()));
        assertFalse(UtilValidate.isEmpty("a"));
        assertFalse(UtilValidate.isEmpty(Collections.singletonList("a")));
        assertFalse(UtilValidate.isEmpty(Collections.singletonMap("a", "b")));
        assertFalse(UtilValidate.isEmpty(Collections.singletonList("a").iterator()));
        // Values of other types count as not empty, even the number 0 and a zero-length array.
        assertFalse(UtilValidate.isEmpty(0));
        assertFalse(UtilValidate.isEmpty(new int[0]));
        assertTrue(UtilValidate.isNotEmpty("a"));
        assertFalse(UtilValidate.isNotEmpty(null));
    }
}
