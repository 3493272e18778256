package com.talrerel.osmose.core.configurator;

import com.talrerel.osmose.core.app.engine.parts.PartFilter;
import com.talrerel.osmose.core.util.function.ResultCallable;

/** Applies the script of a model with a part filter. */
final class ScriptCallable implements ResultCallable {

    /** The model the script is applied to. */
    private final ConfiguratorModel script;
    /** The part filter passed to the script. */
    private final PartFilter filter;

    /**
     * Creates the callable.
     *
     * @param script           the model impacted
     * @param foundationFilter the part filter
     */
    private ScriptCallable(final ConfiguratorModel script, final PartFilter foundationFilter) {
        this.script = script;
        this.filter = foundationFilter;
    }

    /**
     * Creates the callable.
     *
     * @param script the model impacted
     * @param foundation the part filter
     */
    public static ResultCallable create(
            final ConfiguratorModel script,
            final PartFilter foundation
    ) {
        return new ScriptCallable(script, foundation);
    }

    @Override
    public final Object call() {
        // Nothing runs at create time. Each call applies the script again with the same model and
        // filter and returns its result.
        return ConfiguratorModel.applyScript(script, filter);
    }
}
