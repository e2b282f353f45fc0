/*
 * Tests Score's precision, recall, F1 and printed form over the non-NIL counts.
 */
package mill.common;

import static org.junit.Assert.*;

import org.junit.Test;

public class ScoreTest {
    /**
     * Accuracy is fixed at 4 of 4, so only the non-NIL counts change between cases.
     */
    private static Score compute(int correctNonNil, int predictedNonNil, int totalNonNil) {
        Score s = new Score();
        s.mCorrect = s.mTotal = 4;
        s.mCorrectNonNil = correctNonNil;
        s.mPredictedNonNil = predictedNonNil;
        s.mTotalNonNil = totalNonNil;
        s.compute(true);
        return s;
    }

    @Test
    public void f1IsUndefinedWithoutPrecisionAndZeroWithNothingRight() {
        // Precision 2/3 and recall 2/2 give F1 = 2*(2/3)*1 / (2/3 + 1) = 0.8.
        assertEquals(0.8, compute(2, 3, 2).f1(), 1e-12);
        // With no non-NIL predictions, F1 is reported as -1.
        assertEquals(-1.0, compute(0, 0, 2).f1(), 0.0);

        Score none = compute(0, 1, 1);
        assertEquals(0.0, none.f1(), 0.0);
        assertEquals("A 100.0% P 0.0% R 0.0% F1 0.0", none.toString());
    }
}
