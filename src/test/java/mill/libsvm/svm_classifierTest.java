/*
 * End-to-end tests of svm_classifier on the data/train.txt and data/test.txt files. They train
 * through main with a linear kernel and check the saved model file, then score in a test-only run
 * with a NIL category. They also check that ranking by pairwise votes agrees with svm_predict's
 * best label, and how a NIL threshold pushes a top NIL outcome down and renormalizes.
 */
package mill.libsvm;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import mill.common.Nodes;
import mill.common.Outcome;
import mill.common.Runs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class svm_classifierTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Trains with kernel 0 (linear) and cost 10, then scores the test file. It requires a score
     * line in the log and returns the model path for other tests to load.
     */
    private String train() throws Exception {
        String model = tmp.getRoot() + "/svm.model";
        String log = Runs.main(svm_classifier::main, svm_classifier.class,
            Runs.LOG4J, Runs.TRAIN, Runs.TEST, "--model=" + model, "--kernel=0", "--cost=10");
        assertTrue(log, log.contains("ERROR - A "));
        return model;
    }

    @Test
    public void trainsTestsAndSaves() throws Exception {
        String model = train();

        List<String> lines = Files.readAllLines(new File(model).toPath());
        // LIBSVM's model file begins with the SVM type line followed by the kernel type line.
        assertEquals("svm_type c_svc", lines.get(0));
        assertEquals("kernel_type linear", lines.get(1));
    }

    @Test
    public void testOnlyLoadsTheModelAndScoresWithNil() throws Exception {
        // With no --train, main only loads the given model and scores the test file, and --nil=0
        // adds precision, recall and F1 to the score line.
        String log = Runs.main(svm_classifier::main, svm_classifier.class,
            Runs.LOG4J, Runs.TEST, "--model=" + train(), "--nil=0");
        String score = Runs.lastScore(log);

        assertTrue(log, score.matches("A [0-9.]+% P [0-9.]+% R [0-9.]+% F1 [0-9.]+"));
        assertTrue(score, Runs.accuracy(score) > 80);
    }

    private static List<Outcome> probabilities(svm_classifier cls, String vector) {
        List<Outcome> outcomes = new ArrayList<Outcome>();
        // A null kernel is passed; the classifier uses the loaded LIBSVM model.
        cls.predict(new Nodes(vector), outcomes, null);
        return outcomes;
    }

    @Test
    public void votesRankOutcomesAsSvmPredictDoes() throws Exception {
        svm_classifier cls = new svm_classifier();
        cls.loadModel(train(), null);

        for (String vector : new String[] {"1:1 3:0.5 8:0.7", "12:1 14:0.5", "22:1 25:0.6 29:0.4"}) {
            List<Outcome> best = new ArrayList<Outcome>();
            // The single best label from svm_predict is the reference, and the vote version turns
            // the pairwise decision values into vote counts.
            cls.predictWithSvmPredict(new Nodes(vector), best, null);
            List<Outcome> votes = new ArrayList<Outcome>();
            cls.predictWithSvmPredictValues(new Nodes(vector), votes, null);

            // Three classes, three pairs: the winner of both its pairs has 2 votes
            assertEquals(3, votes.size());
            assertEquals(best.get(0).getLabel(), votes.get(0).getLabel());
            assertEquals(2.0, votes.get(0).getConfidence(), 0.0);
            // Three classes make three pairwise contests, so the votes always total 3.
            assertEquals(3.0, votes.get(0).getConfidence() + votes.get(1).getConfidence()
                + votes.get(2).getConfidence(), 0.0);
        }
    }

    @Test
    public void nilOnTopIsPushedDownAndRenormalized() throws Exception {
        String model = train();
        // NIL is label 0 and there is no threshold, so the probabilities come out as LIBSVM ranks
        // them, with NIL on top for this vector.
        svm_classifier plainCls = new svm_classifier(0);
        plainCls.loadModel(model, null);
        String vector = "1:1 3:0.5 8:0.7";
        List<Outcome> plain = probabilities(plainCls, vector);
        assertEquals(0, plain.get(0).getLabel());
        double nil = plain.get(0).getConfidence(), second = plain.get(1).getConfidence(),
            third = plain.get(2).getConfidence();

        // The threshold lies halfway between the second and third probabilities, so only the
        // second passes. NIL moves one place down, its weight becomes nil * (second + third), and
        // all three are divided by the new sum so they again total 1.
        svm_classifier pushedCls = new svm_classifier(0, (second + third) / 2);
        pushedCls.loadModel(model, null);
        List<Outcome> pushed = probabilities(pushedCls, vector);
        double sum = second + (second + third) * nil + third;
        assertEquals(plain.get(1).getLabel(), pushed.get(0).getLabel());
        assertEquals(0, pushed.get(1).getLabel());
        assertEquals(second / sum, pushed.get(0).getConfidence(), 1e-12);
        assertEquals((second + third) * nil / sum, pushed.get(1).getConfidence(), 1e-12);
        assertEquals(third / sum, pushed.get(2).getConfidence(), 1e-12);

        // A threshold equal to the second probability does not pass it, so the comparison is
        // strict and NIL stays first.
        pushedCls = new svm_classifier(0, second);
        pushedCls.loadModel(model, null);
        assertEquals(0, probabilities(pushedCls, vector).get(0).getLabel());
    }
}
