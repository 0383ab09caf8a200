/*
 * Feeds StreamReader a fixed UTF-8 stream. The test checks that, run as its own thread, it passes
 * each line to the callback in order and ends at end of stream.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class StreamReaderTest {

    @Test
    public void handsEachLineToItsCallbackUntilTheStreamEnds() throws Exception {
        List<String> lines = new ArrayList<>();
        StreamReader reader = new StreamReader(
                new ByteArrayInputStream("first\nsecond\r\nlast".getBytes(StandardCharsets.UTF_8)), lines::add);
        reader.start();
        reader.join(5000);

        assertFalse(reader.isAlive());
        assertEquals(Arrays.asList("first", "second", "last"), lines);
    }
}
