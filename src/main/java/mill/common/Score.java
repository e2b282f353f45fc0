package mill.common;

/** Scores for a test session */
public class Score {
	/**
	 * Return the F1 score
	 */
	public double f1() {
		return mF1;
	}

	/**
	 * Return the accuracy
	 */
	public double accuracy() {
		return mAccuracy;
	}

	/**
	 * Compute the accuracy. If the parameter is specified, also computes
	 * precision, recall and F1
	 */
	public void compute(boolean f1_is_defined) {
		// With mTotal at 0 this is 0/0, which gives NaN.
		mAccuracy = (double) mCorrect / mTotal;

		if (f1_is_defined) {
			// -1 marks a value as undefined. toString prints precision, recall and F1 only when
			// both precision and recall are non-negative.
			mPrecision = -1.0;
			mRecall = -1.0;
			mF1 = -1.0;
			
			if (mPredictedNonNil != 0)
				mPrecision = (double) mCorrectNonNil / mPredictedNonNil;
			
			if (mTotalNonNil != 0)
				mRecall = (double) mCorrectNonNil / mTotalNonNil;
			
			// Harmonic mean: precision 0.5 and recall 1.0 give F1 0.667. It stays -1 when either is
			// undefined, and is 0 when no non-NIL label is right.
			if (mPrecision > 0 && mRecall > 0)
				mF1 = 2 * mPrecision * mRecall / (mPrecision + mRecall);
			else if (mPrecision == 0 && mRecall == 0)
				mF1 = 0;
		}
	}

	/**
	 * Return a string version of the scores
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		
		buf.append("A " + normalize(mAccuracy) + "%");
		
		if (mPrecision >= 0 && mRecall >= 0) {
			buf.append(" P " + normalize(mPrecision) + "%");
			buf.append(" R " + normalize(mRecall) + "%");
			buf.append(" F1 " + normalize(f1()));
		}
		
		return buf.toString();
	}

	public double normalize(double val) {
		// Truncates to a percentage with two decimals, e.g. 0.87654 gives 87.65. F1 is scaled the
		// same way but printed without '%'.
		return (((int) (val * 10000)) / 100.0);
	}

	public double mAccuracy = 0.0;
	// Precision, recall and F1 will be defined only if they are computed
	// with a nil category
	public double mPrecision = -1.0, mRecall = -1.0, mF1 = -1.0;
	// How many correct classifications
	public int mCorrect = 0;
	
	// How many classifications
	public int mTotal = 0;
	// How many correct classifications with a non-NIL label
	public int mCorrectNonNil = 0;
	
	// How many times the system predicted a non-NIL label
	public int mPredictedNonNil = 0;
	
	// How many samples have a non-NIL gold label
	public int mTotalNonNil = 0;
	
	public int mNumberCands = 0;
}
