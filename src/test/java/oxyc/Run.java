package oxyc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts a program in a new process in a working folder, as a user does, and keeps what it
 * printed.
 */
final class Run {
    final int exitCode;
    final String out;
    final String err;

    private Run(Path dir, List<String> command) throws IOException, InterruptedException {
        // Output goes to files rather than pipes, so a program that prints a lot cannot block on a
        // full pipe.
        Path outFile = Files.createTempFile(dir, "stdout", ".txt");
        Path errFile = Files.createTempFile(dir, "stderr", ".txt");
        Process process = new ProcessBuilder(command).directory(dir.toFile())
                .redirectOutput(outFile.toFile()).redirectError(errFile.toFile()).start();
        // A run that hangs is stopped after 20 seconds, so its test fails instead of waiting.
        if (!process.waitFor(20, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        // Waits for the process to end, killed or not, before its files are read and deleted.
        this.exitCode = process.waitFor();
        this.out = Files.readString(outFile);
        this.err = Files.readString(errFile);
        Files.delete(outFile);
        Files.delete(errFile);
    }

    /**
     * Runs oxyc with the given arguments in dir.
     */
    static Run oxyc(Path dir, String... args) throws IOException, InterruptedException {
        // Uses the test JVM's own java and class path, so the classes under test are the ones run.
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "oxyc.OxyC"));
        command.addAll(Arrays.asList(args));
        return new Run(dir, command);
    }

    /**
     * Transpiles input (written to dir/name) to dir/out.c, expects success and returns the C.
     */
    static String transpile(Path dir, String name, String input) throws IOException, InterruptedException {
        Files.writeString(dir.resolve(name), input);
        Run run = oxyc(dir, name, "out.c");
        assertEquals(0, run.exitCode, run.err);
        return Files.readString(dir.resolve("out.c"));
    }

    /**
     * Transpiles dir/name to dir/out.c, expects it to fail with status 1 and write nothing, and
     * returns what it printed on standard error.
     */
    static String failure(Path dir, String name) throws IOException, InterruptedException {
        Run run = oxyc(dir, name, "out.c");
        assertEquals(1, run.exitCode, run.err);
        // Holds only if nothing earlier in the same test wrote out.c to dir.
        assertFalse(Files.exists(dir.resolve("out.c")));
        return run.err;
    }

    /**
     * Compiles dir/out.c with gcc, runs it and returns what it printed.
     */
    static String compileAndRun(Path dir) throws IOException, InterruptedException {
        return compileAndStart(dir).out;
    }

    /**
     * Compiles dir/out.c with gcc, runs it and returns the run.
     */
    static Run compileAndStart(Path dir) throws IOException, InterruptedException {
        // Needs gcc on the PATH. The program is built as dir/prog.
        Run gcc = new Run(dir, List.of("gcc", "-o", "prog", "out.c"));
        assertEquals(0, gcc.exitCode, gcc.err);
        // Uses the absolute path, since a bare name would be looked up on the PATH and not in dir.
        return new Run(dir, List.of(dir.resolve("prog").toString()));
    }
}
