package mill.libsvm;

/**
 * A trained LIBSVM model.
 */
public class svm_model {
	libsvm.svm_model mModel;

	svm_model(libsvm.svm_model model) {
		mModel = model;
	}

	/** The class labels, in the model's order */
	public int[] getLabels() {
		return mModel.label;
	}
}
