/*
 * With the agent off, checks that the sample's failure reaches JUnit unchanged, with its full
 * trace.
 */
package check;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.opentest4j.AssertionFailedError;

import sample.Failing;

// runs in a JVM started with -Derrors=VERBOSE, where the agent installs nothing
class VerboseIT {
    @Test
    void failuresArriveAsThrown() {
        var equals = AgentIT.run(Failing.class).get("equals()").get();
        assertEquals(AssertionFailedError.class, equals.getClass());
        var frames = AgentIT.frames(equals);
        assertTrue(frames.get(0).startsWith("org.junit"));
        // The test's frame lies above the last frame, so frames below the test method were kept.
        assertTrue(frames.indexOf("sample.Failing.equals(Failing.java:18)") < frames.size() - 1);
    }
}
