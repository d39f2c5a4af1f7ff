/*
 * Checks "#include" of .oxc files and the removal of comments. An included .oxc file is merged
 * into the output at most once instead of kept as a directive, and other includes stay as they
 * are. The tests also check that comments vanish from both the main and the included files, and
 * that line numbers in messages survive comments spread over several lines.
 */
package oxyc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IncludeTest {
    @TempDir
    Path dir;

    /**
     * Holds all three comment forms: a block over two lines, a line comment after code and a block
     * inside one line.
     */
    private static final String COUNTER = String.join("\n",
            "/* A counter,",
            "   in a file of its own. */",
            "int made = 0; // how many were made",
            "class Counter {",
            "    int n;",
            "    this() {",
            "        this->n = 0; /* starts empty */",
            "        made++;",
            "    }",
            "    void add(int k) {",
            "        this->n += k;",
            "    }",
            "};", "");

    @Test
    void oxcFileIsIncludedOnceInPlace() throws Exception {
        Files.createDirectories(dir.resolve("lib"));
        Files.writeString(dir.resolve("lib/counter.oxc"), COUNTER);
        Files.writeString(dir.resolve("x.h"), "#define STEP 2\n");
        // The same .oxc file is included twice, and x.h is a C header that must stay an include.
        String output = Run.transpile(dir, "main.oxc", String.join("\n",
                "#include <stdio.h>",
                "#include \"lib/counter.oxc\"",
                "#include \"lib/counter.oxc\"",
                "#include \"x.h\"",
                "int main() {",
                "    Counter c();",
                "    c.add(STEP);",
                "    printf(\"%d %d\\n\", made, c.n);",
                "    return 0;",
                "}", ""));

        List<String> lines = output.lines().filter(line -> !line.isBlank()).collect(Collectors.toList());
        // "int made = 0; " keeps the space that stood before its removed line comment; the test
        // pins the order of the first four non-blank lines.
        assertEquals(List.of("#include <stdio.h>", "int made = 0; ", "#include \"x.h\"", "struct Counter"),
                lines.subList(0, 4));
        assertFalse(output.contains("counter.oxc"), output);
        // Equal first and last positions mean struct Counter is emitted exactly once.
        assertEquals(output.indexOf("struct Counter\n"), output.lastIndexOf("struct Counter\n"), output);
        // Only c is constructed, so made is 1, and c.add(STEP) with STEP defined as 2 makes c.n 2.
        assertEquals("1 2\n", Run.compileAndRun(dir));
    }

    @Test
    void emptyOxcFileIncludesNothing() throws Exception {
        Files.writeString(dir.resolve("empty.oxc"), "");
        String output = Run.transpile(dir, "main.oxc", "#include \"empty.oxc\"\nint main() {\n    return 0;\n}\n");

        // The include line leaves only blank lines behind, which the filter drops.
        assertEquals(List.of("int main() {", "    return 0;", "}"),
                output.lines().filter(line -> !line.isBlank()).collect(Collectors.toList()));
    }

    @Test
    void missingOxcFileIsAnError() throws Exception {
        Files.writeString(dir.resolve("main.oxc"), "#include \"gone.oxc\"\nint main() {\n    return 0;\n}\n");
        String err = Run.failure(dir, "main.oxc");

        // The missing file is looked up next to main.oxc and reported by its canonical path.
        assertTrue(err.contains("File \"" + dir.toRealPath().resolve("gone.oxc") + "\" not found"), err);
    }

    @Test
    void commentsAreRemoved() throws Exception {
        Files.createDirectories(dir.resolve("lib"));
        Files.writeString(dir.resolve("lib/counter.oxc"), COUNTER);
        String output = Run.transpile(dir, "main.oxc", String.join("\n",
                "#include <stdio.h> // for printf",
                "#include \"lib/counter.oxc\"",
                "/* The program",
                "   starts here. */ int main() {",
                "    char slash = '/'; /* one */ char star = '*'; //",
                "    printf(\"%c%c // kept /* too */\\n\", slash, star);",
                "    return 0;",
                "}", ""));

        assertFalse(output.contains("for printf") || output.contains("program") || output.contains("one")
                || output.contains("how many") || output.contains("own") || output.contains("empty"), output);
        assertTrue(output.contains("printf(\"%c%c // kept /* too */\\n\", slash, star);"), output);
        // The program prints slash, then star, then the kept text of the string.
        assertEquals("/* // kept /* too */\n", Run.compileAndRun(dir));
    }

    @Test
    void messageAfterBlockCommentHasItsLineNumber() throws Exception {
        Files.writeString(dir.resolve("main.oxc"), String.join("\n",
                "class Point {",
                "    int x; /* a comment",
                "    over",
                "    lines */",
                "};",
                "int main() {",
                "    Point;",
                "}", ""));
        assertEquals("[" + dir.toRealPath().resolve("main.oxc") + ", line 7] Error:\n"
                + "\tExpected variable name before \";\"\n", Run.failure(dir, "main.oxc"));
    }
}
