package com.talrerel.osmose.core.app.error;

import com.talrerel.osmose.core.analytics.ApplicationController;
import com.talrerel.osmose.core.app.config.ConfigLoadOptions;
import com.talrerel.osmose.core.model.interfaces.parts.FurniturePart;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the error record handed to the host (ApplicationConfig) or to an error callback: the
 * failure, the message shown to the user, and what the configurator was showing when it happened.
 * The built record is read as {@link #report}, {@link #content}, {@link #error} or {@link #type}.
 */
public final class ErrorReport {

    public String message;

    public final ErrorType report;

    public final ErrorType content;

    public final ErrorType error;

    public final ErrorType type;

    private ErrorReport(final Throwable cause) {
        this.message = cause.getLocalizedMessage();
        report = new ErrorType(cause);
        report.message = message;
        content = report;
        error = report;
        type = report;
    }

    public static ErrorReport of(final Throwable cause) {
        return new ErrorReport(cause);
    }

    public static ErrorReport from(final Throwable error) {
        return of(error);
    }

    public static ErrorReport create(final Throwable error) {
        return of(error);
    }

    public static ErrorReport wrap(final Throwable error) {
        return of(error);
    }

    public static ErrorReport forException(final Throwable error) {
        return of(error);
    }

    public static ErrorReport fromThrowable(final Throwable error) {
        return of(error);
    }

    /**
     * A failure the user is told about, with the failure's own message.
     */
    public static ErrorReport forUser(final Throwable error) {
        return of(error).notifyUser();
    }

    public static ErrorReport forUserMessage(final Throwable error) {
        return forUser(error);
    }

    public static ErrorReport ofLocalized(final Throwable error) {
        return forUser(error);
    }

    public ErrorReport withMessage(final String message) {
        this.message = message;
        report.message = message;
        return this;
    }

    public ErrorReport message(final String message) {
        return withMessage(message);
    }

    /** Adds what the failure concerns (a catalog item, an id) to the report. */
    public ErrorReport with(final Object subject) {
        report.details.add(String.valueOf(subject));
        return this;
    }

    /**
     * Adds the project of the given options (its name, id and configurations) to the report.
     */
    public ErrorReport withOptions(final ConfigLoadOptions options) {
        if (options != null && options.project != null) {
            final StringBuilder description = new StringBuilder()
                    .append(options.project.name()).append(" (").append(options.project.id()).append(')');
            for (final Configuration configuration : options.project.allConfigurations()) {
                description.append("\n  ").append(configuration);
            }
            report.projects.add(description.toString());
        }
        return this;
    }

    public ErrorReport withState(final ConfigLoadOptions options) {
        return withOptions(options);
    }

    public ErrorReport withProject(final ConfigLoadOptions options) {
        return withOptions(options);
    }

    public ErrorReport withParts(final List<FurniturePart> parts) {
        for (final FurniturePart part : parts) {
            report.parts.add(String.valueOf(part));
        }
        return this;
    }

    /** Marks the failure as one the app knows and explains: its message is shown to the user. */
    public ErrorReport asKnownError() {
        return notifyUser();
    }

    public ErrorReport notifyUser() {
        report.notifyUser = true;
        return this;
    }

    public ErrorReport markWarning() {
        report.level = Level.WARNING;
        return this;
    }

    public ErrorReport requireAppUpdate() {
        report.requireAppUpdate = true;
        return this;
    }

    public ErrorReport build() {
        return this;
    }

    /**
     * What a detailed report lists, section by section (each list may be null or empty).
     */
    public static final class Details {
        public List<String> catalogs;
        public List<String> furniture;
        public List<String> categories;
        public List<String> addedAccessories;
        public List<String> addedColors;
        public List<String> configurations;
        public List<String> projects;
        public List<String> otherMessages;
    }

    /**
     * How serious a reported failure is.
     */
    public enum Level {
        ERROR,
        WARNING
    }

    /**
     * The built record: what the host logs, and shows when {@link #notifyUser} is set.
     */
    public static final class ErrorType {

        public final Throwable cause;

        public String message;

        public Level level = Level.ERROR;

        public boolean notifyUser;

        public boolean requireAppUpdate;

        public final List<String> projects = new ArrayList<>();

        public final List<String> parts = new ArrayList<>();
        /** What the failure concerns, as given to {@link ErrorReport#with(Object)}. */
        public final List<String> details = new ArrayList<>();

        ErrorType(final Throwable cause) {
            this.cause = cause;
        }

        /** Hands the record to the host, which logs it and shows it when asked to. */
        public void report() {
            ApplicationController.getSettings().report(this);
        }
    }
}
