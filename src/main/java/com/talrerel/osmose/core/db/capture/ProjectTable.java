/*
 * Persists projects in the project table and their configuration links in
 * project_config_relationship, and answers project listings, including a tag-based search.
 * queryProjects rewrites the shared TempProjectTagLinks table with one row per matched search
 * criterion, then selects the projects that matched enough criteria, so the temp table holds only
 * the latest search. Tag criteria read local_tag and local_tag_link, which the local tag table
 * maintains. deleteProject collects the project's capture and photo files before removing its row,
 * and deletes them from disk only after the transaction ends.
 */
package com.talrerel.osmose.core.db.capture;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.data.QueryResult;
import com.talrerel.osmose.core.database.DatabaseHelper;
import com.talrerel.osmose.core.capture.persistence.CaptureManager;
import com.talrerel.osmose.core.data.dao.local.ProjectDao;
import com.talrerel.osmose.core.data.time.Timestamps;
import com.talrerel.osmose.core.db.SqlExecutor;
import com.talrerel.osmose.core.query.ColumnTypes;
import com.talrerel.osmose.core.query.ColumnTypes.ColumnType;
import com.talrerel.osmose.core.query.RowValues;
import com.talrerel.osmose.core.query.SqlBuilder;
import com.talrerel.osmose.core.query.TableData;
import com.talrerel.osmose.core.query.TableUtils;
import com.talrerel.osmose.core.db.schema.TempProjectTagLinkIndexes;
import com.talrerel.osmose.core.db.schema.tables.ProjectIndexes;
import com.talrerel.osmose.core.files.FileCache;
import com.talrerel.osmose.core.model.enums.application.DirectoryType;
import com.talrerel.osmose.core.model.interfaces.Taggable.TaggableType;
import com.talrerel.osmose.core.model.objects.runtime.ItemSorting;
import com.talrerel.osmose.core.model.objects.runtime.LocalTag.ProjectTagCategory;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.runtime.SearchValueByType;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.BaseCapture.CaptureType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Database projects object.
 */
public final class ProjectTable extends AbstractTable implements ProjectDao {

    ProjectTable(final DatabaseHelper database,
                 final CacheContext.CacheHandle cacheHandle) {
        super(database, cacheHandle);
    }

    @Override
    final void createTables() {
        database.executor.execute(
                "CREATE TABLE project (_id INTEGER PRIMARY KEY,"
                        + "name TEXT,"
                        + "updated_at DATETIME NOT NULL,"
                        + "environment_type TEXT,"
                        + "project_photo TEXT,"
                        + "is_visible BOOLEAN )");
        database.executor.execute(ProjectIndexes.Project.CREATE_INDEX);

        // Scratch table for searches: project_id is a matched project, and category holds the
        // index of the search criterion it matched, not a tag category.
        database.executor.execute(
                "CREATE TABLE TempProjectTagLinks (_id INTEGER PRIMARY KEY,"
                        + "project_id INTEGER,"
                        + "category INTEGER )");
        database.executor.execute(TempProjectTagLinkIndexes.TempProjectTagLinks.CREATE_INDEX);
    }

    @Override
    final void clearTables() {
        TableUtils.dropTable(database.executor, "project", true);
        TableUtils.dropTable(database.executor, "TempProjectTagLinks", true);

        // Remove also project screenshots
        FileCache.deleteTree(FileCache.cacheDirectory(DirectoryType.PROJECT_SCREENSHOT));
    }

    @Override
    public final QueryResult queryProjects(final boolean showHidden,
                                           final Optional<Long> projectId,
                                           final Optional<SearchValueByType<SearchField>> searchOptional) {
        // searchActivated decides both whether the scratch table is refilled and whether the
        // EXISTS filter below is applied, which keeps the two steps in agreement.
        boolean searchActivated =
                searchOptional.isPresent()
                        && searchOptional.get().isSearchActivated(
                                Lists.newArrayList(SearchField.PRICE_MIN,
                                        SearchField.PRICE_MAX));
        if (searchActivated) {
            // Rows left from an earlier search are removed first so they cannot count toward this
            // one.
            database.executor.delete("TempProjectTagLinks", null);
            // searchIndex numbers only the criteria that produce a subquery, so the price fields,
            // which produce none, leave no gap in the numbering.
            int searchIndex = 0;
            SqlBuilder searchQuery = null;
            for (final Map.Entry<SearchField, String> labelEntry :
                    searchOptional.get().stringFields().entrySet()) {
                final SqlBuilder subQuery;
                // Each criterion becomes a select of (project id, searchIndex). NAME compares the
                // project name for equality, while the tag fields go through buildTagFilter.
                switch (labelEntry.getKey()) {
                    case NAME:
                        subQuery = SqlBuilder.create(50)
                                .select("project", true, "_id")
                                .selectLiteral(searchIndex, false)
                                .from("project")
                                .whereEquals("project", "name", labelEntry.getValue());
                        break;
                    case USER_LOGIN:
                        subQuery = buildTagFilter(
                                searchIndex,
                                ProjectTagCategory.USER_LOGIN,
                                labelEntry.getValue());
                        break;
                    case CUSTOMER:
                        subQuery = buildTagFilter(
                                searchIndex,
                                ProjectTagCategory.CUSTOMER_NAME,
                                labelEntry.getValue());
                        break;
                    case CUSTOM_TAGS:
                        subQuery = buildTagFilter(
                                searchIndex,
                                ProjectTagCategory.CUSTOM,
                                labelEntry.getValue());
                        break;
                    case PRICE_MIN:
                    case PRICE_MAX:
                        subQuery = null;
                        break;
                    // Any field not listed here throws, so a new SearchField value needs its own
                    // case.
                    default:
                        throw new IllegalArgumentException(
                                "Unsupported search field : " + labelEntry.getKey());

                }
                // Subqueries are chained with union into one statement. When only price fields are
                // present, searchQuery stays null and no rows are inserted.
                if (subQuery != null) {
                    if (searchQuery != null) {
                        searchQuery.union(subQuery);
                    } else {
                        searchQuery = subQuery;
                    }
                    searchIndex++;
                }
            }
            if (searchQuery != null) {
                database.executor.execute(
                        SqlBuilder.create(1000)
                                .insertInto("TempProjectTagLinks",
                                        searchQuery,
                                        "project_id",
                                        "category")
                                .toString());
            }
        }
        final SqlBuilder projectQuery =
                SqlBuilder.create(30)
                        .select("project", false)
                        .from("project");
        // A project passes when its scratch rows, grouped by project_id, number at least as many
        // as the entries in stringFields(). For example, with NAME and CUSTOMER searched, a
        // project matching both has rows with index 0 and 1, reaches the count of 2 and is kept;
        // one matching only the name has a single row and is dropped.
        if (searchActivated) {
            final SqlBuilder tagFilter =
                    SqlBuilder.create(80)
                            .select("TempProjectTagLinks", true, "category")
                            .from("TempProjectTagLinks")
                            .whereEqualsColumn("TempProjectTagLinks",
                                    "project_id",
                                    "project",
                                    "_id")
                            .groupBy("TempProjectTagLinks", "project_id")
                            .havingCount(
                                    SqlBuilder.Operator.MORE_OR_EQUAL,
                                    searchOptional.get().stringFields().size());
            projectQuery.whereExists(tagFilter);
        }
        if (projectId.isPresent()) {
            projectQuery.whereEqualsLong("project", "_id", projectId.get());
        }
        if (!showHidden) {
            projectQuery.whereEqualsBoolean("project", "is_visible", true);
        }
        // The sort order comes from ItemSorting.projectSorting(), not from the parameters. PRICE
        // and PRICE_INVERSED add no ORDER BY, which leaves row order to the database.
        switch (ItemSorting.projectSorting()) {
            case DATE:
                projectQuery.orderBy("project", "updated_at", SqlBuilder.SortOrder.ASC);
                break;
            case DATE_INVERSED:
                projectQuery.orderBy("project", "updated_at", SqlBuilder.SortOrder.DESC);
                break;
            case NAME:
                projectQuery.orderBy("project", "name", SqlBuilder.SortOrder.ASC);
                break;
            case NAME_INVERSED:
                projectQuery.orderBy("project", "name", SqlBuilder.SortOrder.DESC);
                break;
            case PRICE:
                break;
            case PRICE_INVERSED:
                break;
            default:
                throw new IllegalArgumentException(
                        "Unsupported project sorting : "
                                + ItemSorting.projectSorting());
        }
        // Rows are read as one long followed by four strings.
        return database.executor.query(projectQuery.toString(),
                ColumnType.LONG, ColumnType.STRING, ColumnType.STRING,
                ColumnType.STRING, ColumnType.STRING);
    }

    private static SqlBuilder buildTagFilter(final int searchIndex,
                                             final ProjectTagCategory category,
                                             final String query) {
        // Yields (taggable_id, searchIndex) for project links whose tag has the given category and
        // a name matching query under LIKE. The query string is passed to the LIKE condition
        // unchanged here.
        return SqlBuilder.create(60)
                .select("local_tag_link", true, "taggable_id")
                .selectLiteral(searchIndex, false)
                .from("local_tag_link")
                .innerJoin(new SqlBuilder.Join("local_tag", "_id",
                        "local_tag_link", "tag_id")
                        .andStringEquals("local_tag", "category", category.dbValue)
                        .andCondition("local_tag", "name", SqlBuilder.Operator.LIKE, query))
                .whereEquals("local_tag_link", "taggable_type", TaggableType.PROJECT.dbValue);
    }

    @Override
    public final QueryResult queryProjectConfigs(final Set<Long> projectIds) {
        // Returns one (config_id, project_id) row for each relationship of the given projects.
        final SqlBuilder subQuery =
                SqlBuilder.create(60)
                        .select("project_config_relationship",
                                true,
                                "config_id", "project_id")
                        .from("project_config_relationship")
                        .whereIn("project_config_relationship",
                                "project_id",
                                projectIds);
        return database.executor.query(subQuery.toString(),
                ColumnType.LONG, ColumnType.LONG);
    }

    @Override
    public final QueryResult queryProjectIds(final boolean showHidden) {
        // Returns only project ids, restricted to visible projects the same way queryProjects does
        // when showHidden is false.
        final SqlBuilder projectQuery =
                SqlBuilder.create(40)
                        .select("project", true, "_id")
                        .from("project");
        if (!showHidden) {
            projectQuery.whereEqualsBoolean("project", "is_visible", true);
        }
        return database.executor.query(projectQuery.toString(), ColumnType.LONG);
    }

    @Override
    public final long insertProject(final Project project,
                                    final boolean isVisible) {
        final RowValues projectValues = new RowValues();
        final List<RowValues> projectRows = new ArrayList<>(1);
        final List<TableData> projectTables = new ArrayList<>(1);

        // updated_at is set to the insertion time, and the photo column is null when the project
        // has no photo.
        projectValues.put("updated_at", Timestamps.now());
        projectValues.put("name", project.name());
        projectValues.put("environment_type", project.environment().type().dbValue());
        projectValues.put("project_photo", project.photo().orNull());
        projectValues.put("is_visible", isVisible);

        projectRows.add(projectValues);
        projectTables.add(new TableData("project", projectRows));
        // The first id in the list returned by the executor is taken as the new project's id.
        return database.executor.insert(projectTables).get(0);
    }

    /**
     * Only name, environment_type (a capture taken changes it) and project_photo are written.
     * updated_at and is_visible keep their stored values.
     */
    @Override
    public final void updateProject(final Project project) {
        final List<RowValues> projectRows = new ArrayList<>(1);
        final List<TableData> projectTables = new ArrayList<>(1);

        final RowValues projectValues = new RowValues();
        projectValues.put("name", project.name());
        projectValues.put("environment_type", project.environment().type().dbValue());
        projectValues.put("project_photo", project.photo().orNull());

        projectRows.add(projectValues);
        projectTables.add(new TableData("project", projectRows));
        // The where clause limits the update to the row whose _id equals project.id().
        database.executor.update(projectTables,
                SqlBuilder.equalLongClause("project", "_id", project.id()));
    }

    @Override
    public final void insertProjectConfigs(final long id,
                                           final List<Long> toBeAdded) {
        // An empty list issues no insert; otherwise each config id becomes one relationship row
        // for the given project, all in a single executor call.
        if (!toBeAdded.isEmpty()) {
            List<RowValues> pcrRows = new ArrayList<>(toBeAdded.size());
            List<TableData> pcrTables = new ArrayList<>(1);

            for (final long configId : toBeAdded) {
                final RowValues pcrValues = new RowValues();
                pcrValues.put("project_id", id);
                pcrValues.put("config_id", configId);
                pcrRows.add(pcrValues);
            }
            pcrTables.add(new TableData("project_config_relationship", pcrRows));
            database.executor.insert(pcrTables);
        }
    }

    @Override
    public final void deleteProjectConfigs(final long pId,
                                           final List<Long> toBeDeletedIds) {
        final SqlExecutor executor = database.executor;
        final SqlBuilder deleteQuery = SqlBuilder.create(70);
        // The DELETE is started by hand on the builder's buffer, then the where helpers append the
        // project and config conditions, so only the listed config links of that project are
        // removed.
        deleteQuery.sql.append("DELETE FROM ").append("project_config_relationship");
        executor.execute(deleteQuery
                .whereEqualsLong("project_config_relationship", "project_id",
                        pId)
                .whereIn("project_config_relationship", "config_id",
                        toBeDeletedIds)
                .toString());
    }


    @Override
    public final long deleteProject(final long id) {
        // Get all the screenshots to remove
        final CaptureManager captureManager = CacheContext.captureManager();
        // Files are gathered before the row is deleted, because the photo path is read from the
        // row itself.
        final List<File> projectCaptureFiles = captureManager.listCaptureFiles(CaptureType.USER, id);
        projectCaptureFiles.addAll(captureManager.listCaptureFiles(CaptureType.WHITEPAGE, id));

        QueryResult projectQuery = database.executor.query(
                SqlBuilder.create(30)
                        .select("project", false, "project_photo")
                        .from("project")
                        .whereEqualsLong("project", "_id", id)
                        .toString(),
                ColumnType.FILE);
        try {
            // The photo column is read as an optional file, and closing in finally releases the
            // result even if reading throws.
            while (projectQuery.next()) {
                final Optional<File> photoFile = projectQuery.getOptionalFile(0);
                if (photoFile.isPresent()) {
                    projectCaptureFiles.add(photoFile.get());
                }
            }
        } finally {
            projectQuery.close();
        }

        final long result;
        try {
            database.executor.beginTransaction();
            // The result is -1 when no project row matched the id, and the id itself otherwise.
            if (database.executor.delete("project", SqlBuilder.equalLongClause("project", "_id", id)) <= 0) {
                result = -1;
            } else {
                result = id;
            }
            // The transaction is marked successful on both branches. endTransaction in finally
            // runs even if the delete throws, and the exception then skips the file removal below.
            database.executor.setTransactionSuccessful();
        } finally {
            database.executor.endTransaction();
        }

        // Only remove the images after the transaction is successful
        for (final File file : projectCaptureFiles) {
            // Files are removed whether or not a row was deleted; null entries and files already
            // missing from disk are skipped.
            if (file != null && file.exists()) {
                file.delete();
            }
        }

        return result;
    }
}
