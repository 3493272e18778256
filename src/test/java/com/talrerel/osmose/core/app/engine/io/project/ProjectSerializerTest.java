/*
 * Serializes a one-sofa project with a shade and an accessory through ProjectDto and
 * ProjectSerializer into a JsonWriter, then checks fragments of the text. The fragments are the
 * escaped name, the furniture id, and the shade and accessory each written by id and location.
 * Because the checks use contains, field order outside these fragments does not matter.
 */
package com.talrerel.osmose.core.app.engine.io.project;

import static org.junit.Assert.assertTrue;

import com.talrerel.osmose.core.e.json.JsonWriter;
import com.talrerel.osmose.core.model.ModelFixture;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.Project;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.util.Collections;

public class ProjectSerializerTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test public void writesEachConfigurationWithItsFurnitureAndItsPartsByRawLocation() {
        ModelFixture.initModel(folder.getRoot());
        final Configuration configuration =
            ModelFixture.configuration(ModelFixture.furniture(ModelFixture.catalog(), 1, "SOFA-1", "100"));
        ModelFixture.shade(configuration, 50, "fabric", "10", "1", "2");
        ModelFixture.accessory(configuration, 60, "leg", "25");
        final Project project = new Project();
        // The quotes in the name test escaping: each " in the value must come out as \".
        project.setName("Living \"room\"");
        project.addConfigurations(Collections.singletonList(configuration));

        final JsonWriter writer = new JsonWriter();
        // The DTO's data is written under the key "project" with the given serializer, and
        // endObject closes the outer object before the buffer is read.
        writer.putObject("project", new ProjectDto(project).data, new ProjectSerializer(new SerializationContext()));
        writer.endObject();
        final String json = writer.buffer.toString();

        assertTrue(json, json.contains("\"name\":\"Living \\\"room\\\"\""));
        assertTrue(json, json.contains("\"furniture_id\":1"));
        // Of the shade's fixture values, only the id and the location string "fabric" are written;
        // "10", "1" and "2" do not appear in its entry.
        assertTrue(json, json.contains("\"shades\":[{\"id\":50,\"location\":\"fabric\"}]"));
        assertTrue(json, json.contains("\"accessories\":[{\"id\":60,\"location\":\"leg\"}]"));
    }
}
