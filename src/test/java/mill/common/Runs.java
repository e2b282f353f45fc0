package mill.common;

import java.io.StringWriter;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;

/** Test helper: runs a program's main as its user would, and keeps tests from leaking parameters. */
public class Runs {
    public interface Main {
        void main(String[] args) throws Exception;
    }

    /**
     * Calls main with the --name=value arguments and returns what the logger of the class
     * "logged" logged meanwhile. Every name given is cleared afterwards, since
     * CommandLineParameters is process-wide.
     */
    public static String main(Main main, Class<?> logged, String... args) throws Exception {
        StringWriter out = new StringWriter();
        Logger log = Logger.getLogger(logged.getName());
        WriterAppender appender = new WriterAppender(new SimpleLayout(), out);
        log.addAppender(appender);
        try {
            main.main(args);
        }
        finally {
            log.removeAppender(appender);
            for (String arg : args)
                CommandLineParameters.setString(arg.substring(2).split("=")[0], null);
        }
        return out.toString();
    }

    /** The last score ("A ..." line) in a log */
    public static String lastScore(String log) {
        String score = null;
        for (String line : log.split("\n"))
            if (line.startsWith("ERROR - A "))
                score = line.substring("ERROR - ".length());
        return score;
    }

    /** The accuracy, in percent, of a score line */
    public static double accuracy(String score) {
        return Double.parseDouble(score.split(" ")[1].replace("%", ""));
    }

    public static final String LOG4J = "--log4j=src/main/resources/log4j.properties";
    public static final String TRAIN = "--train=data/train.txt";
    public static final String TEST = "--test=data/test.txt";
}
