/*
 * Checks ResultParser on object content, on plain string content and on a no-match reply.
 */
package com.evrovan.speech.utils;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class ResultParserTest {

    @Test
    public void parsesResultObjectsAndPlainStrings() throws Exception {
        // With 2 as the argument, only two of the three content objects are kept, and the first
        // keeps five of its seven strings.
        ResultParser parser = new ResultParser(2);
        parser.parse("{\"status\":2,\"message\":\"ok\",\"amount\":3,\"content\":["
                + "{\"num\":7,\"res\":[\"a\",\"b\",\"c\",\"d\",\"e\",\"f\",\"g\"],\"con\":[1,1,1,1,1,1,1]},"
                + "{\"num\":1,\"res\":[\"x\"],\"con\":[0.5]},{\"num\":1,\"res\":[\"y\"],\"con\":[0.5]}]}");
        assertEquals(2, parser.getAmount());
        assertEquals(Arrays.asList(Arrays.asList("a", "b", "c", "d", "e"), Arrays.asList("x")), parser.getResults());

        // Plain strings in content form a single result list, so the amount is 1.
        parser = new ResultParser(5).parse("{\"status\":3,\"message\":\"ok\",\"amount\":2,\"content\":[\"p\",\"q\"]}");
        assertEquals(1, parser.getAmount());
        assertEquals(Arrays.asList(Arrays.asList("p", "q")), parser.getResults());

        parser = new ResultParser(5).parse("{\"status\":1,\"message\":\"no match\",\"amount\":0}");
        assertEquals(1, parser.getStatus());
        assertEquals(0, parser.getResults().size());
    }
}
