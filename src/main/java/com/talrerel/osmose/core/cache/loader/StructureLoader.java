/*
 * Builds a Structure from the single database row of a furniture's structure id, and hands a batch
 * of structures to the construction and assembly caches to fill in. loadStructure reads that row
 * through the context's database, maps its columns by position into temporary data, and closes the
 * result on every exit, including when mapping throws.
 */
package com.talrerel.osmose.core.cache.loader;

import com.talrerel.osmose.core.cache.AbstractCache;
import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.data.QueryResult;
import com.talrerel.osmose.core.model.enums.shades.ShadeOpacityStyle;
import com.talrerel.osmose.core.model.enums.shades.ShadeRotationStyle;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.model.objects.server.Furniture;
import com.talrerel.osmose.core.model.objects.server.Structure;

import java.math.BigDecimal;
import java.util.Collection;

/**
 * Loads the structure of a furniture, and the zones and assembly locations of structures.
 */
public final class StructureLoader extends AbstractCache {

    public StructureLoader(CacheContext context) {
        super(context);
    }

    /** The furniture's structure; null when the catalog has none with its structure id. */
    public Structure loadStructure(Furniture furniture) {
        // Columns are read by position, 0 through 12, so the select order of this query fixes what
        // each index means.
        final QueryResult row = context.database.structures().selectStructure(furniture.getStructureId());
        try {
            if (!row.moveToNext()) {
                return null;
            }
            final Structure.StructureTempData data = new Structure.StructureTempData();
            data.initAsEmpty();
            data.id = row.getLong(0);
            data.name = row.getString(1);
            // A NULL price or surface becomes zero rather than staying absent.
            data.price = row.getDecimal(2).or(BigDecimal.ZERO);
            data.catalogId = row.getInt(3);
            data.reference = row.getString(4);
            data.surface = row.getDecimal(5).or(BigDecimal.ZERO);
            data.shadeOpacityStyle = ShadeOpacityStyle.fromValue(row.getString(6));
            data.shadeRotationStyle = ShadeRotationStyle.fromValue(row.getString(7));
            data.isRoom = row.getBoolean(8);
            // The support is stored as an integer flag and converted by Structure.
            data.support = Structure.supportFromDBFlag(row.getInt(9));
            data.transformations = row.getInt(10);
            data.isShelf = row.getBoolean(11);
            data.needsShelf = row.getBoolean(12);
            return new Structure(data);
        } finally {
            row.close();
        }
    }

    /** Fills the structures' zones and assembly locations. */
    public void fillConstructionData(Collection<Structure> structures, Catalog catalog) {
        context.constructionCache().fill(structures, catalog);
        context.assemblyCache().fill(structures, catalog);
    }
}
