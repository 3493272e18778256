/*
 * Turns each upstream Date into a one-element list that holds a single row for the refresh_dates
 * table. The row records the table name given to the constructor and the date's timestamp, so
 * downstream receives one table batch per emitted date.
 */
package com.talrerel.osmose.core.query;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.model.objects.server.Date;

import io.reactivex.Flowable;
import io.reactivex.FlowableTransformer;

import java.util.ArrayList;
import java.util.List;

public final class RefreshDatesTransformer implements FlowableTransformer<Date, List<TableData>> {

    private final String tableName;

    public RefreshDatesTransformer(String tableName) {
        this.tableName = tableName;
    }

    @Override
    public final org.reactivestreams.Publisher<List<TableData>> apply(Flowable<Date> upstream) {
        return upstream.map(date -> {
            // A new list and row are built for each emission, so lists handed downstream never
            // share state.
            List<TableData> tables = new ArrayList<>();
            final RowValues row = new RowValues();
            row.put("table_name", tableName);
            row.put("timestamp", Long.valueOf(date.date));
            tables.add(new TableData("refresh_dates", Lists.newArrayList(row)));
            return tables;
        });
    }
}
