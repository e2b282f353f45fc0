/*
 * Tests MaxEntClassifier. Training through main must print to System.err the same score that a
 * later test-only run logs. Training directly on a few samples must rank the numeric labels by
 * confidence.
 */
package mill.me;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import mill.common.Nodes;
import mill.common.NodesFactory;
import mill.common.Outcome;
import mill.common.Runs;
import mill.common.Sample;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MaxEntClassifierTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void trainPrintsTheScoreThatTestOnlyLogs() throws Exception {
        String model = "--model=" + tmp.getRoot() + "/me.model";
        // System.err is swapped for a buffer to capture what training prints, and the finally
        // block restores it even if main throws.
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setErr(new PrintStream(printed, true));
        try {
            Runs.main(MaxEntClassifier::main, MaxEntClassifier.class,
                Runs.LOG4J, Runs.TRAIN, Runs.TEST, model, "--iterations=50", "--nil=0");
        }
        finally {
            System.setErr(err);
        }
        // Without --train, this run loads the model saved above and only logs the score.
        String log = Runs.main(MaxEntClassifier::main, MaxEntClassifier.class,
            Runs.LOG4J, Runs.TEST, model, "--nil=0");
        String score = Runs.lastScore(log);

        // Surrounding the score with newlines makes it match a whole printed line, not part of
        // one.
        assertTrue(printed.toString(), printed.toString().contains("\n" + score + "\n"));
        assertTrue(score, score.matches("A [0-9.]+% P [0-9.]+% R [0-9.]+% F1 [0-9.]+"));
        assertTrue(score, Runs.accuracy(score) > 80);
    }

    @Test
    public void outcomesAreRankedNumericLabelsOfSamplesWithFeatures() {
        List<Sample> samples = new ArrayList<Sample>();
        // "9 " has a label but no features; the assertions below expect it to be left out of
        // training.
        for (String line : new String[] {"3 1:1 2:1", "3 1:1", "5 2:1 4:1", "5 4:1", "9 "})
            samples.add(new Sample(line, new NodesFactory()));
        MaxEntClassifier cls = new MaxEntClassifier();
        cls.train(samples, null, new MaxEntClassifierTrainingParameters(null, 20));

        List<Outcome> outcomes = new ArrayList<Outcome>();
        // Feature 4 appears only in label-5 samples, so 5 must rank above 3.
        cls.predict(new Nodes("4:1"), outcomes, null);

        // Label 9 has no features, so it was left out of training
        assertEquals(2, outcomes.size());
        assertEquals(5, outcomes.get(0).getLabel());
        assertEquals(3, outcomes.get(1).getLabel());
        assertTrue(outcomes.get(0).getConfidence() > outcomes.get(1).getConfidence());
    }
}
