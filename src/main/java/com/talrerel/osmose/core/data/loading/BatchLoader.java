package com.talrerel.osmose.core.data.loading;

import com.google.common.base.Function;
import com.talrerel.osmose.core.data.QueryResult;
import com.talrerel.osmose.core.e.function.Transform;

import io.reactivex.FlowableEmitter;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the rows of a cursor in batches: maps each row, hands each batch to the batch step, then
 * keeps what the filter accepts and emits or collects it.
 *
 * @param <T> the object read from a row
 */
public final class BatchLoader<T> {

    private final int batchSize;

    public QueryResult cursor;
    public Function<QueryResult, T> rowMapper;
    public Transform<List<T>> detailsFiller;
    public Function<T, Boolean> filter;
    public FlowableEmitter<? super T> emitter;

    private BatchLoader(int batchSize) {
        this.batchSize = batchSize;
    }

    public static <T> BatchLoader<T> create(int batchSize) {
        return new BatchLoader<>(batchSize);
    }

    /** Reads every row; the kept objects go to the emitter when there is one. */
    public void run() {
        load();
    }

    /** Reads every row and returns the kept objects. */
    public List<T> load() {
        final List<T> result = new ArrayList<>();
        final List<T> batch = new ArrayList<>(batchSize);
        while (!isCancelled() && cursor.moveToNext()) {
            batch.add(rowMapper.apply(cursor));
            if (batch.size() >= batchSize) {
                flush(batch, result);
            }
        }
        flush(batch, result);
        return result;
    }

    private void flush(List<T> batch, List<T> result) {
        if (batch.isEmpty() || isCancelled()) {
            return;
        }
        if (detailsFiller != null) {
            detailsFiller.apply(batch);
        }
        for (T item : batch) {
            if (filter == null || Boolean.TRUE.equals(filter.apply(item))) {
                result.add(item);
                if (emitter != null && !emitter.isCancelled()) {
                    emitter.onNext(item);
                }
            }
        }
        batch.clear();
    }

    private boolean isCancelled() {
        return emitter != null && emitter.isCancelled();
    }
}
