/*
 * Tests Nodes: parsing of index:value strings, signed sparse sums, dense expansion and setValues.
 */
package mill.common;

import static org.junit.Assert.*;

import org.junit.Test;

public class NodesTest {
    @Test
    public void parsingRejectsBadTuplesAndDecreasingIndexes() {
        // Each of these must throw: a pair with no value, a triple, and an index that goes down.
        for (String bad : new String[] {"1:1 2", "1:1 2:3:4", "3:1 2:1"}) {
            try {
                new Nodes(bad);
                fail("must throw: " + bad);
            }
            catch (RuntimeException e) {
                // expected
            }
        }
    }

    @Test
    public void repeatedIndexKeepsTheFirstValue() {
        // A tab separates pairs like a space does.
        Nodes n = new Nodes("1:1\t2:5 2:7 4:1");

        assertEquals("1:1.0 2:5.0 4:1.0", n.toString());
    }

    @Test
    public void sumWithSign() {
        // Index 2 gives 1 + (-2)*3 = -5, and index 4, present only in the second vector, gives 0 +
        // (-2)*1 = -2.
        Nodes s = Nodes.sum(new Nodes("1:1 2:1 3:2"), new Nodes("2:3 4:1"), -2.0);

        assertEquals("1:1.0 2:-5.0 3:2.0 4:-2.0", s.toString());
        // Entries that cancel are dropped
        assertEquals("2:1.0", Nodes.sum(new Nodes("1:1 2:1"), new Nodes("1:1"), -1.0).toString());
    }

    @Test
    public void expandDropsIndexesOutsideTheArray() {
        Nodes n = new Nodes("0:1 2:3 5:4");
        // expand(4) fills only indexes 0 to 3, so index 5 has no slot, while size still counts all
        // 3 sparse entries.
        n.expand(4);

        assertArrayEquals(new double[] {1, 0, 3, 0}, n.getExpanded(), 0.0);
        assertEquals(3, n.size());
    }

    @Test
    public void setValuesNormalizesTheDenseVector() {
        Nodes n = new Nodes(4);
        // -3 in each of the 4 slots has length sqrt(36) = 6, so each slot normalizes to -3/6 =
        // -0.5.
        n.setValues(-3, true);

        assertArrayEquals(new double[] {-0.5, -0.5, -0.5, -0.5}, n.getExpanded(), 1e-12);
    }
}
