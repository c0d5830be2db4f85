/*
 * Supplies ScriptRunner instances for injection, choosing a disabled runner when a configuration
 * flag is set.
 */
package crawler.common.script;

import com.ixsadex.apollo.component.ConfigurationComponent;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

@Singleton
public class DefaultScriptRunnerProvider implements Provider<ScriptRunner> {

    final ConfigurationComponent configurationComponent;

    @Inject
    public DefaultScriptRunnerProvider(ConfigurationComponent configurationComponent) {
        this.configurationComponent = configurationComponent;
    }

    @Override
    public ScriptRunner get() {
        // The flag defaults to false when unset, so scripting stays enabled unless it is
        // configured explicitly.
        boolean disableJs = configurationComponent.getBoolean("com.ixsadex.fusion.managed", false);
        if (disableJs) {
            return new DisabledScriptRunner();
        } else {
            // Each get() returns a new runner; the provider is a singleton, but the runners it
            // returns are not shared.
            return new ScriptRunner();
        }
    }
}
