/*
 * Checks LinearKernel's dot product across sparse and dense vector forms, and PolyKernel's
 * normalization and default degree.
 */
package mill.common;

import static org.junit.Assert.*;

import org.junit.Test;

public class KernelTest {
    @Test
    public void linearOverSparseAndDenseForms() {
        Kernel k = new LinearKernel();
        Nodes dense = new Nodes(3);
        // The asserts below show that dense ends up holding 1 at index 0 and 2 at index 2.
        dense.sumNonExpanded(new Nodes("0:1 2:2"), 1.0);

        // The vectors share indexes 2 and 4, so the result is 2*1 + 5*1 = 7.
        assertEquals(7.0, k.multiply(new Nodes("1:1 2:2 4:5"), new Nodes("2:1 3:7 4:1")), 0.0);
        assertEquals(4.0, k.multiply(new Nodes("2:2"), dense), 0.0);
        // An index past the dense array counts as 0
        assertEquals(1.0, k.multiply(dense, new Nodes("0:1 9:5")), 0.0);
    }

    @Test
    public void polynomialIsNormalized() {
        Kernel k = new PolyKernel(2);
        Nodes x = new Nodes("1:1");
        Nodes y = new Nodes("1:1 2:1");

        // y.y = 1 + 1 = 2, so the kernel is (2 + 1)^2 = 9.
        assertEquals(9.0, k.multiplyUnnormalized(y, y), 0.0);
        // (1 + 1)^2 / sqrt(2^2 * 3^2)
        assertEquals(4.0 / 6.0, k.multiply(x, y), 1e-12);
        // Normalized, any vector's kernel with itself is 1.
        assertEquals(1.0, k.multiply(y, y), 1e-12);
        // The default degree is 3
        assertEquals(27.0, new PolyKernel(null).multiplyUnnormalized(y, y), 0.0);
    }
}
