package mill.common;

/**
 * Settings shared by every classifier's train: the NIL category, or null when there is none.
 * Each classifier extends it with its own settings.
 */
public class TrainingParameters {
	public Integer mNilCategory;

	public TrainingParameters(Integer nilCat) {
		mNilCategory = nilCat;
	}
}
