package com.talrerel.osmose.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrerel.osmose.core.app.error.ErrorReport;
import com.talrerel.osmose.core.configurator2.SubscriptionRegistry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** A project file opened in the configurator: read, its projects found, exactly one loaded. */
@RunWith(RobolectricTestRunner.class)
public class ProjectLoaderTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aFileWithoutAProjectIsReportedAsAnInvalidProject() throws Exception {
        final File file = folder.newFile("empty.proj");
        Files.write(file.toPath(), "{\"projects\": []}".getBytes(StandardCharsets.UTF_8));
        final List<ErrorReport.ErrorType> errors = new ArrayList<>();
        ProjectLoader.readProjectFile(new SubscriptionRegistry(), errors::add, new String[] {file.getPath()});
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).cause.getMessage(), errors.get(0).cause.getMessage().startsWith("Extracted 0 projects"));
    }
}
