/*
 * Holds the one-vs-rest training settings: kernel, epoch count, positive and negative margin
 * values, PAUM type and output paths; the NIL label goes to the superclass. The integer constants
 * name the PAUM types and kernel codes that the classifier compares against.
 */
package mill.perk;

import mill.common.Kernel;
import mill.common.LinearKernel;
import mill.common.TrainingParameters;

public class OneVsRestPerceptronClassifierTrainingParameters extends TrainingParameters {
    /**
     * Package-private so the classifier reads these fields directly.
     */
    Kernel mKernel;
    int mNumberOfEpochs;
    /**
     * Depending on mType, used as fixed margins, dynamic start values or coverage inputs for
     * computing margins.
     */
    double mPosCoverage;
    double mNegCoverage;
    int mType; // 0 = STATIC_CONST; 1 = STATIC_DISTR; 2 = DYNAMIC_CONST; 3 = DYNAMIC_DISTR
    /**
     * Null disables per-epoch model snapshots; mScoreFile null disables the score file.
     */
    String mModelPrefix;
    String mScoreFile;

    public static final int STATIC_CONST = 0;
    public static final int STATIC_DISTR = 1;
    public static final int DYNAMIC_CONST = 2;
    public static final int DYNAMIC_DISTR = 3;
    
    public static final int LINEAR = 0;
    public static final int POLY = 1;
    public static final int RBF = 2;
    public static final int SIGMOID = 3;
    public static final int CUSTOM = 4;
    
    /**
     * Used only by the single-argument constructor; the full constructor falls back to 1 epoch
     * instead.
     */
    public static final int DEFAULT_EPOCHS = 2;
    
    public OneVsRestPerceptronClassifierTrainingParameters(Integer nilCat) {
        super(nilCat);
        mKernel = new LinearKernel();
        mNumberOfEpochs = DEFAULT_EPOCHS;
        mPosCoverage = 0;
        mNegCoverage = 0;
        mType = STATIC_CONST;
        mModelPrefix = null;
        mScoreFile = null;
    }

    /**
     * Null epochs become 1 and null coverages 0; the kernel is stored as given, even if null.
     */
    public OneVsRestPerceptronClassifierTrainingParameters(Integer nilCat,
                                                   Kernel kernel,
                                                   Integer epochs,
                                                   Double posCov,
                                                   Double negCov,
                                                   int paumType,
                                                   String modelPrefix,
                                                   String scoreFile) {
        super(nilCat);
        mKernel = kernel;
        if (epochs != null) {
            mNumberOfEpochs = epochs;    
        }
        else {
            mNumberOfEpochs = 1;    
        }
        
        if (posCov != null) {
            mPosCoverage = posCov;
        }
        else {
            mPosCoverage = 0;
        }
        
        if (negCov != null) {
            mNegCoverage = negCov;
        }
        else {
            mNegCoverage = 0;
        }
        
        mType = paumType;
        mModelPrefix = modelPrefix;
        mScoreFile = scoreFile;
    }
}
