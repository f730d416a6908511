/*
 * Pairs a value with a cleanup callback, so try-with-resources can release objects that are not
 * AutoCloseable.
 */
package check;

import java.util.function.Consumer;

public record Resource<T>(T get, Consumer<T> closeFun) implements AutoCloseable {
    public static <T> Resource<T> of(T content, Consumer<T> closeFun) {
        return new Resource<>(content, closeFun);
    }
    @Override
    public void close() throws Exception {
        // Any exception the callback throws goes out of close.
        closeFun.accept(get);
    }
}
