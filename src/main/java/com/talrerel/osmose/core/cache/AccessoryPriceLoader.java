package com.talrerel.osmose.core.cache;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.data.QueryResult;
import com.talrerel.osmose.core.data.loading.FillMode;
import com.talrerel.osmose.core.model.interfaces.Modifiable;
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.server.Accessory;
import com.talrerel.osmose.core.model.objects.server.Shade;
import com.talrerel.osmose.core.model.objects.server.Zone;

import io.reactivex.FlowableEmitter;
import io.reactivex.SingleEmitter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Loads the shades of a configuration: the shade its dressing theme puts on each zone of the
 * structure and of the accessories, each sized to the surface it covers, for its price.
 */
public final class AccessoryPriceLoader extends AbstractCache {

    public AccessoryPriceLoader(CacheContext context) {
        super(context);
    }

    /** The shades on the structure's zones and on the zones of the configuration's accessories. */
    public List<Shade> shadesOf(Configuration configuration) {
        final List<Shade> shades = loadStructureShades(configuration);
        shades.addAll(loadAccessoryShades(configuration, configuration.accessories().values()));
        return shades;
    }

    /** The theme's shades on the structure's zones; the list takes additions. */
    public List<Shade> loadStructureShades(Configuration configuration) {
        final List<Shade> shades = new ArrayList<>();
        for (final Zone zone : configuration.structure().<Zone>allTargets(Modifiable.ModifiableType.SHADES)) {
            final Optional<Long> shadeId = configuration.themeInstance().itemIdOnTarget(zone.id());
            if (shadeId.isPresent()) {
                shades.addAll(findStructureShade(configuration, zone, shadeId.get()).asSet());
            }
        }
        return shades;
    }

    /** The theme's shades on the zones of the accessories. */
    public List<Shade> loadAccessoryShades(Configuration configuration, Collection<Accessory> accessories) {
        final List<Shade> shades = new ArrayList<>();
        for (final Accessory accessory : accessories) {
            for (final Zone zone : accessory.<Zone>allTargets(Modifiable.ModifiableType.SHADES)) {
                final Optional<Long> shadeId = configuration.themeInstance().itemIdOnTarget(zone.id());
                if (shadeId.isPresent()) {
                    shades.addAll(findAccessoryShade(configuration, accessory, zone, shadeId.get()).asSet());
                }
            }
        }
        return shades;
    }

    /** The shade on a zone of the structure (parent -1, level 0). */
    public Optional<Shade> findStructureShade(Configuration configuration, Zone zone, long shadeId) {
        return findShadeAt(configuration, shadeId, zonePart(configuration, zone, 0L, -1L),
                configuration.structure().surface());
    }

    /** The shade on a zone of an accessory, one level below it. */
    public Optional<Shade> findAccessoryShade(Configuration configuration, Accessory accessory, Zone zone,
                                              long shadeId) {
        final PartInstance parent = accessory.relationship();
        return findShadeAt(configuration, shadeId,
                zonePart(configuration, zone, parent.location().level, parent.id()), accessory.surface());
    }

    /** The shade placed as the part, covering the surface of its parent's geometry. */
    @SuppressWarnings("unchecked")
    public Optional<Shade> findShadeAt(Configuration configuration, long shadeId, PartInstance part,
                                       Optional geometry) {
        final QueryResult row = context.database.shades().selectShades(Optional.of(shadeId), part,
                Optional.<List<List<Long>>>absent(), Optional.<String>absent(), false,
                configuration.furniture().catalog().sorting().shades);
        try {
            return row.moveToNext()
                    ? Optional.of(readShade(row, configuration, part, (Optional<BigDecimal>) geometry))
                    : Optional.<Shade>absent();
        } finally {
            row.close();
        }
    }

    /** Emits the number of shades that can be placed as the part, in the categories and search. */
    public void computeMinimumAccessoryPartPrice(Configuration configuration, PartInstance part,
                                                 Optional<List<List<Long>>> categories,
                                                 Optional<String> search, SingleEmitter<Long> emitter) {
        final QueryResult row = context.database.shades().selectShades(Optional.<Long>absent(), part,
                categories, search, true, configuration.furniture().catalog().sorting().shades);
        try {
            emitter.onSuccess(row.moveToNext() ? row.getLong(0) : 0L);
        } catch (Exception e) {
            emitter.onError(e);
        } finally {
            row.close();
        }
    }

    /**
     * Emits the shades that can be placed as the part, in the categories and search, in the
     * catalog's shade order, each covering the given surface.
     */
    public void loadVersionedShades(Configuration configuration, PartInstance part,
                                    Optional<List<List<Long>>> categories, Optional<String> search,
                                    Optional<BigDecimal> surface, FlowableEmitter<Shade> emitter) {
        final QueryResult row = context.database.shades().selectShades(Optional.<Long>absent(), part,
                categories, search, false, configuration.furniture().catalog().sorting().shades);
        try {
            while (!emitter.isCancelled() && row.moveToNext()) {
                emitter.onNext(readShade(row, configuration, part, surface));
            }
            emitter.onComplete();
        } catch (Exception e) {
            emitter.onError(e);
        } finally {
            row.close();
        }
    }

    private static Shade readShade(QueryResult row, Configuration configuration, PartInstance part,
                                   Optional<BigDecimal> surface) {
        final Shade.ShadeTempData data = new Shade.ShadeTempData();
        data.initAsEmpty();
        data.id = row.getLong(0);
        data.name = row.getString(1);
        data.price = row.getDecimal(2);
        data.catalogId = row.getLong(3);
        data.reference = row.getString(4);
        data.unitSurface = row.getDecimal(5);
        data.unit = row.getOptionalString(6);
        data.description = row.getString(7);
        data.categoriesAsString = row.getOptionalString(8);
        data.position = row.getLong(9);
        data.surfaceToFill = surface;
        data.relationship = part;
        final Shade shade = new Shade(data);
        shade.linkTo(configuration);
        return shade;
    }

    /** Fills the shades' documents and photos, and keeps them in the linked data when asked. */
    public void fillAll(Collection<Shade> shades, FillMode mode, boolean keepLinked) {
        if (mode.fillOther) {
            context.extraDataCache().fill(shades);
        }
        if (keepLinked) {
            context.linkedData().fill(LinkedDataCache.ObjectType.SHADE, shades);
        }
    }

    /** Loads what the shades' prices are shown with: their data, kept in the linked data. */
    public void loadPrices(Collection<Shade> shades, boolean keepLinked) {
        fillAll(shades, FillMode.ALL, keepLinked);
    }

    private static PartInstance zonePart(Configuration configuration, Zone zone, long level, long parentId) {
        return PartInstance.from(Optional.<Long>absent(),
                new PartInstance.PartLocation(level, parentId, PartInstance.PartTarget.from(zone.materialIds())),
                new PartInstance.PartCompatibility(configuration.furniture().getDressingId().or(-1L), zone.id()));
    }
}
