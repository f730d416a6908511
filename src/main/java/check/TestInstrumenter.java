package check;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.NotFoundException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;

/**
 * JVM agent for instrumenting unit test methods at runtime by wrapping them in catch clauses. The
 * instrumentation modifies the bytecode of ALL unit tests (files we have the ability to instrument)
 * at runtime.
 * <p>
 * This helps simplify the report of any assertions raised during the execution of unit tests.
 */
public class TestInstrumenter implements ClassFileTransformer {
    private static TestInstrumenter AGENT = null;
    private static Set<String> modulePrefixs = Set.of("java.", "jdk.");
    // class name prefixes that are never instrumented, and whose frames CheckThat leaves out
    static Set<String> packagePrefixs =
            Set.of(
                    "[",
                            "com/sun",
                            "java.io",
                            "java.lang",
                            "java.net",
                            "java.nio",
                            "java.security",
                            "java.util",
                            "java/io",
                            "java/lang",
                            "java/math",
                            "java/net",
                            "java/nio",
                            "java/security",
                            "java/sql",
                            "java/text",
                            "java/time",
                            "java/util",
                            "javax/crypto",
                            "javax/security",
                            "jdk.internal",
                            "jdk/internal",
                            "jdk/jshell",
                            "jdk/net",
                            "jdk/proxy1",
                            "jdk/proxy2",
                            "junit/framework",
                            "junit/runner",
                            "Ljdk.internal",
                            "org/apiguardian",
                            "org/eclipse",
                            "org/hamcrest",
                            "org/junit",
                            "org/opentest4j",
                            "sun.instrument",
                            "sun.invoke",
                            "sun.io",
                            "sun.net",
                            "sun.nio",
                            "sun.reflect",
                            "sun.security",
                            "sun.util",
                            "sun/invoke",
                            "sun/launcher",
                            "sun/net",
                            "sun/nio",
                            "sun/reflect",
                            "sun/security",
                            "sun/text",
                            "sun/util",
                            "check/CheckThat",
                            "check.ClassLoadedAgent",
                            "check/");

    /**
     * Setting the system property errors to verbose, in any letter case, installs no transformer
     * and leaves assertion stack traces as thrown.
     */
    public static void premain(String agentArguments, Instrumentation instrumentation) {
        // if property errors is set to verbose do not use this agent
        var verboseStackTrace =
                Optional.ofNullable(System.getProperty("errors")).orElse("").toLowerCase().equals("verbose");
        if (verboseStackTrace) {
            return;
        }
        // Add all loaded classes to the classMap
        AGENT = new TestInstrumenter();
        // Classes loaded before the agent starts never reach transform, so they are recorded here.
        for (var clazz : instrumentation.getAllLoadedClasses()) {
            AGENT.add(clazz);
        }
        // install the agent
        instrumentation.addTransformer(AGENT);
    }

    // store the loaded classes keyed by a weak map of classloader so as to garbage collect the
    // loads of earlier classloads
    private final Map<ClassLoader, Set<String>> classMap = new WeakHashMap<>();

    private void add(Class<?> clazz) {
        add(clazz.getClassLoader(), clazz.getName());
    }

    /**
     * Classes can load on several threads at once, so all access to classMap is synchronized. The
     * bootstrap loader arrives as null, which WeakHashMap accepts as a key.
     */
    private void add(ClassLoader loader, String className) {
        synchronized (classMap) {
            var set = classMap.get(loader);
            if (set == null) {
                set = new HashSet<>();
                classMap.put(loader, set);
            }
            set.add(className);
        }
    }
    // called when classes are loaded or redefined
    @Override
    public byte[] transform(
            final ClassLoader loader,
            final String className,
            final Class<?> classBeingRedefined,
            final ProtectionDomain protectionDomain,
            final byte[] classfileBuffer)
            throws IllegalClassFormatException {
        // track this class among the classes seen by its class loader
        add(loader, className);
        // instrument only the classes outside the excluded package prefixes
        if (packagePrefixs.stream().noneMatch(className::startsWith)) {
            return modifyClass(className, classfileBuffer);
        }
        return classfileBuffer;
    }

    // on java 9 modules this method is called instead of the one above.
    @Override
    public byte[] transform(
            final Module module,
            final ClassLoader loader,
            final String className,
            final Class<?> classBeingRedefined,
            final ProtectionDomain protectionDomain,
            final byte[] classfileBuffer)
            throws IllegalClassFormatException {
        // if not a java module(java.* or jdk.*) then transform the class
        var moduleName = module.getName();
        // Classes on the class path sit in unnamed modules whose name is null, so they always go
        // on to the package prefix check.
        if (moduleName == null || modulePrefixs.stream().noneMatch(moduleName::startsWith)) {
            return transform(
                    loader, className, classBeingRedefined, protectionDomain, classfileBuffer);
        }
        return classfileBuffer;
    }

    // load the class from the class pool and add catch clauses to its test methods
    private byte[] modifyClass(final String className, byte[] classfileBuffer) {
        var cp = ClassPool.getDefault();
        // transform receives internal names with slashes while the pool expects dotted names;
        // dollar signs of nested classes are kept.
        var dottedName = className.replace("/", ".");

        // The pool reads the class by name from its own class path, not from classfileBuffer.
        // Detaching on close drops it from the pool, because toBytecode freezes it and a
        // frozen class cannot be modified in a later transform of the same name.
        try (var clazz = Resource.of(cp.get(dottedName), CtClass::detach)) {
            // find only the methods that are tests(have @Test or @ParameterizedTest)
            var instrumentedMethods =
                    Arrays.stream(clazz.get().getDeclaredMethods())
                            .filter(m -> m.hasAnnotation(Test.class)
                                    ||m.hasAnnotation(ParameterizedTest.class))
                            .toList();
            // return the original bytecode if there are no test methods
            if (instrumentedMethods.isEmpty()) {
                // Classes without test methods keep their bytes exactly as loaded.
                return classfileBuffer;
            }
            // wrap each test method in a catch clause
            // A method that fails to instrument is reported and skipped, and the rest of the
            // class is still rewritten.
            instrumentedMethods.forEach(
                    m -> {
                        try {
                            this.addCatch(m);
                        } catch (Exception ex) {
                            System.err.println("CheckThat error message simplification problem");
                            ex.printStackTrace(System.err);
                        }
                    });
            // create a new class file buffer with the body of the instrumented code
            return clazz.get().toBytecode();

        } catch (Exception e) {
            e.printStackTrace(System.err);
        }
        return classfileBuffer;
    }

    // wrap the method body in a catch of Error that rethrows the failure as a simplified
    // CheckThat error
    public void addCatch(CtMethod m) throws CannotCompileException, NotFoundException {
        // Error is the catch type because opentest4j assertion failures extend AssertionError;
        // exceptions that are not Errors pass through the test method untouched.
        CtClass etype = ClassPool.getDefault().get("java.lang.Error");
        // This is Javassist source, where $e is the caught throwable and every type name must be
        // fully qualified. A MultipleFailuresError holding exactly one AssertionFailedError is
        // reported like a lone assertion failure.
        final String handlerSource =
                """
                        if ($e instanceof org.opentest4j.AssertionFailedError) {
                            throw new check.CheckThat.ToThePointEq((org.opentest4j.AssertionFailedError)$e);
                        } else {
                            if ($e instanceof org.opentest4j.MultipleFailuresError) {
                                org.opentest4j.MultipleFailuresError mfe = (org.opentest4j.MultipleFailuresError)$e;
                                if (mfe.getFailures().size() == 1 && mfe.getFailures().get(0) instanceof org.opentest4j.AssertionFailedError) {
                                    throw new check.CheckThat.ToThePointEq((org.opentest4j.AssertionFailedError)mfe.getFailures().get(0));
                                }
                                throw new check.CheckThat.ToThePoints(mfe);
                            } else {
                                throw new check.CheckThat.ToThePoint($e);
                            }
                        }
                        """;
        // The handler covers the whole original body, so any Error escaping the test is rethrown
        // in simplified form.
        m.addCatch(handlerSource, etype);
    }
}
