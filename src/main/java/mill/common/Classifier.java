/*
 * Scores a classifier over labelled test samples; subclasses supply training, prediction and model
 * input and output. For each sample, test calls the three-argument predict and treats the first
 * outcome as the predicted label. updateScore adds each result to one overall Score and to a
 * per-gold-label Score. When a nil category is given, it also counts non-nil results, so compute
 * can derive precision, recall and F1 as well as accuracy.
 */
package mill.common;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.apache.log4j.Logger;

public abstract class Classifier {
    
    // Default log4j for the class
    static Logger mLog = Logger.getLogger(Classifier.class.getName());

    /**
     * Trains using the training set made of train_samples. Optionally, uses a development set
     * made of dev_samples.
     */
    public abstract void train(
        List<Sample> train_samples, List<Sample> dev_samples, TrainingParameters params);

    /** Predicts the label of the given sample (without using a kernel) */
    public void predict(Nodes sample, List<Outcome> outcomes) {
        // The null kernel goes to the subclass's three-argument predict, which decides what no
        // kernel means.
        predict(sample, outcomes, null);
    }

    /** Predicts the label of the given sample (using the specified kernel) */
    public abstract void predict(
        Nodes sample, List<Outcome> outcomes, Kernel kernel);

    /** Saves the model to a file */
    public abstract void saveModel(String modelname) throws IOException;

    /** Loads a model from a file */
    public abstract void loadModel(String modelname, NodesFactory nodes_factory)
        throws IOException;

    /** Tests the classifier using samples from test_samples */
    public Score test(List<Sample> test_samples, Integer nil_category, Kernel kernel) {
        Score score = new Score();
        boolean display_outcome = false;
        boolean log_errors = false;
        int max_label = 0;

        // Determine the maximum label
        for (ListIterator<Sample> it = test_samples.listIterator(); it.hasNext();) {
            Sample sample = it.next();
            
            if (sample.getLabel() > max_label)
                max_label = sample.getLabel();
        }
        
        // Labels serve as array indices, so they must be non-negative; gold labels 0, 2 and 5 give
        // six slots.
        int label_count = max_label + 1;

        // Scores for each label, except the nil category
        Score[] label_scores = new Score[label_count];
        
        // The nil label's slot stays null, and both later loops skip it.
        for (int i = 0; i < label_count; i++)
            if (nil_category == null || i != nil_category.intValue())
                label_scores[i] = new Score();

        for (ListIterator<Sample> sample_it=test_samples.listIterator(); sample_it.hasNext();) {
            Sample sample = sample_it.next();
            List<Outcome> outcomes = new ArrayList<Outcome>();
            predict(sample.getNodes(), outcomes, kernel);

            int gold_label = sample.getLabel();

            updateScore(score, gold_label, outcomes, nil_category);
            
            // Nil-labelled samples count only in the overall score, never in a per-label score.
            if (nil_category == null || gold_label != nil_category.intValue()) {
                updateScore(label_scores[gold_label], gold_label, outcomes, nil_category);
            }

            if (outcomes.size() > 0) {
                int pred = outcomes.get(0).getLabel();
                
                if (display_outcome)
                    mLog.warn(gold_label + " " + pred + " " + outcomes.get(0).getConfidence());
                
                // Both logging flags are fixed to false above, so these lines print only if they
                // are edited.
                if (log_errors && pred != gold_label)
                    mLog.warn(gold_label + "\t" + pred + "\t" + sample.getNodes());
            }
            else {
                mLog.error("Warning: found 0 outcomes!");
            }
        }
        
        StringBuffer buf = new StringBuffer();
        
        for (int i = 0; i < label_count; i++) {
            if (nil_category == null || i != nil_category.intValue())
            {
                // A label below the maximum that never occurs has mTotal 0, so its accuracy comes
                // out as 0.0/0, which is NaN.
                label_scores[i].compute(nil_category != null);
                
                buf.append(i + "(" + label_scores[i] + ") ");
            }
        }
        
        mLog.warn("Label scores: " + buf);
        score.compute(nil_category != null);
        
        return score;
    }

    private void updateScore(Score score, int label, List<Outcome> outcomes, Integer nil_category) {
        // The total rises before the empty check, so a sample with no outcomes counts as a wrong
        // answer.
        score.mTotal++;
        
        if (outcomes.size() == 0)
            return;
        
        int pred = outcomes.get(0).getLabel();
        
        if (label == pred)
            score.mCorrect++;
        
        // With nil 0, gold 1 and prediction 0, only mTotalNonNil rises, which lowers recall but
        // not precision.
        if (nil_category != null) {
            if (label == pred && label != nil_category.intValue())
                score.mCorrectNonNil++;
            
            if (pred != nil_category.intValue())
                score.mPredictedNonNil++;
            
            if (label != nil_category.intValue())
                score.mTotalNonNil++;
        }
    }
}
