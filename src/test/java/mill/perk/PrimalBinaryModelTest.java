/*
 * Builds a primal binary model from two weighted updates, then checks its score against the
 * current vector, the weighted average after compiling, and that the average survives a round trip
 * through its sparse index:value text form.
 */
package mill.perk;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;

import mill.common.Kernel;
import mill.common.LinearKernel;
import mill.common.Nodes;

import org.junit.Test;

public class PrimalBinaryModelTest {
    @Test
    public void averagesWeightedVectorsAndSurvivesSaveAndLoad() throws Exception {
        Kernel kernel = new LinearKernel();
        PrimalBinaryModel model = new PrimalBinaryModel();

        // w1 = 1:1 with weight 3, then w2 = w1 - 2:1 = 1:1 2:-1 with weight 2
        model.addVector(new Nodes("1:1"), 1.0);
        model.addWeight(3);
        model.addVector(new Nodes("2:1"), -1.0);
        model.addWeight(2);
        // The current vector 1:1 2:-1 dotted with 2:1 gives 1*0 + (-1)*1 = -1.
        assertEquals(-1.0, model.multiply(new Nodes("2:1"), kernel, null), 0.0);

        // average 3*w1 + 2*w2 = 1:5 2:-2
        model.compile(3);
        assertEquals(1, model.getSupportVectorCount());
        // Scoring 1:1 2:2 against the average gives 5*1 + (-2)*2 = 1.
        assertEquals(5.0 - 4.0, model.predictAverage(new Nodes("1:1 2:2"), kernel), 0.0);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        model.save(new PrintStream(out));
        // Trimming lets the check ignore any surrounding whitespace, such as a line end.
        assertEquals("1:5.0 2:-2.0", out.toString().trim());

        PrimalBinaryModel loaded = new PrimalBinaryModel();
        loaded.load(new BufferedReader(new StringReader(out.toString())), 3);
        // An index past the feature count counts as 0
        assertEquals(1.0, loaded.predictAverage(new Nodes("1:1 2:2 7:9"), kernel), 0.0);
    }
}
