/*
 * Downloads and caches the document files a viewer needs ahead of use, on a shared fixed pool of
 * six threads, and reports progress through chunk listeners. prefetch streams the documents
 * matching a download mode from the document cache, wraps each descriptor in a preloader and
 * submits its retrying task to the pool. It returns the Long the cache paired with the stream,
 * together with a Single that waits on every future. awaitDownloads and chainDownloads do the same
 * for the files of a LoadResult, first giving a ProgressAccumulator the plan's total size. The
 * pool is a static field shared by all of these, so resetExecutor interrupts whatever any of them
 * has running.
 */
package com.talrerel.osmose.core.configurator2;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.controller.tools.parts.LoadResult;
import com.talrerel.osmose.core.app.exceptions.PreloadFailedException;
import com.talrerel.osmose.core.util.Pair;
import com.talrerel.osmose.core.files.FileCache;
import com.talrerel.osmose.core.files.FileDescriptor;
import com.talrerel.osmose.core.model.interfaces.parts.FurniturePart;
import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.cache.DocumentCache;
import com.talrerel.osmose.core.content.download.DownloadMode;

import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.functions.Function;
import io.reactivex.internal.util.ExceptionHelper;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** Preloads furniture dependencies for viewer. */
public final class ConfigurationPreloader {
    /**
     * File to preload.
     */
    private final FileDescriptor dependencies;

    /**
     * Pool used to preload files.
     */
    private static ExecutorService executor = Executors.newFixedThreadPool(6);

    /**
     * Allows to listen to download progress.
     */
    public static final class ProgressAccumulator implements ChunkListener {

        /**
         * Callback when a part is downloaded
         */
        public interface ProgressCallback {
            /**
             * Receives the plan's total size and the running sum of chunk sizes; it is only called
             * while a positive total is known.
             */
            void onProgress(long total, long accumulated);
        }

        /**
         * Total size to download.
         */
        private volatile long totalBytes = 0;

        /**
         * Accumulates download progress.
         */
        private volatile long transferredBytes = 0;

        /**
         * Target callback to fill.
         */
        private final ProgressCallback listener;

        /**
         * Constructor.
         */
        public ProgressAccumulator(ProgressCallback listener) {
            this.listener = listener;
        }

        /**
         * Synchronized because up to six pool threads report chunks at once, and an unsynchronized
         * += on the volatile field could lose updates.
         */
        @Override
        public synchronized void onChunk(final long transferred) {
            transferredBytes += transferred;
            // Chunks that arrive before a total is set are still summed but not reported. For
            // example, chunks of 100 and 200 give 300, which is reported as (total, 300) once
            // awaitDownloads or chainDownloads sets the total.
            if (totalBytes > 0) listener.onProgress(totalBytes, transferredBytes);
        }
    }

    /** Allows to track cached files sizes to update a progress. */
    public interface ChunkListener {
        /**
         * Called with a descriptor's size after that file has been resolved and marked downloaded.
         */
        void onChunk(long size);
    }

    /**
     * Prepares the list of files depending on given configuration.
     */
    public static Pair<Long, Single<Boolean>> prefetch(
            final DownloadMode filter,
            final ChunkListener listener
    ) {
        // The Long of this pair is passed through untouched as the first element of the result.
        final Pair<Long, Flowable<FileDescriptor>> dependencies = CacheContext
                .documentCache()
                .streamDocuments(filter);
        final Pair<Long, Flowable<ConfigurationPreloader>> preloaders = new Pair<>(
                dependencies.first,
                dependencies.second.map(PreloaderFactory.getInstance())
        );
        final Pair<Long, Flowable<Future>> futures;
        // onBackpressureBuffer keeps every descriptor while submission lags. submit returns at
        // once, so files download in parallel, at most six at a time.
        futures = new Pair<>(
                preloaders.first,
                preloaders.second.onBackpressureBuffer().map(
                        preloader -> executor.submit(preloader.createTask(listener))
                )
        );
        // With throwOnErrors false, failures that are not silenced reach the Single as they are,
        // not wrapped in PreloadFailedException.
        return new Pair<>(futures.first, awaitFutures(
                futures.second,
                false
        ));
    }

    /**
     * Awaits completion of ongoing downloads.
     */
    public static Single<LoadResult> awaitDownloads(
            final ProgressAccumulator accumulator,
            final Single<LoadResult> pending
    ) {
        // The plan is processed on the computation scheduler once pending emits, and results are
        // delivered on it as well.
        return pending.subscribeOn(Schedulers.computation()).flatMap(new Function<LoadResult, Single<LoadResult>>() {
            @Override
            public Single<LoadResult> apply(LoadResult plan) {
                // The total is set before any task is submitted, so every chunk from this plan is
                // reported against a known total. Bytes already accumulated are reported
                // immediately.
                accumulator.totalBytes = plan.totalSize();
                if (accumulator.totalBytes > 0)
                    accumulator.listener.onProgress(
                            accumulator.totalBytes, accumulator.transferredBytes
                    );
                // Each item ScreenshotMapper yields is cast to ConfigurationPreloader, so any
                // other type fails with ClassCastException. The result maps back to the plan, so a
                // silenced failure still emits the plan.
                return awaitFutures(
                        Flowable.fromIterable(plan.files)
                                .map(ScreenshotMapper.getInstance())
                                .map(
                                        preloader -> executor.submit(
                                                ((ConfigurationPreloader) preloader).createTask(accumulator)
                                        )
                                ), true
                ).map(ignored -> plan);
            }
        }).observeOn(Schedulers.computation());
    }

    /**
     * Awaits a proxied download operation.
     */
    public static Single<Pair<List<FurniturePart>, LoadResult>> chainDownloads(
            final ProgressAccumulator accumulator,
            final Single<Pair<List<FurniturePart>, LoadResult>> awaitingResources
    ) {
        // The pool is reset before anything else, so downloads still running, for example from a
        // prefetch, are interrupted and the new plan's files get every thread.
        return awaitingResources.flatMap(preloaderAndFiles -> {
            resetExecutor();

            // awaitDownloads sets and reports the same total again, so the listener may receive
            // the same (total, accumulated) pair twice.
            accumulator.totalBytes = preloaderAndFiles.second.totalSize();
            if (accumulator.totalBytes > 0)
                accumulator.listener.onProgress(
                        accumulator.totalBytes, accumulator.transferredBytes
                );
            // The result maps back to the original pair of parts and plan.
            return awaitDownloads(accumulator, Single.just(preloaderAndFiles.second))
                    .map(plan -> preloaderAndFiles);
        });
    }

    /**
     * toList waits until every future has been submitted, then blocks on the io scheduler until
     * all are done.
     */
    private static Single<Boolean> awaitFutures(
            final Flowable<Future> futures,
            final boolean throwOnErrors
    ) {
        return futures
                .toList()
                .map(awaitingCompletion -> {
                    boolean result;
                    try {
                        // Futures are awaited in submission order, and the first failure,
                        // surfacing as an ExecutionException, leaves the loop.
                        for (Future future : awaitingCompletion) future.get();
                        result = true;
                    } catch (Exception e) {

                        // On any failure every future is cancelled with interruption. Futures that
                        // have already finished are not affected.
                        for (Future future : awaitingCompletion)
                            future.cancel(true);

                        final Pair<RetryTransformer.RetryAction, Throwable> errorAction;
                        errorAction = RetryTransformer.classify(e);
                        // Only a SILENCE classification turns the failure into a false result; any
                        // other action ends the Single with an error.
                        if (!errorAction.first.equals(RetryTransformer.RetryAction.SILENCE)) {
                            if (throwOnErrors) throw new PreloadFailedException(e);
                            else throw e;
                        }
                        result = false;
                    }
                    return result;
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * Cancels running downloads and replaces the pool.
     */
    public static void resetExecutor() {
        // shutdownNow interrupts running tasks and discards queued ones. Reassigning the static
        // field sends all later submissions to the new pool.
        executor.shutdownNow();

        // Creation of a fresh pool
        executor = Executors.newFixedThreadPool(6);
    }

    /**
     * Constructor.
     */
    public ConfigurationPreloader(final FileDescriptor dependencies) {
        this.dependencies = dependencies;
    }

    /**
     * Each call returns a new task with its own retry count, so tasks for the same preloader do
     * not share retries.
     */
    public final Runnable createTask(
            final ChunkListener listener
    ) {
        return new RetryingTask(this, listener);
    }

    /**
     * Prepares a task and retries on errors.
     */
    private static final class RetryingTask implements Runnable {
        /**
         * Counts retries made after the first attempt.
         */
        private int retries;
        private ConfigurationPreloader owner;
        private ChunkListener listener;

        public RetryingTask(final ConfigurationPreloader owner, final ChunkListener listener) {
            this.owner = owner;
            this.listener = listener;
        }

        @Override
        public final void run() {
            boolean retry = true;
            try {
                while (retry) {
                    try {
                        // Only descriptors with a URL are resolved through FileCache; the others
                        // are marked downloaded directly.
                        if (owner.dependencies.url.isPresent()) {
                            FileCache.resolveCacheFile(
                                    owner.dependencies.directory,
                                    Optional.of(owner.dependencies.url.get()),
                                    owner.dependencies.cacheable,
                                    true
                            );
                        }
                        final DocumentCache cache = CacheContext.documentCache();
                        final long id = owner.dependencies.id;
                        // The file is marked downloaded in the database first and then in the
                        // in-memory cache map, and only after both is the listener told.
                        CacheContext.getInstance().database.documents().markDownloaded(id);
                        cache.documentCache.put(id, true);
                        // The listener receives the descriptor's declared size, not a count of
                        // bytes actually transferred.
                        listener.onChunk(owner.dependencies.size);
                        retry = false;
                    } catch (Exception e) {
                        final Pair<RetryTransformer.RetryAction, Throwable> errorAction;
                        errorAction = RetryTransformer.classify(e);
                        // ERROR and SILENCE end the task at once. Any other classification is
                        // retried.
                        switch (errorAction.first) {
                            case ERROR:
                            case SILENCE:
                                // wrapOrThrow rethrows Errors and wraps checked exceptions in a
                                // RuntimeException, so the task's future fails with an
                                // ExecutionException.
                                throw ExceptionHelper.wrapOrThrow(errorAction.second);
                            default:
                                // Starting from zero, this allows four attempts, 3000 ms apart:
                                // failures one to three raise retries to 3, and the fourth failure
                                // throws.
                                if (retries >= 3)
                                    throw ExceptionHelper.wrapOrThrow(errorAction.second);
                                retries++;
                                try {
                                    Thread.sleep(3000);
                                } catch (InterruptedException ignored) {
                                    // An interrupt during the wait ends the task with the last
                                    // error and without marking the file cached.
                                    Thread.currentThread().interrupt();
                                    throw ExceptionHelper.wrapOrThrow(errorAction.second);
                                }
                        }
                    }
                }
            }

            // Clearing memory
            finally {
                // Clearing the references means a finished task still held by the pool or its
                // future no longer keeps the preloader and listener alive.
                owner = null;
                listener = null;
            }
        }
    }
}
