/*
 * Adapts the svm routines to the mill Classifier interface. train copies a Sample list into an
 * svm_problem and builds mModel, and saveModel and loadModel write and read that model. The
 * predict methods turn a sample's Node array into a ranked list of Outcome objects. mModel is
 * shared state that train or loadModel must set before any prediction. The default path ranks
 * classes by probability estimates; the other two variants use the raw predicted label or
 * one-vs-one votes. When both a NIL label and a minimum probability are configured, a top-ranked
 * NIL outcome is moved below confident rivals and the confidences are renormalized. main either
 * trains and saves a model, or loads one and tests it.
 */
package mill.libsvm;

import java.io.IOException;
import java.util.List;
import java.util.ListIterator;

import mill.common.Classifier;
import mill.common.CommandLineParameters;
import mill.common.Node;
import mill.common.Nodes;
import mill.common.NodesFactory;
import mill.common.Outcome;
import mill.common.Sample;
import mill.common.Score;
import mill.common.TrainingParameters;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class svm_classifier extends Classifier {
    /**
     * Built by train or read by loadModel; every predict method dereferences it, so one of those
     * must run first.
     */
    svm_model mModel;
    /**
     * Label treated as the NIL category; together with mMinProb it enables the demotion step in
     * predictWithSvmPredictProbability.
     */
    private Integer mNilLabel;
    /**
     * Confidence that an outcome ranked after NIL must exceed to be moved above it; null turns the
     * demotion off.
     */
    private Double mMinProb;
    
    static Logger mLog = 
    	Logger.getLogger(svm_classifier.class.getName());
    
    /**
     * Leaves mNilLabel and mMinProb null, so probability predictions come back in plain descending
     * order.
     */
    public svm_classifier() {
        mModel = null;
        
    }
    
    /**
     * Sets the NIL label but leaves mMinProb null, which on its own still keeps the demotion off.
     */
    public svm_classifier(Integer nilLabel) {
        mNilLabel = nilLabel;
        mMinProb = null;
    }
    
    public svm_classifier(Integer nilLabel, Double minProb) {
        mNilLabel = nilLabel;
        mMinProb = minProb;
    }

	/**
	 * Delegates to the probability variant, so the model must pass svm_check_probability_model or
	 * a RuntimeException is thrown.
	 */
	public void predict(Nodes sample, List<Outcome> outcomes, mill.common.Kernel customKernel) {
        predictWithSvmPredictProbability(sample, outcomes, customKernel);
	}
	
	/**
	 * Yields a single outcome whose label is the predicted value cast to int; it appends to
	 * outcomes without clearing it first, unlike the other two variants.
	 */
	public void predictWithSvmPredict(Nodes sample, List<Outcome> outcomes, mill.common.Kernel customKernel) {
		// get the sample's nodes as an array
		Node[] x = sample.getAll();
		
		// perform svm prediction
		double v = svm.svm_predict(mModel, x);
		
        // post-process the outcomes
        outcomes.add(new Outcome((int) v));
	}
	
	public void predictWithSvmPredictValues(Nodes sample, List<Outcome> outcomes, mill.common.Kernel customKernel) {
		// get the sample's nodes as an array
		Node[] x = sample.getAll();
		
		// perform svm prediction
        int nrClasses = svm.svm_get_nr_class(mModel);
        // One decision value per unordered class pair; for 4 classes that is 4*3/2 = 6 slots.
        double [] values = new double [ nrClasses * (nrClasses - 1) / 2];
		svm.svm_predict_values(mModel, x, values);
		int [] vote = new int[nrClasses];
		double [] confs = new double [nrClasses];
		int i;
		for(i = 0; i < nrClasses; i++) {
			vote[i] = 0;
			confs[i] = 0.0;
		}
		int pos=0;
		// Walks the pairs as (0,1), (0,2), ..., (1,2), ... so pos matches each value's slot. A
		// positive value votes for the first class of the pair, and anything else, including
		// exactly 0, votes for the second. For 3 classes with values [0.4, 0.3, -0.1], class 0
		// gets 2 votes, class 2 gets 1 and class 1 gets 0.
		for(i=0;i<nrClasses;i++)
			for(int j=i+1;j<nrClasses;j++)
				{
					if(values[pos] > 0){
						vote[i]++;
						confs[i]+=values[pos];
					}
					else{
						vote[j]++;
						confs[j]+=values[pos];
					}
					pos++;
				}
		
		Outcome [] sorted = new Outcome [nrClasses];
		for (i = 0; i < nrClasses; i++) {
			// Each outcome's confidence is its vote count, and mModel.getLabels() supplies labels
			// in the same index order as the vote array.
			sorted[i] = new Outcome(mModel.getLabels()[i], vote[i]);
		}
        sort(sorted);
		
        // post-process the outcomes
        outcomes.clear();
        for (i = 0; i < sorted.length; i++)
            outcomes.add(sorted[i]);
	}
	
	public void predictWithSvmPredictProbability(Nodes sample, List<Outcome> outcomes, mill.common.Kernel customKernel) {
		// get the sample's nodes as an array
		Node[] x = sample.getAll();
		
        // Fixed at false, so the print block below runs only if this value is changed.
        boolean debug = false;

        // Rejects a model for which svm_check_probability_model reports 0 before any estimate is
        // computed.
        if(svm.svm_check_probability_model(mModel)==0) {
            throw new RuntimeException("svm_check_probability_model returns 0!");
        }
        
        int nrClass = svm.svm_get_nr_class(mModel);
		int[] labels = new int[nrClass];
        // The code pairs labels[i] with probs[i], relying on both arrays following the model's
        // class order.
        svm.svm_get_labels(mModel, labels);
        double[] probs = new double[nrClass];
		// The returned class is only printed in the debug block; the ranking comes from probs.
		int bestClass =  (int) svm.svm_predict_probability(mModel, x, probs);
        
        if (debug) {
            System.out.print("best class " + bestClass + ":");
            for (int i = 0; i < nrClass; i ++)
                System.out.print(" (" + labels[i] + ", " + probs[i] + ")");
            System.out.println();
        }
        
        Outcome [] sorted = new Outcome [nrClass];
        for (int i = 0; i < nrClass; i ++)
            sorted[i] = new Outcome(labels[i], probs[i]);
        sort(sorted);	
		
        // post-process the outcomes
        outcomes.clear();
        for (int i = 0; i < sorted.length; i++)
            outcomes.add(sorted[i]);
        
        // Runs only when both NIL settings are set, NIL is ranked first, and at least one other
        // outcome exists.
        if (mMinProb != null && mNilLabel != null && 
            outcomes.size() > 0 && outcomes.get(0).getLabel() == mNilLabel && 
            outcomes.size() > 1) {
            // NIL is on top: move it down past every following outcome
            // whose confidence exceeds minProb, swapping positions pairwise
            
            int nilPosition = 0;
            // Each swap exchanges the labels and confidences of the Outcome objects in place, so
            // NIL keeps its own probability as it moves down one slot. The loop stops at the first
            // follower whose confidence does not exceed mMinProb. With minProb 0.1 and the ranking
            // NIL 0.5, A 0.3, B 0.15, C 0.05, A and B pass and C stops the loop. That leaves A
            // 0.3, B 0.15, NIL 0.5, C 0.05 with nilPosition 2.
            for (int i = 0; i < outcomes.size() - 1; i ++) {
                if (outcomes.get(i+1).getConfidence() > mMinProb) {
                    // swap positions
                    Outcome crt = outcomes.get(i);
                    Outcome next = outcomes.get(i+1);
                    // swap confidence
                    double tmp = crt.getConfidence();
                    crt.setConfidence(next.getConfidence());
                    next.setConfidence(tmp);
                    // swap labels
                    crt.setLabel(next.getLabel());
                    next.setLabel(mNilLabel);
                    
                    nilPosition = i + 1;
                }
                else
                    break;
            }
            
            // nilPosition stays 0 when the first follower did not exceed mMinProb, which leaves
            // the sorted ranking untouched.
            if (nilPosition > 0) {
                // set the NIL confidence to P(NIL)*(previous + after)
                // and then normalize so that sum(confidences) == 1
                double prev = outcomes.get(nilPosition - 1).getConfidence();
                // When NIL ended up last there is no follower, so only the preceding confidence
                // counts.
                double next = 0;
                if (nilPosition < outcomes.size() - 1)
                    next = outcomes.get(nilPosition + 1).getConfidence();
                
                Outcome nilOutcome = outcomes.get(nilPosition);
                // Continuing the example: (0.15 + 0.05) * 0.5 = 0.1 becomes NIL's confidence.
                nilOutcome.setConfidence(
                		(prev + next) * nilOutcome.getConfidence());
                
                // In the example the sum is 0.3 + 0.15 + 0.1 + 0.05 = 0.6, and dividing gives A
                // 0.5, B 0.25, NIL about 0.167 and C about 0.083.
                double sum = 0;
                for (int i = 0; i < outcomes.size(); i ++)
                    sum += outcomes.get(i).getConfidence();
                
                for (int i = 0; i < outcomes.size(); i ++) {
                    Outcome crt = outcomes.get(i);
                    crt.setConfidence(crt.getConfidence() / sum);
                }
            }
        }
	}

    /**
     * Exchange sort into descending confidence, O(n²). After pass i the largest remaining
     * confidence sits at i, and because the test is strict, equal confidences are never exchanged
     * against each other.
     */
    private static void sort(Outcome [] outcomes) {
        for (int i = 0; i < outcomes.length; i ++) {
            for (int j = i + 1; j < outcomes.length; j ++) {
                if (outcomes[i].getConfidence() < outcomes[j].getConfidence()) {
                    Outcome tmp = outcomes[i];
                    outcomes[i] = outcomes[j];
                    outcomes[j] = tmp;
                }
            }
        }
    }

	public void train(List<Sample> trainSamples, List<Sample> testSamples, TrainingParameters pars) {
        // Samples are copied in list order, so problem.y[k] and problem.x[k] describe the same
        // sample.
        svm_problem problem = new svm_problem ();
        problem.l = trainSamples.size();
        problem.y = new double [problem.l];
        problem.x = new Node[problem.l][];
        int index = 0;
        ListIterator<Sample> it = trainSamples.listIterator();
        while(it.hasNext ()) {
        	Sample sample = it.next();
            problem.y[index] = sample.getLabel();
            problem.x[index] = sample.getNodes().getAll();
            index ++;
        }
        
        // pars must really be an svm_parameter, otherwise this cast throws ClassCastException.
        svm_parameter parameters = (svm_parameter) pars;
        
        mModel = svm.svm_train(problem, parameters);
        
        // Optional evaluation of the fresh model on the given samples using the configured NIL
        // category; the score is logged at error level.
        if (testSamples != null) {
    		Score score = test(testSamples, pars.mNilCategory, null);
    		mLog.error(score);
        }
	}

	/* (non-Javadoc)
	 * @see mill.common.Classifier#saveModel(java.lang.String)
	 */
	public void saveModel(String fileName) throws IOException {
		// mModel must already be set by train or loadModel.
		svm.svm_save_model(fileName, mModel);
	}

	public void loadModel(String fileName, NodesFactory factory) throws IOException {
		// Replaces any model held before; every predict method reads the result.
		mModel = svm.svm_load_model(fileName);
	}

	/**
	 * Prints usage message and exits.
	 *
	 */
	public static void usage() {
		System.err.println(
			"java mill.libsvm.svm_classifier \\\n" + 
			"\t--train=<training samples> \\\n" + 
			"\t--test=<testing samples> \\\n" +
			"\t--model=<model file> \\\n" +
			"\t--gamma=<kernel gamma> \\\n" +
			"\t--cost=<penalty cost> \\\n" +
			"\t--kernel=<kernel type> (same as libsvm)\\\n" +
			"\t--degree=<kernel degree> \\\n" +
			"\t--nil=<number of the NIL category>");
		// Exit status 1 ends the process, so no caller of usage continues past it.
		System.exit(1);
	}
	
	public static void main(String[] args) throws Exception {
		CommandLineParameters.read(args);
		
		String log4j = CommandLineParameters.getString("log4j");
		// A log4j configuration path is required as well, although the usage text does not list
		// it.
		if (log4j == null) 
			usage();
		PropertyConfigurator.configure(log4j);
		
		String trainFile = CommandLineParameters.getString("train");
		String testFile = CommandLineParameters.getString("test");
		if (trainFile == null && testFile == null) 
			usage();
		
		String modelFile = CommandLineParameters.getString("model");
		if (modelFile == null) 
			usage();
		
		// retrieve training parameters
		Integer nil = CommandLineParameters.getInteger("nil");
		// Each of these is null when absent and goes straight into the svm_parameter constructor.
		Integer kernel = CommandLineParameters.getInteger("kernel");
		Integer degree = CommandLineParameters.getInteger("degree");
		Double gamma = CommandLineParameters.getDouble("gamma");
		Double cost = CommandLineParameters.getDouble("cost");
		
		// read training, testing
		NodesFactory factory = new NodesFactory();
		List<Sample> trainSamples = null;
		if (trainFile != null)
			trainSamples = Sample.readSamples(trainFile, factory);
		List<Sample> testSamples = null;
		if (testFile != null)
			testSamples = Sample.readSamples(testFile, factory);
		
		// initialize the classifier
		svm_classifier cls = new svm_classifier();
		
		// train the classifier if training samples are present
		if (trainSamples != null) {
			// initialize svm training parameterers
			svm_parameter pars = new svm_parameter(nil, kernel, degree, gamma, cost);
		    
			// When a test file was also given, train scores those samples right after fitting.
			cls.train(trainSamples, testSamples, pars);
			cls.saveModel(modelFile);
		}
		else if (testSamples != null) {
			// Test-only mode needs a model file written by an earlier training run.
			cls.loadModel(modelFile, null);
			
			mLog.error("Started testing...");
			// nil marks the NIL category for scoring and is null if --nil was absent.
			Score score = cls.test(testSamples, nil, null);
			mLog.error(score);
			mLog.error("Done testing.");
		}
	}
}
