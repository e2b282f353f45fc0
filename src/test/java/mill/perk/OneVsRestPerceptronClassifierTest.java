/*
 * Tests OneVsRestPerceptronClassifier in two ways. Through main, they cover per-epoch model and
 * score files, primal and dual forms, linear and polynomial kernels, uneven-margin types and error
 * messages. Called directly, they train on a small three-class set to check probability ranking,
 * how a NIL threshold moves NIL down and renormalizes, and that a saved and reloaded model
 * predicts as before.
 */
package mill.perk;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import mill.common.LinearKernel;
import mill.common.NodesFactory;
import mill.common.Outcome;
import mill.common.Runs;
import mill.common.Sample;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OneVsRestPerceptronClassifierTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Runs main with the given arguments and returns what the classifier's logger logged
     * meanwhile.
     */
    private String run(String... args) throws Exception {
        return Runs.main(OneVsRestPerceptronClassifier::main, OneVsRestPerceptronClassifier.class, args);
    }

    @Test
    public void trainWritesEpochModelsScoresAndModel() throws Exception {
        String model = tmp.getRoot() + "/perk.model";
        // Three epochs must write the final model, one model per epoch with suffixes .1 to .3, and
        // a .scores file with one line per epoch.
        String log = run(Runs.LOG4J, Runs.TRAIN, Runs.TEST, "--model=" + model, "--epochs=3");

        for (String name : new String[] {model, model + ".1", model + ".2", model + ".3"})
            assertTrue(name, new File(name).exists());
        List<String> scores = Files.readAllLines(new File(model + ".scores").toPath());
        assertEquals(3, scores.size());
        assertEquals("3 " + Runs.lastScore(log), scores.get(2));
        assertTrue(scores.get(2), Runs.accuracy(Runs.lastScore(log)) > 80);
    }

    @Test
    public void testOnlyGivesTheScoreOfTheLastEpoch() throws Exception {
        String model = tmp.getRoot() + "/perk.model";
        String trained = run(Runs.LOG4J, Runs.TRAIN, Runs.TEST, "--model=" + model, "--epochs=2", "--nil=0");
        // A test-only run loads the final model, and its score must equal the score of training's
        // last epoch.
        String tested = run(Runs.LOG4J, Runs.TEST, "--model=" + model, "--nil=0");

        assertEquals(Runs.lastScore(trained), Runs.lastScore(tested));
    }

    @Test
    public void dualLinearAndPolynomial() throws Exception {
        for (String kernel : new String[] {"--kernel=0", "--kernel=1"}) {
            // charAt(9) is the kernel digit after "--kernel=", so each kernel gets its own model
            // file.
            String model = tmp.getRoot() + "/dual" + kernel.charAt(9);
            String trained = run(Runs.LOG4J, Runs.TRAIN, Runs.TEST, "--model=" + model, "--dual=true",
                "--epochs=2", kernel, "--degree=2");
            // Testing needs the kernel and degree again on the command line.
            String tested = run(Runs.LOG4J, Runs.TEST, "--model=" + model, kernel, "--degree=2");

            assertTrue(Files.readString(new File(model).toPath()).startsWith("3 true "));
            // For the linear (0) and polynomial (1) kernels alike, reloading the dual model must
            // reproduce training's last score.
            assertEquals(Runs.lastScore(trained), Runs.lastScore(tested));
            assertTrue(tested, Runs.accuracy(Runs.lastScore(tested)) > 80);
        }
    }

    @Test
    public void primalAndDualLinearAverageAlike() throws Exception {
        List<List<String>> scores = new ArrayList<List<String>>();
        for (String dual : new String[] {"--dual=false", "--dual=true"}) {
            // substring(7) leaves "false" or "true", which names the model file.
            String model = tmp.getRoot() + "/" + dual.substring(7);
            run(Runs.LOG4J, Runs.TRAIN, Runs.TEST, "--model=" + model, "--epochs=3", "--nil=0", dual);
            scores.add(Files.readAllLines(new File(model + ".scores").toPath()));
        }
        // With the linear kernel, the primal and dual forms must write identical per-epoch score
        // lines.
        assertEquals(scores.get(1), scores.get(0));
    }

    @Test
    public void unknownKernelOrTypeFails() throws Exception {
        String model = "--model=" + tmp.getRoot() + "/m";
        try {
            run(Runs.LOG4J, Runs.TRAIN, model, "--kernel=2");
            fail();
        }
        catch (RuntimeException e) {
            // Kernel code 2 is rejected with this exact message.
            assertEquals("Unsupported kernel type: 2", e.getMessage());
        }
        try {
            run(Runs.LOG4J, Runs.TRAIN, model, "--type=static");
            fail();
        }
        catch (RuntimeException e) {
            assertEquals("Invalid PAUM type: static", e.getMessage());
        }
    }

    @Test
    public void unevenMarginTypesScoreWithNil() throws Exception {
        // Each of the four uneven-margin types, in both primal and dual form, with tpos 0.5 and
        // tneg 0.1, must still score above 80% accuracy with NIL 0.
        for (String type : new String[] {"static-const", "static-distr", "dynamic-const", "dynamic-distr"}) {
            for (String dual : new String[] {"--dual=false", "--dual=true"}) {
                String log = run(Runs.LOG4J, Runs.TRAIN, Runs.TEST, "--model=" + tmp.getRoot() + "/" + type,
                    "--type=" + type, "--tpos=0.5", "--tneg=0.1", "--nil=0", dual);
                String score = Runs.lastScore(log);

                assertTrue(type + " " + dual + ": " + score, score.matches("A [0-9.]+% P [0-9.]+% R [0-9.]+% F1 [0-9.]+"));
                assertTrue(type + " " + dual + ": " + score, Runs.accuracy(score) > 80);
            }
        }
    }

    private static List<Sample> samples(String... lines) {
        List<Sample> samples = new ArrayList<Sample>();
        for (String line : lines)
            samples.add(new Sample(line, new NodesFactory()));
        return samples;
    }

    /**
     * Three classes, 0, 1 and 2, each tied to its own feature pair (1-2, 3-4, 5-6). Feature 7
     * appears once in each class, so it tells them apart poorly.
     */
    private static final String[] TRAIN = {
        "0 1:1 2:0.2", "1 3:1 4:0.5", "2 5:1 6:0.3", "0 1:0.8 2:0.5", "1 3:0.7 4:1", "2 5:0.6 6:1",
        "0 1:1 7:0.2", "1 3:1 7:0.2", "2 5:1 7:0.2"};

    /**
     * dual picks the form and minThresh is the NIL threshold that the push-down tests vary; the
     * other settings are fixed.
     */
    private static OneVsRestPerceptronClassifier train(boolean dual, Double minThresh) {
        OneVsRestPerceptronClassifier cls = new OneVsRestPerceptronClassifier(dual, minThresh, true, null);
        cls.train(samples(TRAIN), null, new OneVsRestPerceptronClassifierTrainingParameters(
            0, new LinearKernel(), 3, null, null, 0, null, null));
        return cls;
    }

    private static List<Outcome> predict(OneVsRestPerceptronClassifier cls, String vector) {
        List<Outcome> outcomes = new ArrayList<Outcome>();
        // The vector is parsed through a Sample with a dummy label 0, so it is parsed the same way
        // as a training line, and "" gives an empty vector.
        cls.predict(new Sample("0 " + vector, new NodesFactory()).getNodes(), outcomes, new LinearKernel());
        return outcomes;
    }

    @Test
    public void libraryPredictsDescendingProbabilities() {
        // "3:1 4:0.8" resembles the class 1 samples, so label 1 must come first.
        List<Outcome> outcomes = predict(train(false, null), "3:1 4:0.8");

        assertEquals(3, outcomes.size());
        assertEquals(1, outcomes.get(0).getLabel());
        double sum = 0;
        for (int i = 0; i < outcomes.size(); i++) {
            sum += outcomes.get(i).getConfidence();
            if (i > 0)
                assertTrue(outcomes.get(i - 1).getConfidence() >= outcomes.get(i).getConfidence());
        }
        // The confidences must be sorted in descending order and sum to 1.
        assertEquals(1.0, sum, 1e-9);
    }

    @Test
    public void nilOnTopIsPushedDownAndRenormalized() {
        // For this vector NIL (label 0) comes first; its confidence and the next two are the
        // baseline for the cases below.
        List<Outcome> plain = predict(train(false, null), "1:1 3:0.2");
        assertEquals(0, plain.get(0).getLabel());
        double nil = plain.get(0).getConfidence(), second = plain.get(1).getConfidence(),
            third = plain.get(2).getConfidence();

        // Only the second outcome passes the threshold: NIL moves one place down
        List<Outcome> pushed = predict(train(false, (second + third) / 2), "1:1 3:0.2");
        // NIL's weight becomes nil * (second + third), and dividing by sum makes all three total 1
        // again.
        double sum = second + (second + third) * nil + third;
        assertEquals(plain.get(1).getLabel(), pushed.get(0).getLabel());
        assertEquals(0, pushed.get(1).getLabel());
        assertEquals(plain.get(2).getLabel(), pushed.get(2).getLabel());
        assertEquals(second / sum, pushed.get(0).getConfidence(), 1e-12);
        assertEquals((second + third) * nil / sum, pushed.get(1).getConfidence(), 1e-12);
        assertEquals(third / sum, pushed.get(2).getConfidence(), 1e-12);

        // Both pass: NIL moves to the end, where only the outcome above it weighs it
        pushed = predict(train(false, 0.0), "1:1 3:0.2");
        // Here NIL's weight is nil * third, so the sum is second + third + third * nil.
        sum = second + third + third * nil;
        assertEquals(0, pushed.get(2).getLabel());
        assertEquals(third * nil / sum, pushed.get(2).getConfidence(), 1e-12);

        // None passes: nothing moves
        pushed = predict(train(false, second), "1:1 3:0.2");
        assertEquals(0, pushed.get(0).getLabel());
        assertEquals(nil, pushed.get(0).getConfidence(), 1e-12);
    }

    @Test
    public void saveAndLoadPredictAsBefore() throws Exception {
        for (boolean dual : new boolean[] {false, true}) {
            OneVsRestPerceptronClassifier trained = train(dual, null);
            String model = tmp.getRoot() + "/model." + dual;
            trained.saveModel(model);
            // The reloaded classifier is built with null form and null threshold, so its
            // predictions must come entirely from what the model file stores, in both primal and
            // dual form.
            OneVsRestPerceptronClassifier loaded = new OneVsRestPerceptronClassifier(null, null, true, null);
            loaded.loadModel(model, null);

            // The empty vector checks predictions for a sample with no features.
            for (String vector : new String[] {"1:1", "3:0.5 4:0.5", "5:1 9:1", ""}) {
                List<Outcome> before = predict(trained, vector);
                List<Outcome> after = predict(loaded, vector);
                for (int i = 0; i < before.size(); i++) {
                    assertEquals(dual + " " + vector, before.get(i).getLabel(), after.get(i).getLabel());
                    // Confidences may differ by up to 1e-9, allowing for values written to the
                    // file and read back.
                    assertEquals(before.get(i).getConfidence(), after.get(i).getConfidence(), 1e-9);
                }
            }
        }
    }
}
