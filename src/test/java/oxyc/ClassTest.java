/*
 * Checks how classes in Oxygen source come out as C. Each test writes or reads a source, runs oxyc
 * in a new process through Run, and matches pieces of the generated C. It then builds that C with
 * gcc and checks what the program prints or returns. The tests share only the temporary folder,
 * which is oxyc's working directory and also where out.c and the compiled prog land, so each
 * compile step sees the C its own test just made.
 */
package oxyc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClassTest {
    /**
     * JUnit fills this with a fresh temporary folder for each test method, and the relative paths
     * given to oxyc resolve against it.
     */
    @TempDir
    Path dir;

    /**
     * Uses plain substring checks, so a part may span several lines and the order of the parts in
     * the output is not tested; a failure prints the whole output.
     */
    private static void assertHas(String output, String... parts) {
        for (String part : parts) {
            assertTrue(output.contains(part), "missing \"" + part + "\" in:\n" + output);
        }
    }

    @Test
    void classBecomesStructAndFunctions() throws Exception {
        // The example is read relative to the test JVM's own working directory, not dir, and is
        // then written into dir as point.oxc.
        String output = Run.transpile(dir, "point.oxc", Files.readString(Path.of("examples", "point.oxc")));

        // The struct keeps only the fields, and each method becomes a free function that takes
        // struct Point *this first. The constructor maps to _this and the destructor to
        // _tilde_this, and a plain function taking Point * gets struct Point *.
        assertHas(output, "struct Point\n{ \n    int x;\n    int y;\n",
                "void oxyC_class_Point_this(struct Point *this, int startX, int startY) {",
                "void oxyC_class_Point_move(struct Point *this, int dx, int dy) {",
                "int oxyC_class_Point_sum(struct Point *this) {",
                "void oxyC_class_Point_tilde_this(struct Point *this) {",
                "void shift(struct Point *pp) {");
        assertEquals("12\n", Run.compileAndRun(dir));
    }

    @Test
    void instancesAreConstructed() throws Exception {
        // The tenth input line, "Point q;", declares an object without arguments, which should
        // give a warning but still succeed; the later "q(5, 6);" calls the constructor on it.
        Files.writeString(dir.resolve("make.oxc"), String.join("\n",
                "#include <stdio.h>",
                "class Point {",
                "    int x;",
                "    this(int a, int b) {",
                "        this->x = a + b;",
                "    }",
                "};",
                "int main() {",
                "    Point p(1, 2);",
                "    Point q;",
                "    q(5, 6);",
                "    printf(\"%d %d\\n\", p.x, q.x);",
                "    return 0;",
                "}", ""));
        Run run = Run.oxyc(dir, "make.oxc", "out.c");
        String output = Files.readString(dir.resolve("out.c"));

        assertEquals(0, run.exitCode, run.err);
        // Warnings go to standard output and name the canonical file path, hence toRealPath, since
        // the temporary folder may sit behind a symbolic link.
        assertEquals("[" + dir.toRealPath().resolve("make.oxc") + ", line 10] Warning:\n\t(On token \";\") "
                + "Expected \"(\" to start parameters for constructor of class \"Point\"\n", run.out);
        // A declaration with arguments becomes a struct declaration plus a constructor call on its
        // address, both on the same line.
        assertHas(output, "    struct Point p; oxyC_class_Point_this(&p, 1, 2);\n",
                "    struct Point q;\n", "    oxyC_class_Point_this(&q, 5, 6);\n");
        // p.x is 1 + 2 = 3 and q.x is 5 + 6 = 11.
        assertEquals("3 11\n", Run.compileAndRun(dir));

        // A member that ends its class without ";" still gets the warning, on its own name.
        Files.writeString(dir.resolve("member.oxc"), "class Counter {\n    int n;\n};\nclass Box {\n    Counter inner}\n");
        run = Run.oxyc(dir, "member.oxc", "out.c");
        assertEquals(0, run.exitCode, run.err);
        assertTrue(run.out.endsWith("(On token \"inner\") Expected \"(\" to start parameters for constructor of class \"Counter\"\n"),
                run.out);
    }

    @Test
    void methodCallsAreRewritten() throws Exception {
        String output = Run.transpile(dir, "calls.oxc", String.join("\n",
                "#include <stdio.h>",
                "class Counter {",
                "    int n;",
                "    this() {",
                "        this->n = 0;",
                "    }",
                "    void add(int k) {",
                "        this->n += k;",
                "    }",
                "    void twice(int k) {",
                "        this->add(k);",
                "        this->add(k);",
                "    }",
                "};",
                "class Box {",
                "    Counter inner;",
                "    this() {",
                "        this->inner();",
                "    }",
                "    void put(int n) {",
                "        this->inner.add(n);",
                "    }",
                "};",
                "void bump(Counter *cp) {",
                "    cp->add(1);",
                "}",
                "int main() {",
                "    Counter c();",
                "    Box b();",
                "    c.twice(2);",
                "    bump(&c);",
                "    b.put(7);",
                "    printf(\"%d %d\\n\", c.n, b.inner.n);",
                "    return 0;",
                "}", ""));

        // A value receiver is passed by address (&c), a pointer receiver (cp) and this are passed
        // as they are, and a member receiver becomes &this->inner.
        assertHas(output, "    oxyC_class_Counter_twice(&c, 2);",
                "    oxyC_class_Counter_add(cp, 1);",
                "        oxyC_class_Counter_add(this, k);",
                "        oxyC_class_Counter_this(&this->inner);",
                "        oxyC_class_Counter_add(&this->inner, n);");
        // c starts at 0, twice(2) adds 2 two times and bump adds 1, giving 5; b.put(7) sets
        // b.inner.n to 7.
        assertEquals("5 7\n", Run.compileAndRun(dir));
    }

    @Test
    void classWithoutSemicolonBeforeALineInTheFirstColumn() throws Exception {
        // The class closes with "}" and no ";", and the next line starts in column one; the
        // transpile must still succeed.
        Run.transpile(dir, "nosemi.oxc", String.join("\n",
                "class A {",
                "    int v;",
                "    int get() {",
                "        return this->v;",
                "    }",
                "}",
                "int main() {",
                "    A a;",
                "    a.v = 4;",
                "    return a.get();",
                "}", ""));

        // get returns the 4 stored in a.v, and main passes it on as the exit status.
        assertEquals(4, Run.compileAndStart(dir).exitCode);
    }

    @Test
    void destructorsAreCalledAtTheEndOfTheScope() throws Exception {
        String output = Run.transpile(dir, "scope.oxc", String.join("\n",
                "#include <stdio.h>",
                "class Res {",
                "    int id;",
                "    this(int i) {",
                "        this->id = i;",
                "    }",
                "    ~this() {",
                "        printf(\"free %d\\n\", this->id);",
                "    }",
                "};",
                "void use(Res *other) {",
                "    Res r(1);",
                "    Res *alias;",
                "    alias = other;",
                "    printf(\"use\\n\");",
                "}",
                "int main() {",
                "    Res outer(2);",
                "    use(&outer);",
                "    printf(\"end\\n\");",
                "}", ""));

        // The destructor call is added right before the closing "}" of each function: for the
        // local object r in use and for outer in main.
        assertHas(output, "    printf(\"use\\n\");\n oxyC_class_Res_tilde_this(&r);}",
                "    printf(\"end\\n\");\n oxyC_class_Res_tilde_this(&outer);}");
        // Neither a pointer local (alias) nor a pointer parameter (other) may get a destructor
        // call.
        assertFalse(output.contains("tilde_this(alias") || output.contains("tilde_this(&alias")
                || output.contains("tilde_this(other"), output);
        // r is freed when use returns, before "end" is printed; outer is freed only when main
        // ends.
        assertEquals("use\nfree 1\nend\nfree 2\n", Run.compileAndRun(dir));
    }
}
