/*
 * Final step of the report flow. Turns the collected list of merged reports into text, which
 * ScriptController casts to String and writes to report.txt.
 */
package com.talrerel.osmose.core.configurator;

import com.talrerel.osmose.core.model.objects.runtime.ConfigurationReport;

import io.reactivex.functions.Function;

import java.util.List;

final class ReportCsvMapper implements Function {
    private static final ReportCsvMapper INSTANCE = new ReportCsvMapper();

    private ReportCsvMapper() {
    }

    public static Function getInstance() {
        return INSTANCE;
    }

    public final Object apply(final Object reports) {
        // This raw List cast does not check the element type.
        return ConfigurationReport.toCSV((List) reports);
    }
}
