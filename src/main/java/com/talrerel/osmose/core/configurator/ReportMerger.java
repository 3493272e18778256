package com.talrerel.osmose.core.configurator;

import com.talrerel.osmose.core.model.objects.runtime.ConfigurationReport;

import io.reactivex.functions.BiFunction;

final class ReportMerger implements BiFunction {
    private static final ReportMerger INSTANCE = new ReportMerger();

    private ReportMerger() {
    }

    public static BiFunction getInstance() {
        return INSTANCE;
    }

    /**
     * Merges <code>reference</code> into <code>top</code>.
     *
     * @param top       the report to merge into, which is returned
     * @param reference the report which is merged into <code>top</code>
     */
    @Override
    public final Object apply(final Object top, final Object reference) {
        final ConfigurationReport topReport = (ConfigurationReport) top;
        final ConfigurationReport referenceReport = (ConfigurationReport) reference;
        // top is changed in place and returned, so the reduce keeps adding every later report of
        // the furniture into the first one.
        topReport.merge(referenceReport);
        return topReport;
    }
}
