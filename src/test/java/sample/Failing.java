package sample;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Fails on purpose, to show the simplified reports of the agent. Its name keeps it out of the
 * build's own test runs; the tests of check run it and read the line numbers below.
 */
public class Failing {
    @Test
    void equals() {
        assertEquals(3, 1 + 1);
    }

    @Test
    void helper() {
        failWith("helper");
    }

    private void failWith(String message) {
        fail(message);
    }

    @ParameterizedTest
    @ValueSource(ints = {2})
    void parameterized(int sum) {
        assertEquals(3, sum);
    }

    @Test
    void totals() {
        assertAll("totals", () -> assertEquals(1, 2), () -> assertEquals(3, 4));
    }

    @Test
    void single() {
        assertAll(() -> assertEquals(5, 6));
    }

    @Test
    void deep() {
        throw new StackOverflowError("deep");
    }

    @Test
    void state() {
        throw new IllegalStateException("state");
    }

    @Test
    void passes() {
        assertEquals(2, 1 + 1);
    }
}
