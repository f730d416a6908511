package check;

import java.util.Arrays;

import org.opentest4j.AssertionFailedError;
import org.opentest4j.MultipleFailuresError;

/**
 * The simplified errors that an instrumented test method rethrows in place of the Error that
 * escaped it. Each keeps the message of the original, and of its stack trace only the frames of the
 * tested code down to the test method: no frame of the JDK or the test frameworks, none below the
 * test method, and no cause that would print the long trace again.
 */
public class CheckThat {
    // an assertion failure, with the expected and actual values of the original
    public static class ToThePointEq extends AssertionFailedError {
        private final AssertionFailedError original;

        public ToThePointEq(AssertionFailedError e) {
            super(e.getMessage(), e.getExpected(), e.getActual());
            original = e;
            setStackTrace(toThePoint(e, getStackTrace()[0]));
        }

        // a failure such as fail()'s has no expected or actual value to show
        @Override
        public boolean isExpectedDefined() {
            return original.isExpectedDefined();
        }

        @Override
        public boolean isActualDefined() {
            return original.isActualDefined();
        }
    }

    // the failures of an assertAll, each with its trace cut the same way
    public static class ToThePoints extends MultipleFailuresError {
        private final String message;

        public ToThePoints(MultipleFailuresError e) {
            super(null, e.getFailures());
            // the heading of the original has no getter, so its whole message is kept
            message = e.getMessage();
            var test = getStackTrace()[0];
            setStackTrace(toThePoint(e, test));
            for (var failure : e.getFailures()) {
                failure.setStackTrace(toThePoint(failure, test));
                addSuppressed(failure);
            }
        }

        @Override
        public String getMessage() {
            return message;
        }
    }

    // any other Error, named with its type and message
    public static class ToThePoint extends AssertionError {
        public ToThePoint(Throwable e) {
            super(e.toString());
            setStackTrace(toThePoint(e, getStackTrace()[0]));
        }
    }

    /*
     * The JVM leaves the constructors of a throwable out of its trace, so the top frame of a
     * simplified error is the test method whose catch handler creates it. Of the original's frames,
     * those down to the lowest frame of that method are kept, without the classes that are never
     * instrumented.
     */
    private static StackTraceElement[] toThePoint(Throwable original, StackTraceElement test) {
        var frames = original.getStackTrace();
        var end = frames.length;
        for (var i = 0; i < frames.length; i++) {
            if (frames[i].getClassName().equals(test.getClassName())
                    && frames[i].getMethodName().equals(test.getMethodName())) {
                end = i + 1;
            }
        }
        return Arrays.stream(frames, 0, end)
                .filter(f -> {
                    var name = f.getClassName();
                    var slashed = name.replace('.', '/');
                    return TestInstrumenter.packagePrefixs.stream()
                            .noneMatch(p -> name.startsWith(p) || slashed.startsWith(p));
                })
                .toArray(StackTraceElement[]::new);
    }
}
