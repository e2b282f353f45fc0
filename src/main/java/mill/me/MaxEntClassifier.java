/*
 * Adapts the opennlp maxent GIS trainer to the mill Classifier interface. train writes each
 * sample's feature indexes and label to a temporary text file, then streams it through
 * MaxEntEventStream into GIS.trainModel and keeps the resulting GISModel in mModel. predict gives
 * that model the same index strings and returns outcomes ranked by descending probability.
 * saveModel and loadModel persist mModel, and train or loadModel must run before predict. main
 * either trains and saves, testing when test samples are given, or loads a model and tests it.
 */
package mill.me;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.List;
import java.util.ListIterator;

import mill.common.Classifier;
import mill.common.CommandLineParameters;
import mill.common.Kernel;
import mill.common.Node;
import mill.common.Nodes;
import mill.common.NodesFactory;
import mill.common.Outcome;
import mill.common.Sample;
import mill.common.Score;
import mill.common.TrainingParameters;

import opennlp.maxent.GIS;
import opennlp.maxent.GISModel;
import opennlp.maxent.io.SuffixSensitiveGISModelReader;
import opennlp.maxent.io.SuffixSensitiveGISModelWriter;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class MaxEntClassifier extends Classifier {
	
    /**
     * Set by train or loadModel and read by predict and saveModel; null until one of them runs.
     */
    private GISModel mModel = null;
    
    static Logger mLog = 
    	Logger.getLogger(MaxEntClassifier.class.getName());
    
	public void train(List<Sample > trainSamples, List<Sample > testSamples, TrainingParameters pars) {
		File tmp;
		try {
			// Created in the default temporary directory; a null suffix makes Java use ".tmp".
			tmp = File.createTempFile("maxent", null);
			PrintStream os = new PrintStream(new FileOutputStream(tmp));
			
			ListIterator<Sample> it = trainSamples.listIterator();
			while (it.hasNext()) {
				Sample sample = it.next();
				
                // Samples with no nodes are skipped, so they add no training event.
                if (sample.getNodes().size() > 0) {
                    for (int i = 0; i < sample.getNodes().size(); i ++) {
                        Node node = sample.getNodes().get(i);
                        // Only node indexes are written, so node values never reach the model. A
                        // sample with indexes 3 and 17 and label 2 becomes the line "3 17 2", with
                        // the label always last.
                        os.print(node.getIndex() + " ");
                    }
                    os.println(sample.getLabel());
        		}
			}
			os.close();
            
            // The stream reads the file just written, which is why os is closed, and therefore
            // flushed, first.
            MaxEntEventStream es = new MaxEntEventStream(tmp.getAbsolutePath());	
			// pars must be a MaxEntClassifierTrainingParameters or this cast throws
			// ClassCastException; its mIterations sets the GIS iteration count.
			MaxEntClassifierTrainingParameters mePars = (MaxEntClassifierTrainingParameters) pars;
            mModel = GIS.trainModel(es, mePars.mIterations, 1, true, false);
            
            // Removed once the model has been built.
            tmp.delete();
            
    		if (testSamples != null) {
    			System.err.println("Testing...");
    			// Scores the test samples with the just-trained model and the configured NIL
    			// category.
    			Score score = test(testSamples, pars.mNilCategory, null);
    			System.err.println(score);
    		}
		} catch (IOException e) {
			e.printStackTrace();
			// Any IO failure while writing or reading the temporary file becomes an unchecked
			// exception after the stack trace is printed.
			throw new RuntimeException("MaxEntClassifier.train() failed!");
		}
	}

    /**
     * Sorts an array of outcomes in place by descending confidence
     * @param outcomes Outcome array
     */
    private static void sort(Outcome[] outcomes) {		
        // After pass i the largest remaining confidence sits at position i, and the strict test
        // leaves ties unexchanged.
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

	public void predict(Nodes sample, List<Outcome> outcomes, Kernel customKernel) {
		// maxent needs String-type features, so we convert the
		// features to the string representation of their Integer index
		String [] features = new String [sample.size()];
		// Converts each index the same way train wrote it, so feature names match between training
		// and prediction; index 17 becomes "17".
		for (int k = 0; k < features.length; k ++) {
			features[k] = Integer.toString(sample.get(k).getIndex());
		}
		
		// evaluate model with the given features
		double [] confidences = mModel.eval(features);
		
		Outcome [] sorted = new Outcome [confidences.length];
		for (int i = 0; i < confidences.length; i ++) {
			// Outcome names are the label text written in train, so parseInt turns them back into
			// integer labels; confidences[i] belongs to getOutcome(i).
			sorted[i] = new Outcome(Integer.parseInt(mModel.getOutcome(i)), confidences[i]);
		}
        sort(sorted);
	
        // update returned outcomes
        outcomes.clear();
        for (int i = 0; i < sorted.length; i++)
            outcomes.add(sorted[i]);
        
        return;
	}

	/* (non-Javadoc)
	 * @see mill.common.Classifier#saveModel(java.lang.String)
	 */
	public void saveModel(String fileName) throws IOException {
        // The writer chooses the output format from the file name's suffix.
        SuffixSensitiveGISModelWriter mw = 
            new SuffixSensitiveGISModelWriter(mModel, new File(fileName));
    
        mw.persist();
	}

	public void loadModel(String fileName, NodesFactory factory) throws IOException {
        // The reader also goes by the suffix, so the name must keep the suffix used when saving.
        SuffixSensitiveGISModelReader mr = new SuffixSensitiveGISModelReader(new File(fileName));
        mModel = (GISModel) mr.getModel();
	}

	/**
	 * Prints usage message and exits.
	 *
	 */
	public static void usage() {
		System.err.println(
			"java mill.me.MaxEntClassifier \\\n" + 
			"\t--train=<training samples> \\\n" + 
			"\t--test=<testing samples> \\\n" +
			"\t--model=<model file> \\\n" +
			"\t--iterations=<number of training iterations> \\\n" +
			"\t--nil=<number of the NIL category>");
		// Exit status 1 ends the process.
		System.exit(1);
	}
	
	public static void main(String[] args) throws Exception {
		CommandLineParameters.read(args);
		
		String log4j = CommandLineParameters.getString("log4j");
		PropertyConfigurator.configure(log4j);
		
		String trainFile = CommandLineParameters.getString("train");
		String testFile = CommandLineParameters.getString("test");
		if (trainFile == null && testFile == null) 
			usage();
		
		String modelFile = CommandLineParameters.getString("model");
		if (modelFile == null) 
			usage();
		
		// retrieve training parameters
		Integer iterations = CommandLineParameters.getInteger("iterations");
		Integer nil = CommandLineParameters.getInteger("nil");
		
		// read training, testing
		NodesFactory factory = new NodesFactory();
		List<Sample> trainSamples = null;
		if (trainFile != null)
			trainSamples = Sample.readSamples(trainFile, factory);
		List<Sample> testSamples = null;
		if (testFile != null)
			testSamples = Sample.readSamples(testFile, factory);
		
		// initialize the classifier
		MaxEntClassifier cls = new MaxEntClassifier();
		
		// train the classifier if training samples are present
		if (trainSamples != null) {
			// initialize maxent training parameters
			MaxEntClassifierTrainingParameters pars = new MaxEntClassifierTrainingParameters(nil, iterations);
			// When test samples were also read, train scores them right after fitting.
			cls.train(trainSamples, testSamples, pars);
			cls.saveModel(modelFile);
		}
		else if (testSamples != null) {
			// Test-only mode needs a model file written by an earlier training run.
			cls.loadModel(modelFile, null);
			
			mLog.error("Started testing...");
			Score score = cls.test(testSamples, nil, null);
			mLog.error(score);
			mLog.error("Done testing.");
		}
	}
}
