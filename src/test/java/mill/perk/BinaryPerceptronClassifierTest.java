package mill.perk;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import mill.common.LinearKernel;
import mill.common.NodesFactory;
import mill.common.Sample;

import org.junit.Test;

public class BinaryPerceptronClassifierTest {
    // Margins of the measuring pass (model w, starting empty):
    // 1:1 -> 0, w = 1:1; 1:2, 1:3, 1:4 -> +2, +3, +4;
    // 2:1 (negative) -> 0, w = 1:1 2:-1; 2:5, 2:2 (negative) -> +5, +2; 2:1 (positive) -> -1
    private static final String[] SAMPLES = {
        "1 1:1", "1 1:2", "1 1:3", "1 1:4", "2 2:1", "2 2:5", "2 2:2", "1 2:1"};

    private static BinaryPerceptronClassifier margins(double posThresh, double negThresh) {
        List<Sample> samples = new ArrayList<Sample>();
        for (String line : SAMPLES)
            samples.add(new Sample(line, new NodesFactory()));

        BinaryPerceptronClassifier bc = new BinaryPerceptronClassifier(1, null, false, 3);
        bc.calculateMargins(samples, new LinearKernel(), posThresh, negThresh);
        return bc;
    }

    @Test
    public void calculateMarginsPicksTheThresholdFractionNearestZero() {
        // Positive thresholds keep the positive margins, ascending: {2, 3, 4} at 0.5 -> 1st;
        // {2, 5} at 1.0 -> 2nd
        BinaryPerceptronClassifier bc = margins(0.5, 1.0);
        assertEquals(2.0, bc.mPositiveMargin, 0.0);
        assertEquals(5.0, bc.mNegativeMargin, 0.0);

        // A negative threshold keeps the negative margins, descending: {-1} at -1.0 -> 1st; a
        // zero threshold keeps none and leaves the margin at 0
        bc = margins(-1.0, 0.0);
        assertEquals(-1.0, bc.mPositiveMargin, 0.0);
        assertEquals(0.0, bc.mNegativeMargin, 0.0);

        // Below one margin's share the position is 0, and so is the margin
        bc = margins(0.2, 0.4);
        assertEquals(0.0, bc.mPositiveMargin, 0.0);
        assertEquals(0.0, bc.mNegativeMargin, 0.0);
    }
}
