/*
 * Decides whether a crawl item should be refreshed by calling a user-supplied script function
 * named shouldRefresh. The constructor loads the script into the given ScriptRunner and probes for
 * that function, failing initialisation if it is absent. Each decision then passes six fields of
 * the item to the script as positional arguments and expects a Boolean back.
 */
package crawler.common.refresh.impl;

import crawler.common.ComponentInitException;
import crawler.common.CrawlItem;
import crawler.common.refresh.RefreshPolicy;
import crawler.common.script.ArgsAndReturnType;
import crawler.common.script.ScriptRunner;
import crawler.common.script.ScriptRunnerException;

/*
 * Given an item, and whether it was visited or not, decide whether to refresh or not.
 */
public class ScriptRefreshPolicy implements RefreshPolicy {

    public static final String SHOULD_REFRESH_FUNCTION = "shouldRefresh";
    private ScriptRunner runner;

    public ScriptRefreshPolicy(final String script, ScriptRunner scriptRunner)
            throws ComponentInitException {
        try {
            this.runner = scriptRunner;
            this.runner.init(script);

            // check for required function
            CrawlItem probe = new CrawlItem("foo", "bar");
            // hasFunction really invokes the function with a dummy item; only a missing function
            // makes it return false, so a script that throws on these probe values still passes
            // this check.
            boolean ok =
                    this.runner.hasFunction(SHOULD_REFRESH_FUNCTION,
                            new ShouldRefreshArgsAndReturnType(probe));
            if (!ok) {
                throw new ComponentInitException(
                        "Missing 'shouldRefresh()' in refresh-policy script or Javascript execution is not allowed.");
            }
        } catch (ScriptRunnerException e) {
            throw new ComponentInitException(
                    "Failed to initialize the refresh-policy script-runner", e);
        }
    }

    @Override
    public boolean shouldRefresh(CrawlItem ci) {
        try {
            return this.runner.runFunction(SHOULD_REFRESH_FUNCTION,
                    new ShouldRefreshArgsAndReturnType(ci)).booleanValue();
        } catch (ScriptRunnerException e) {
            // shouldRefresh declares no checked exceptions, so script failures escape as unchecked
            // exceptions to the caller.
            throw new RuntimeException(e);
        }
    }

    private static final class ShouldRefreshArgsAndReturnType
            extends
              ArgsAndReturnType<Boolean> {
        private final Object[] args;

        private ShouldRefreshArgsAndReturnType(CrawlItem ci) {
            // The script receives these values positionally, in this order: ID, depth,
            // last-modified, fetched date, emitted date, error; reordering them changes what the
            // script sees.
            this.args =
                    new Object[] { ci.getID(), ci.getDepth(), ci.getLastModified(),
                            ci.getFetchedDate(), ci.getEmittedDate(), ci.getError() };
        }

        @Override
        public Class<Boolean> getReturnType() {
            return Boolean.class;
        }

        @Override
        public Object[] getArgs() {
            return this.args;
        }

        @Override
        public void validateArgs() {
            // nothing to do
        }
    }
}
