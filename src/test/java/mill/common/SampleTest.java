/*
 * Tests that Sample splits a line into its leading integer label and the Nodes after it.
 */
package mill.common;

import static org.junit.Assert.*;

import org.junit.Test;

public class SampleTest {
    @Test
    public void labelAndNodesAreParsed() {
        Sample s = new Sample("12 3:0.5 7:2", new NodesFactory());

        assertEquals(12, s.getLabel());
        assertEquals("3:0.5 7:2.0", s.getNodes().toString());
        // A label followed only by a tab gives an empty vector.
        assertEquals(0, new Sample("4\t", new NodesFactory()).getNodes().size());
    }

    @Test(expected = RuntimeException.class)
    public void lineWithoutSeparatorThrows() {
        new Sample("3", new NodesFactory());
    }
}
