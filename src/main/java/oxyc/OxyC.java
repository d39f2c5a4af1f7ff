package oxyc;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;

import oxyc.transpiler.Transpiler;

/**
 * The program's start: transpiles one Oxygen file into one C file.
 */
public class OxyC {
    private static final String USAGE = "Usage: oxyc [-parseTree] <input.oxc> <output.c>";

    /**
     * Returns the file's lines without their line ends. A file that cannot be read is logged as an
     * error and gives no lines.
     */
    public static ArrayList<String> readFile(File f) {
        ArrayList<String> returnee = new ArrayList<>();
        try {
            returnee.addAll(Files.readAllLines(f.toPath()));
        } catch (IOException ex) {
            Logger.err(f.getPath(), 0, "Cannot read file \"" + f.getPath() + "\"");
        }
        return returnee;
    }

    /**
     * Writes each element as one line.
     */
    public static void writeFile(String path, ArrayList<String> lines) {
        try {
            Files.write(new File(path).toPath(), lines);
        } catch (IOException ex) {
            Logger.err(path, 0, "Cannot write file \"" + path + "\"");
        }
    }

    /**
     * Takes the flags and the input and output paths, and writes the output only when no error was
     * logged; exits with status 1 after any error, a failed write included.
     */
    public static void main(String[] args) throws IOException {
        ArrayList<String> paths = new ArrayList<>();
        for (String arg : args) {
            if (arg.startsWith("-")) {
                // "-parseTree" is stored as "parseTree" with the value "". Only its presence
                // matters.
                Flags.set(arg.substring(1), "");
            } else {
                paths.add(arg);
            }
        }
        // Needs exactly two paths, whatever the number of flags.
        if (paths.size() != 2) {
            System.err.println(USAGE);
            // Exits before any file is read.
            System.exit(1);
        }

        // The lexer's tokens are made under Token.GLOBAL, whose first children must be vars,
        // classes and funcs.
        Token.initGlobal();
        // The canonical path is the one error messages show.
        String inputPath = new File(paths.get(0)).getCanonicalPath();
        ArrayList<String> lines = readFile(new File(inputPath));
        CommentsRemover.run(inputPath, lines);
        ArrayList<String> output = new Transpiler(inputPath, lines).transpile();

        // No output file is written once any error has been logged.
        if (!Logger.hasLoggedError()) {
            writeFile(paths.get(1), output);
        }
        // Checked again because writeFile can log an error of its own.
        if (Logger.hasLoggedError()) {
            System.exit(1);
        }
    }
}
