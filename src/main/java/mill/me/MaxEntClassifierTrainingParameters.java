/*
 * Training settings for MaxEntClassifier: the NIL category plus a GIS iteration count.
 */
package mill.me;

import mill.common.TrainingParameters;

public class MaxEntClassifierTrainingParameters extends TrainingParameters {
	int mIterations;
	
	public static final int DEFAULT_ITERATIONS = 1000;
	
	public MaxEntClassifierTrainingParameters(Integer nilCat) {
		super(nilCat);
		mIterations = DEFAULT_ITERATIONS;
	}
	
	public MaxEntClassifierTrainingParameters(Integer nilCat, Integer i) {
		super(nilCat);
		// A null count falls back to 1000 iterations.
		if (i != null)
			mIterations = i;
		else
			mIterations = DEFAULT_ITERATIONS;
	}
}
