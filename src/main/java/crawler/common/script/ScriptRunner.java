/*
 * Evaluates a script with the engine registered under the name "js" and calls functions defined in
 * it, optionally caching results. init must be called before hasFunction or runFunction, since it
 * creates the per-thread engines. Each thread gets its own engine that evaluates the script on
 * first use, with a logger bound in its context. runFunction first looks up a per-function LRU
 * cache keyed by the ArgsAndReturnType object, and on a miss invokes the function, casts the
 * result to the expected type and stores it.
 */
package crawler.common.script;

import crawler.common.util.LRUCache;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;

import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.script.SimpleScriptContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScriptRunner {
    private static final Logger LOG = LoggerFactory.getLogger(ScriptRunner.class);
    private static final int DEFAULT_CACHE_SIZE = 10_000;

    private final ScriptEngineManager manager;
    /**
     * One engine per thread, so concurrent calls never share a script engine's state.
     */
    private ThreadLocal<Invocable> engine;
    private boolean hasCache;
    private int cacheSize;
    /**
     * Maps a function name to a synchronized LRU map from argument objects to results, so hits
     * depend on how ArgsAndReturnType defines equality.
     */
    private final ConcurrentMap<String, Map> cache = new ConcurrentHashMap<>();

    public ScriptRunner() {
        this.manager = new ScriptEngineManager();
    }

    public void init(final String jsScript) throws ScriptRunnerException {
        init(jsScript, DEFAULT_CACHE_SIZE);
    }

    public void init(final String jsScript, int cacheSize) throws ScriptRunnerException {
    	// Results from a previously loaded script must not be served for the new one.
    	this.cache.clear();
        this.cacheSize = cacheSize;
        // A size of zero or less turns caching off entirely, for example init(script, 0).
        hasCache = this.cacheSize > 0;
        // initialValue cannot throw a checked exception, so an evaluation error is stored here and
        // rethrown after the first get().
        final AtomicReference<ScriptException> initError = new AtomicReference<ScriptException>();
        this.engine = new ThreadLocal<Invocable>() {
            @Override
            public synchronized Invocable initialValue() {
                Invocable inv = null;
                try {
                    ScriptEngine engine = ScriptRunner.this.manager.getEngineByName("js");
                    SimpleScriptContext ctx = new SimpleScriptContext();
                    ctx.setAttribute("logger", LOG, ScriptContext.ENGINE_SCOPE);
                    engine.setContext(ctx);
                    engine.eval(jsScript);
                    inv = (Invocable) engine;
                } catch (ScriptException e) {
                    initError.set(e);
                }
                return inv;
            }
        };
        // Forces evaluation on the calling thread so that script errors surface from init; other
        // threads evaluate lazily, and a failure there only records the error and leaves that
        // thread's engine null.
        this.engine.get();
        if (null != initError.get()) {
            throw new ScriptRunnerException("Failed to initialize the script engine",
                    initError.get());
        }
    }

    public int getCacheSize() {
        // Returns the number of functions that have a cache, not the number of cached results.
        return cache.size();
    }

    public boolean hasFunction(final String function, final ArgsAndReturnType argsAndReturnType) {
        try {
            // Probing really runs the function, so any side effects in the script happen here and
            // the result is not cached.
            this.engine.get().invokeFunction(function, argsAndReturnType.getArgs());
        } catch (NoSuchMethodException e) {
            return false;
        } catch (ScriptException e) {
            // the function exists but failed on the given arguments
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    public <T> T runFunction(final String function, final ArgsAndReturnType<T> argsAndReturnType)
            throws ScriptRunnerException {
        argsAndReturnType.validateArgs();
        T result = null;
        boolean cacheHit = false;
        try {
            if (hasCache) {
                Map cachedResults = cache.get(function);
                if (null != cachedResults) {
                    Object cached = cachedResults.get(argsAndReturnType);
                    // A null result is never treated as a hit, so a function that returns null is
                    // invoked again on every call.
                    if (null != cached) {
                        result = argsAndReturnType.getReturnType().cast(cached);
                        cacheHit = true;
                    }
                }
            }
            if (!cacheHit) {
                result =
                        argsAndReturnType.getReturnType().cast(
                                this.engine.get().invokeFunction(function, argsAndReturnType.getArgs()));
                if (hasCache) {
                    if (!cache.containsKey(function)) {
                        // Double-checked creation ensures two threads missing at once do not
                        // replace each other's map and lose entries.
                        synchronized (cache) {
                            if (!cache.containsKey(function)) {
                                cache.put(function, Collections.synchronizedMap(new LRUCache<>(
                                        cacheSize)));
                            }
                        }
                    }
                    cache.get(function).put(argsAndReturnType, result);
                }
            }
        } catch (ScriptException | NoSuchMethodException e) {
            throw new ScriptRunnerException("Failed to execute script function '" + function
                    + "()'", e);
        } catch (ClassCastException e) {
            throw new ScriptRunnerException("Illegal type returned by script function '" + function
                    + "()', expected " + argsAndReturnType.getReturnType().getName(), e);
        }
        return result;
    }

}
