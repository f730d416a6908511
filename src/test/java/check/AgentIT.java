/*
 * Runs the sample class through the JUnit Jupiter test kit in this JVM and maps what each finished
 * test ended with to its reporting name. The tests check the thrown type, the message, the
 * expected and actual values, and the stack frames compared as strings; the last test defines the
 * sample class again through a new loader.
 */
package check;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.platform.engine.discovery.DiscoverySelectors.selectClass;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.platform.engine.TestExecutionResult;
import org.junit.platform.testkit.engine.EngineTestKit;

import sample.Failing;

/**
 * Runs the sample class sample.Failing, which fails on purpose, in this JVM that has the agent
 * attached, and reads what each of its tests failed with.
 */
class AgentIT {
    // the failure of each test of the class by its reporting name, empty where the test passed
    static Map<String, Optional<Throwable>> run(Class<?> testClass) {
        var failures = new HashMap<String, Optional<Throwable>>();
        // Only finished test events are read, so containers add no entry; a passing test has no
        // throwable and maps to an empty Optional.
        EngineTestKit.engine("junit-jupiter").selectors(selectClass(testClass)).execute()
                .testEvents().finished().stream()
                .forEach(e -> failures.put(e.getTestDescriptor().getLegacyReportingName(),
                        e.getRequiredPayload(TestExecutionResult.class).getThrowable()));
        return failures;
    }

    static List<String> frames(Throwable failure) {
        // Turns each frame into its toString form so a whole trace can be compared with List.of in
        // one assertion.
        return Arrays.stream(failure.getStackTrace()).map(StackTraceElement::toString).toList();
    }

    private final Map<String, Optional<Throwable>> failures = run(Failing.class);

    @Test
    void assertionFailuresKeepTheirValuesAndOnlyTheTestedLines() {
        var equals = assertInstanceOf(CheckThat.ToThePointEq.class, failures.get("equals()").get());
        assertEquals("expected: <3> but was: <2>", equals.getMessage());
        assertEquals(3, equals.getExpected().getValue());
        assertEquals(2, equals.getActual().getValue());
        // Only the test method's own line remains, and with no cause the long original trace is
        // not printed again.
        assertEquals(List.of("sample.Failing.equals(Failing.java:18)"), frames(equals));
        assertNull(equals.getCause());
        // The first invocation of a parameterized test is reported with its index in brackets
        // after the parameter types.
        var parameterized = failures.get("parameterized(int)[1]").get();
        assertInstanceOf(CheckThat.ToThePointEq.class, parameterized);
        assertEquals(List.of("sample.Failing.parameterized(Failing.java:33)"), frames(parameterized));
        // fail() in a helper: no values to show, and the helper's line above the test's
        var helper = assertInstanceOf(CheckThat.ToThePointEq.class, failures.get("helper()").get());
        assertEquals(false, helper.isExpectedDefined() || helper.isActualDefined());
        // The helper's frame stays on top because frames are kept from the top down to the lowest
        // frame of the test method.
        assertEquals(List.of("sample.Failing.failWith(Failing.java:27)",
                "sample.Failing.helper(Failing.java:23)"), frames(helper));
    }

    @Test
    void assertAllKeepsItsHeadingAndFailures() {
        var totals = assertInstanceOf(CheckThat.ToThePoints.class, failures.get("totals()").get());
        // The heading given to assertAll comes first with the failure count, then one tab-indented
        // line per failure.
        assertEquals("totals (2 failures)" + System.lineSeparator()
                + "\torg.opentest4j.AssertionFailedError: expected: <1> but was: <2>" + System.lineSeparator()
                + "\torg.opentest4j.AssertionFailedError: expected: <3> but was: <4>", totals.getMessage());
        assertEquals(List.of("sample.Failing.totals(Failing.java:38)"), frames(totals));
        // Each collected failure keeps its lambda frame above the test's frame.
        assertEquals(List.of("sample.Failing.lambda$totals$1(Failing.java:38)",
                "sample.Failing.totals(Failing.java:38)"), frames(totals.getFailures().get(1)));
        // a single failure is reported like a lone assertion failure
        var single = assertInstanceOf(CheckThat.ToThePointEq.class, failures.get("single()").get());
        assertEquals(6, single.getActual().getValue());
    }

    @Test
    void otherErrorsAreNamedWithTheirType() {
        var deep = assertInstanceOf(CheckThat.ToThePoint.class, failures.get("deep()").get());
        // A StackOverflowError is no assertion failure, so its type is put in front of its
        // message.
        assertEquals("java.lang.StackOverflowError: deep", deep.getMessage());
        assertEquals(List.of("sample.Failing.deep(Failing.java:48)"), frames(deep));
    }

    @Test
    void exceptionsAndPassingTestsAreUntouched() {
        // Exceptions are not Errors, so they reach JUnit as the test threw them.
        assertInstanceOf(IllegalStateException.class, failures.get("state()").get());
        assertTrue(failures.get("passes()").isEmpty());
    }

    @Test
    void aClassLoadedAgainIsInstrumentedAgain() throws IOException {
        // Delegates to the sample's loader but defines the class bytes itself, so the same class
        // name is defined again.
        var loader = new ClassLoader(Failing.class.getClassLoader()) {
            Class<?> reload(Class<?> loaded) throws IOException {
                var name = loaded.getName();
                try (var in = getResourceAsStream(name.replace('.', '/') + ".class")) {
                    var bytes = in.readAllBytes();
                    return defineClass(name, bytes, 0, bytes.length);
                }
            }
        };
        // a class still frozen in Javassist's pool would report each test method it cannot rewrite
        var stderr = System.err;
        var reported = new ByteArrayOutputStream();
        // Standard error is captured while the class is defined and restored in finally, so a
        // failure cannot leave it redirected.
        System.setErr(new PrintStream(reported));
        Class<?> reloaded;
        try {
            reloaded = loader.reload(Failing.class);
        } finally {
            System.setErr(stderr);
        }
        assertEquals("", reported.toString());
        assertEquals(loader, reloaded.getClassLoader());
        // The reloaded class, run on its own, still reports the rewritten error.
        assertInstanceOf(CheckThat.ToThePoint.class, run(reloaded).get("deep()").get());
    }
}
