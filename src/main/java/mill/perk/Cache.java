package mill.perk;

/**
 * The score that a dual model has already summed for one training sample, and how many support
 * vectors that sum covers, so the next epoch resumes from there.
 */
public class Cache {
    public int mOffset = 0;
    public double mValue = 0.0;
}
