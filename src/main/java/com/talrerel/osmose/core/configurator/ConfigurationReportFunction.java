/*
 * Maps each configuration emitted in ScriptController's report flow to a filled
 * ConfigurationReport. ReportMerger then folds the reports of one furniture together.
 */
package com.talrerel.osmose.core.configurator;

import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.ConfigurationReport;

import io.reactivex.functions.Function;

final class ConfigurationReportFunction implements Function {
    private static final ConfigurationReportFunction INSTANCE = new ConfigurationReportFunction();

    private ConfigurationReportFunction() {
    }

    public static Function getInstance() {
        return INSTANCE;
    }

    /**
     * Generates the report of the given configuration.
     */
    public final Object apply(final Object configuration) {
        final ConfigurationReport report = new ConfigurationReport(
            (Configuration) configuration
        );
        // Data is generated before the report is returned, so the reports that reach ReportMerger
        // are already filled.
        report.generateData();
        return report;
    }
}
