/*
 * Checks that the JSON parsers of AbstractDataProvider return null for input they cannot parse,
 * rather than a result left over from an earlier call.
 */
package com.quamevo.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class AbstractDataProviderTest {

    private final AbstractDataProvider provider = new AbstractDataProvider() {
    };

    @Test
    public void anAnswerThatIsNotParsedGivesNullNotAnEarlierAnswer() {
        assertEquals(2, provider.getJsonArrayData("[1,2]").length());
        assertNull(provider.getJsonArrayData("{\"a\":1}"));
        // A valid array is parsed first, so a stale result would show if the next failure returned
        // it.
        provider.getJsonArrayData("[1,2]");
        assertNull(provider.getJsonArrayData("[1,"));

        assertEquals(1, provider.getJsonObjData("{\"a\":1}").optInt("a"));
        assertNull(provider.getJsonObjData("{\"a\":"));
        provider.getJsonObjData("{\"a\":1}");
        // The leading space is expected to make this input be rejected as well.
        assertNull(provider.getJsonObjData(" {\"a\":2}"));
    }
}
