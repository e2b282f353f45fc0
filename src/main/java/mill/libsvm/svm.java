/*
 * Passes this package's training and prediction calls on to LIBSVM's libsvm.svm and wraps the
 * library model and parameter objects. svm_train turns each sample's Node[] into a
 * libsvm.svm_node[] and tracks the largest feature index it sees. It then works on a copy of the
 * stored settings and fills in gamma there when gamma was left at 0. Every other method turns its
 * query vector the same way and hands the wrapped mModel straight to the library.
 */
package mill.libsvm;

import java.io.IOException;

import mill.common.Node;

/**
 * Hands svm_classifier's calls on to LIBSVM (libsvm.svm), turning this package's Node[] vectors
 * (null for a sample with no features) into libsvm.svm_node[].
 */
public class svm {
	public static svm_model svm_train(svm_problem prob, svm_parameter param) {
		libsvm.svm_problem problem = new libsvm.svm_problem();
		problem.l = prob.l;
		problem.y = prob.y;
		// problem.y refers to the same array as prob.y; only the feature vectors are converted.
		problem.x = new libsvm.svm_node[prob.l][];
		// maxIndex starts at 0 and only grows. When no sample has any feature it stays 0, and
		// gamma is then left at 0.
		int maxIndex = 0;

		for (int i = 0; i < prob.l; i++) {
			problem.x[i] = toSvmNodes(prob.x[i]);

			for (libsvm.svm_node node : problem.x[i])
				maxIndex = Math.max(maxIndex, node.index);
		}

		// Working on a clone keeps the derived gamma out of param.mParameter. Without it, a second
		// training run with the same param would keep the first data set's gamma instead of
		// deriving a new one.
		libsvm.svm_parameter parameter = (libsvm.svm_parameter) param.mParameter.clone();
		// Example: if the largest index in the training data is 40, gamma becomes 1.0 / 40 =
		// 0.025.
		if (parameter.gamma == 0 && maxIndex > 0)
			parameter.gamma = 1.0 / maxIndex;

		return new svm_model(libsvm.svm.svm_train(problem, parameter));
	}

	public static double svm_predict(svm_model model, Node[] x) {
		return libsvm.svm.svm_predict(model.mModel, toSvmNodes(x));
	}

	public static double svm_predict_values(svm_model model, Node[] x, double[] values) {
		return libsvm.svm.svm_predict_values(model.mModel, toSvmNodes(x), values);
	}

	public static double svm_predict_probability(svm_model model, Node[] x, double[] probs) {
		return libsvm.svm.svm_predict_probability(model.mModel, toSvmNodes(x), probs);
	}

	public static int svm_get_nr_class(svm_model model) {
		return libsvm.svm.svm_get_nr_class(model.mModel);
	}

	public static void svm_get_labels(svm_model model, int[] labels) {
		libsvm.svm.svm_get_labels(model.mModel, labels);
	}

	public static int svm_check_probability_model(svm_model model) {
		return libsvm.svm.svm_check_probability_model(model.mModel);
	}

	public static void svm_save_model(String fileName, svm_model model) throws IOException {
		libsvm.svm.svm_save_model(fileName, model.mModel);
	}

	public static svm_model svm_load_model(String fileName) throws IOException {
		return new svm_model(libsvm.svm.svm_load_model(fileName));
	}

	private static libsvm.svm_node[] toSvmNodes(Node[] x) {
		// A null vector becomes an empty array, so LIBSVM sees a sample with no features, and the
		// max-index loop in svm_train runs zero times for it.
		if (x == null)
			return new libsvm.svm_node[0];

		libsvm.svm_node[] nodes = new libsvm.svm_node[x.length];

		for (int i = 0; i < x.length; i++) {
			nodes[i] = new libsvm.svm_node();
			nodes[i].index = x[i].getIndex();
			nodes[i].value = x[i].getValue();
		}

		return nodes;
	}
}
