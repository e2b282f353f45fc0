package mill.libsvm;

import mill.common.PolyKernel;
import mill.common.TrainingParameters;

/**
 * LIBSVM training settings with the NIL category. Kernel codes are LIBSVM's (0 linear,
 * 1 polynomial, 2 RBF, 3 sigmoid); a null value takes svm-train's default.
 */
public class svm_parameter extends TrainingParameters {
	libsvm.svm_parameter mParameter = new libsvm.svm_parameter();

	public svm_parameter(Integer nil, Integer kernel, Integer degree, Double gamma, Double cost) {
		super(nil);
		mParameter.svm_type = libsvm.svm_parameter.C_SVC;
		mParameter.kernel_type = (kernel != null ? kernel : libsvm.svm_parameter.RBF);
		mParameter.degree = (degree != null ? degree : PolyKernel.DEFAULT_DEGREE);
		// 0 stands for 1 / number of features, which svm.svm_train sets from the samples
		mParameter.gamma = (gamma != null ? gamma : 0);
		mParameter.C = (cost != null ? cost : 1);
		mParameter.cache_size = 100;
		mParameter.eps = 1e-3;
		mParameter.shrinking = 1;
		// svm_classifier.predict always takes the probability path
		mParameter.probability = 1;
	}
}
