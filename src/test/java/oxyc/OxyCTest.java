/*
 * Covers oxyc's command-line behaviour end to end: plain C passing through, exit status 1 with no
 * output file on errors, the usage text and the -parseTree flag. Each test runs oxyc as a separate
 * process in its own temporary folder through Run.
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

class OxyCTest {
    @TempDir
    Path dir;

    /**
     * Plain C with no class, using a struct, a global, nested if/else and every loop and switch
     * form; the transpiler must leave it as it is.
     */
    private static final String PLAIN_C = String.join("\n",
            "#include <stdio.h>",
            "#define LIMIT 3",
            "",
            "struct pair {",
            "    int a;",
            "    int b;",
            "};",
            "int total = 0;",
            "",
            "int classify(int n) {",
            "    if (n < 0) {",
            "        return -1;",
            "    } else if (n == 0) {",
            "        return 0;",
            "    } else {",
            "        return 1;",
            "    }",
            "}",
            "",
            "int main(void) {",
            "    struct pair p;",
            "    p.a = 1;",
            "    p.b = 2;",
            "    int i;",
            "    for (i = 0; i < LIMIT; i++) {",
            "        total += i;",
            "    }",
            "    while (total < 10) {",
            "        total++;",
            "    }",
            "    switch (classify(total)) {",
            "        case 1: total += p.a; break;",
            "        default: total = p.b; break;",
            "    }",
            "    do {",
            "        total--;",
            "    } while (total > 8);",
            "    printf(\"%d\\n\", total);",
            "    return 0;",
            "}",
            "");

    /**
     * Blank lines are dropped, so the comparison ignores where blank lines appear.
     */
    private static List<String> nonBlankLines(String text) {
        return text.lines().filter(line -> !line.isBlank()).collect(Collectors.toList());
    }

    @Test
    void plainCPassesThroughUnchanged() throws Exception {
        String output = Run.transpile(dir, "plain.c", PLAIN_C);

        // The switch sits in the second function, so its "}" must not end that function early.
        assertEquals(nonBlankLines(PLAIN_C), nonBlankLines(output));
        // The for loop sums 0+1+2 = 3, and the while raises total to 10. classify(10) is 1, so the
        // switch adds p.a for 11, and the do-while lowers it to 8.
        assertEquals("8\n", Run.compileAndRun(dir));
    }

    @Test
    void errorExitsWithStatusOneAndWritesNothing() throws Exception {
        // "this int y;" is a constructor name with no "(" after it.
        Files.writeString(dir.resolve("bad.oxc"), "class Point {\n    int x;\n    this int y;\n};\n");
        String err = Run.failure(dir, "bad.oxc");

        assertTrue(err.contains("[" + dir.toRealPath().resolve("bad.oxc") + ", line 3] Error:\n"
                + "\tExpected \"(\" to open constructor on line 3"), err);

        // A file that ends inside a method's parameter list, or a class name with no variable name
        // after it, is reported, not hung on.
        Files.writeString(dir.resolve("cut.oxc"), "class Point {\n    int x;\n    void move(");
        // The input ends inside "move(", so parsing must stop with an error rather than run past
        // the last token.
        err = Run.failure(dir, "cut.oxc");
        assertTrue(err.contains("Expected \")\" to close \"(\" at line 3"), err);
        // "Point }" has a class type but no variable name before the class closes.
        Files.writeString(dir.resolve("nameless.oxc"), "class Point {\n    int x;\n};\nclass Box {\n    Point }\n");
        err = Run.failure(dir, "nameless.oxc");
        assertTrue(err.contains("line 5] Error:\n\tExpected variable name after \"Point\""), err);
    }

    @Test
    void missingInputIsAnError() throws Exception {
        // There is no such file, so reading logs an error that names it, and oxyc exits 1 without
        // writing out.c.
        String err = Run.failure(dir, "none.oxc");

        assertTrue(err.contains("none.oxc"), err);
    }

    @Test
    void unwritableOutputIsAnError() throws Exception {
        Files.writeString(dir.resolve("plain.c"), "int main(void) {\n    return 0;\n}\n");
        // The folder does not exist, so the write fails after the transpile has succeeded.
        Run run = Run.oxyc(dir, "plain.c", "no/such/folder/out.c");

        assertEquals(1, run.exitCode);
        // The message shows the output path as it was given, not made canonical.
        assertTrue(run.err.contains("Cannot write file \"no/such/folder/out.c\""), run.err);
    }

    @Test
    void wrongArgumentsPrintUsage() throws Exception {
        // One path instead of two prints only the usage line to standard error.
        Run run = Run.oxyc(dir, "a.oxc");

        assertEquals(1, run.exitCode);
        assertEquals("Usage: oxyc [-parseTree] <input.oxc> <output.c>\n", run.err);
    }

    @Test
    void parseTreeFlagWritesTheTree() throws Exception {
        Files.writeString(dir.resolve("plain.c"), "int main(void) {\n    return 0;\n}\n");
        assertEquals(0, Run.oxyc(dir, "plain.c", "out.c").exitCode);
        // Without the flag, no tree file is written.
        assertFalse(Files.exists(dir.resolve("parseTree.txt")));

        assertEquals(0, Run.oxyc(dir, "-parseTree", "plain.c", "out.c").exitCode);
        // parseTree.txt is written in the working folder, with global at the root and vars first
        // under it; as the checked lines show, deeper entries are indented four more spaces per
        // level.
        List<String> tree = Files.readAllLines(dir.resolve("parseTree.txt"));
        assertEquals(List.of("global", "    vars"), tree.subList(0, 2));
        assertTrue(tree.contains("        main"), tree.toString());
        assertTrue(tree.contains("            int"), tree.toString());
    }
}
