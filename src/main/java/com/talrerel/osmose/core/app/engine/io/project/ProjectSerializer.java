/*
 * Turns a project into JSON through a JsonWriter. accept writes the name and hands each
 * configuration from allConfigurations, rooms included, to writeConfiguration. writeConfiguration
 * writes the configuration's ids, its placement array and two part lists. parts flattens a shade
 * or accessory map into (part id, raw location) pairs, and writePart writes each pair as one
 * element. Apart from the context given at construction, no state is kept between calls.
 */
package com.talrerel.osmose.core.app.engine.io.project;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.e.function.JsonElementWriter;
import com.talrerel.osmose.core.e.geometry.Placement;
import com.talrerel.osmose.core.e.json.JsonWriter;
import com.talrerel.osmose.core.model.interfaces.Modifiable;
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.server.BasePart;
import com.talrerel.osmose.core.util.Pair;

import java.util.List;
import java.util.Map;

/**
 * Writes a project as JSON: its name, then each configuration with its furniture, its placement
 * (position x, y, z, then rotation x, y, z, w) and its shades and accessories, each by id and by
 * raw location ({@link Configuration#partInstanceToRawLocation}), which a reader turns back into a
 * place on the same furniture.
 */
public final class ProjectSerializer implements JsonElementWriter<JsonWriter, Project> {

    private final SerializationContext context;

    public ProjectSerializer(final SerializationContext context) {
        this.context = context;
    }

    @Override
    public void accept(final JsonWriter writer, final Project project) {
        writer.putString("name", project.name());
        writer.putCollection("configurations", project.allConfigurations(), this::writeConfiguration);
    }

    private void writeConfiguration(final JsonWriter writer, final Configuration configuration) {
        writer.putLong("instance_id", configuration.instanceId());
        // furniture_id is left out for a configuration without furniture, so a reader must treat
        // it as optional.
        if (configuration.hasFurniture()) {
            writer.putLong("furniture_id", configuration.furniture().id());
        }
        final Placement placement = configuration.transformations();
        // No placement array is written when the configuration has none. Otherwise it holds seven
        // floats: position x, y, z, then color red, green, blue, alpha.
        if (placement != null) {
            writer.putFloatArray("placement", Lists.newArrayList(
                placement.position.x, placement.position.y, placement.position.z,
                placement.color.red, placement.color.green, placement.color.blue, placement.color.alpha));
        }
        writer.putCollection("shades",
            parts(configuration, Modifiable.ModifiableType.SHADES, configuration.shades()), ProjectSerializer::writePart);
        writer.putCollection("accessories",
            parts(configuration, Modifiable.ModifiableType.ACCESSORIES, configuration.accessories()), ProjectSerializer::writePart);
    }

    /** The parts as (id, raw location) pairs. */
    private static List<Pair<Long, String>> parts(
            final Configuration configuration,
            final Modifiable.ModifiableType type,
            final Map<PartInstance, ? extends BasePart> parts) {
        final List<Pair<Long, String>> result = Lists.newArrayList();
        // There is one pair per map entry, in the map's iteration order: the key gives the
        // location and the value gives the part id. An empty map gives an empty list.
        for (final Map.Entry<PartInstance, ? extends BasePart> entry : parts.entrySet()) {
            result.add(new Pair<>(
                entry.getValue().id(), configuration.partInstanceToRawLocation(type, entry.getKey())));
        }
        return result;
    }

    private static void writePart(final JsonWriter writer, final Pair<Long, String> part) {
        // Each element carries the part id and its raw location string.
        writer.putLong("id", part.first);
        writer.putString("location", part.second);
    }
}
