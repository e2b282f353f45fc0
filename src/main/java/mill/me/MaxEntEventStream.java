package mill.me;

import java.io.FileReader;
import java.io.IOException;

import opennlp.maxent.BasicEventStream;
import opennlp.maxent.PlainTextByLineDataStream;

/**
 * The training events of a file that MaxEntClassifier.train writes: one line a sample, feature
 * indexes separated by spaces, the label last.
 */
public class MaxEntEventStream extends BasicEventStream {
	public MaxEntEventStream(String fileName) throws IOException {
		super(new PlainTextByLineDataStream(new FileReader(fileName)));
	}
}
