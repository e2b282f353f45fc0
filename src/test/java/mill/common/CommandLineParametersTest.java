/*
 * Tests CommandLineParameters, a process-wide store of named parameters. They cover reading
 * --name=value arguments, config files given by --config or read directly, ${name} substitution,
 * and the exact messages thrown for bad input. Because the store is static, every name a test can
 * set is reset after each test.
 */
package mill.common;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CommandLineParametersTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Lists every name any test here may set, so that clear can null each of them and no value
     * leaks into the next test.
     */
    private static final String[] NAMES = {"a", "flag", "n", "config", "dir", "path", "q", "x", "y"};

    @After
    public void clear() {
        for (String name : NAMES)
            CommandLineParameters.setString(name, null);
    }

    @Test
    public void argumentsStopAtTheFirstNonParameter() throws Exception {
        // Reading stops at "file", and the return value counts the 2 arguments consumed before it,
        // so "--n=4" after it is never stored.
        int read = CommandLineParameters.read(new String[] {"--a=3", "--flag", "file", "--n=4"});

        assertEquals(2, read);
        assertEquals(Integer.valueOf(3), CommandLineParameters.getInteger("a"));
        // A bare --flag with no value reads back as Boolean TRUE.
        assertEquals(Boolean.TRUE, CommandLineParameters.getBoolean("flag"));
        assertFalse(CommandLineParameters.contains("n"));
    }

    @Test
    public void configFileWithPrecedenceVariablesQuotesAndComments() throws Exception {
        File config = tmp.newFile("run.conf");
        try (FileWriter w = new FileWriter(config)) {
            // Comment lines, blank lines and indented comments are all skipped.
            w.write("# a comment\n\n  \t# an indented comment\n");
            w.write("a = 1\n");
            // A value ends at whitespace, so "trailing words" is dropped, and ${dir} is replaced
            // by dir's value.
            w.write("path=${dir}/model  trailing words\n");
            w.write("q \"two words\"\n");
        }

        // The command line's a=2 beats the file's a = 1, and ${dir} in the file resolves to the
        // --dir that comes after --config.
        CommandLineParameters.read(new String[] {"--config=" + config, "--a=2", "--dir=/tmp"});

        assertEquals("2", CommandLineParameters.getString("a"));
        assertEquals("/tmp/model", CommandLineParameters.getString("path"));
        assertEquals("two words", CommandLineParameters.getString("q"));
    }

    @Test
    public void badParametersThrow() throws Exception {
        try {
            CommandLineParameters.read(new String[] {"--x=${y}"});
            fail("an undefined variable must throw");
        }
        catch (RuntimeException e) {
            assertEquals("Undefined parameter: y", e.getMessage());
        }

        File config = tmp.newFile("flag.conf");
        try (FileWriter w = new FileWriter(config)) {
            w.write("flag\n");
        }
        try {
            // A file line holding only a name is rejected with its own message.
            CommandLineParameters.read(config.getPath());
            fail("a flag in a file must throw");
        }
        catch (RuntimeException e) {
            assertEquals("Failed to parse argument: flag", e.getMessage());
        }
    }
}
