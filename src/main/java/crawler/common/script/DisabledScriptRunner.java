/*
 * Replaces ScriptRunner where script execution is forbidden. init accepts any script and does
 * nothing, and hasFunction reports every function as absent.
 */
package crawler.common.script;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An instance of this class isn't allowed to execute javascript. Used for Fusion Managed users.
 *
 */
public class DisabledScriptRunner extends ScriptRunner {

    private static final Logger LOG = LoggerFactory.getLogger(DisabledScriptRunner.class);

    public DisabledScriptRunner() {
        super();
    }

    @Override
    public void init(final String jsScript) throws ScriptRunnerException {
    }

    @Override
    public boolean hasFunction(final String function, final ArgsAndReturnType argsAndReturnType) {
        return false;
    }

    @Override
    public <T> T runFunction(final String function, final ArgsAndReturnType<T> argsAndReturnType) throws ScriptRunnerException {
        // Callers that check hasFunction first never get here; a direct call always fails.
        throw new ScriptRunnerException("Javascript execution is not allowed.");
    }
}
