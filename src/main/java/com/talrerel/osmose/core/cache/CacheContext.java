package com.talrerel.osmose.core.cache;

import com.talrerel.osmose.core.cache.database.queries.AccessoryQuery;
import com.talrerel.osmose.core.cache.database.queries.DocumentQueries;
import com.talrerel.osmose.core.cache.database.queries.FurnitureVariantsLinkQueries;
import com.talrerel.osmose.core.cache.database.queries.OptionItemsQueries;
import com.talrerel.osmose.core.cache.model.LinkTypes;
import com.talrerel.osmose.core.cache.store.tables.FurnitureStore;
import com.talrerel.osmose.core.cache.sync.DatabaseCache;
import com.talrerel.osmose.core.capture.database.contract.CatalogQuery;
import com.talrerel.osmose.core.capture.database.contracts.ThemeLinkTableContract;
import com.talrerel.osmose.core.capture.database.contracts.ThemeTableContract;
import com.talrerel.osmose.core.content.download.DownloadMode;
import com.talrerel.osmose.core.data.QueryResult;
import com.talrerel.osmose.core.data.dao.tables.CollectionsDao;
import com.talrerel.osmose.core.data.database.queries.AssemblyLocationQueries;
import com.talrerel.osmose.core.database.VersionUtils;
import com.talrerel.osmose.core.data.dao.local.LocalTagDao;
import com.talrerel.osmose.core.db.capture.LocalDatabase;
import com.talrerel.osmose.core.persistence.TagStore;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.model.objects.server.Furniture;
import com.talrerel.osmose.core.storage.dao.tables.EcolixOptionDao;

import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Makes and hands out the in-memory caches and the database access.
 */
public final class CacheContext {

    private static CacheContext instance;

    /** The catalog cache database. */
    public final DatabaseCache catalogDatabase;
    /** The user's database. */
    public final LocalDatabase localDatabase;
    /** The DAOs of the databases. */
    public final Databases database;
    private final Map<CacheHandle, AbstractCache> handles = new EnumMap<>(CacheHandle.class);
    private final List<Object> registry = Collections.synchronizedList(new ArrayList<>());
    private final CatalogCache catalogCache;
    private final DocumentCache documentCache;
    private final FurnitureLoader furnitureLoader;
    private final LinkedDataCache linkedDataCache;
    private final TagStore tagStore;

    public CacheContext(DatabaseCache catalogDatabase, LocalDatabase localDatabase) {
        this.catalogDatabase = catalogDatabase;
        this.localDatabase = localDatabase;
        this.database = new Databases();
        catalogCache = new CatalogCache(this);
        documentCache = new DocumentCache(this);
        furnitureLoader = new FurnitureLoader(this);
        linkedDataCache = new LinkedDataCache(this);
        tagStore = new TagStore(this);
        handles.put(CacheHandle.CATALOGS, catalogCache);
        handles.put(CacheHandle.DOCUMENTS, documentCache);
        handles.put(CacheHandle.FURNITURES, furnitureLoader);
        handles.put(CacheHandle.COLLECTIONS, new CollectionCache(this));
        handles.put(CacheHandle.FURNITURE_VARIANT_LINKS, new FurnitureVariantLinks(this));
    }

    public static void initialize(CacheContext context) {
        instance = context;
    }

    public static CacheContext getInstance() {
        return instance;
    }

    public static CacheContext instance() {
        return instance;
    }

    public static CacheContext current() {
        return instance;
    }

    /** The cache tied to a handle; one that holds nothing when none is. */
    public static AbstractCache getCache(CacheHandle handle) {
        final AbstractCache cache = instance.handles.get(handle);
        return cache != null ? cache : new AbstractCache(instance) {
        };
    }

    @SuppressWarnings("unchecked")
    public <T> T cache(CacheHandle handle) {
        return (T) handles.get(handle);
    }

    /** The objects read from the catalog, kept while the app runs. */
    public static List<Object> caches() {
        return instance.registry;
    }

    public void register(Object object) {
        registry.add(object);
    }

    public void put(Object object) {
        registry.add(object);
    }

    public static CatalogCache catalogs() {
        return instance.catalogCache;
    }

    public static DocumentCache documentCache() {
        return instance.documentCache;
    }

    public static TagStore tagStore() {
        return instance.tagStore;
    }

    public FurnitureLoader furnitureLoader() {
        return furnitureLoader;
    }

    public Catalog getCatalog(long catalogId) {
        return catalogCache.getCatalogById(catalogId);
    }

    public boolean hasFilesToDownload(DownloadMode mode) {
        return documentCache.hasDocuments(mode);
    }

    public VersionUtils.VersionSettings settings() {
        return VersionUtils.instance.settings;
    }

    public LinkedDataCache linkedData() {
        return linkedDataCache;
    }

    /** Fills the furnitures' documents and photos. */
    public static Filler<Furniture> furnitureDetails() {
        return furnitures -> instance.documentCache.attachDocuments(furnitures);
    }

    /** Fills each furniture's option item: the one linked to the furniture's reference. */
    public Filler<Furniture> options() {
        return furnitures -> {
            final Map<String, Long> itemIds = new HashMap<>();
            final List<String> references = new ArrayList<>();
            for (Furniture furniture : furnitures) {
                references.add(furniture.reference());
            }
            final QueryResult items = database.optionItems().queryByLinkTypeAndReferences(
                    LinkTypes.LinkType.FURNITURE, references, Collections.<String>emptyList());
            try {
                while (items.moveToNext()) {
                    itemIds.put(items.getString(1), items.getLong(0));
                }
            } finally {
                items.close();
            }
            for (Furniture furniture : furnitures) {
                furniture.setOptionItemId(Optional.fromNullable(itemIds.get(furniture.reference())));
            }
        };
    }

    /** Fills details into loaded objects. */
    public interface Filler<T> {
        void fill(Collection<T> objects);
    }

    /**
     * The DAOs of the catalog cache and the user's database, by the names the caches use.
     */
    public final class Databases {

        public Databases queries() {
            return this;
        }

        public Databases session() {
            return this;
        }

        public Databases dataSource() {
            return this;
        }

        public LocalTagDao tagDao() {
            return localDatabase.localTagTable;
        }

        /** Runs the task on the user's database thread. */
        public void execute(Runnable task) {
            localDatabase.execute(task);
        }

        public CatalogQuery catalogs() {
            return catalogDatabase.userCaptureDao();
        }

        public DocumentQueries documents() {
            return catalogDatabase.cameraDao();
        }

        public FurnitureStore furnitures() {
            return catalogDatabase.serverCaptureDao();
        }

        public FurnitureVariantsLinkQueries furnitureVariantLinks() {
            return catalogDatabase.sensorDao();
        }

        public CollectionsDao collections() {
            return catalogDatabase.whitePageCaptureDao();
        }

        public AccessoryQuery accessoryQuery() {
            return catalogDatabase.baseCaptureDao();
        }

        public AssemblyLocationQueries maleLocationQuery() {
            return catalogDatabase.maskDao();
        }

        public OptionItemsQueries optionItems() {
            return catalogDatabase.lensDao();
        }

        public ThemeTableContract themes() {
            return catalogDatabase.environmentDao();
        }

        public ThemeLinkTableContract themeLinks() {
            return catalogDatabase.pictureDao();
        }

        public EcolixOptionDao ecolixOptions() {
            return catalogDatabase.configurationDao();
        }
    }

    public enum CacheHandle {
        VERSION, ACCESSORIES, ASSEMBLY_LOCATIONS, ASSEMBLY_THEMES, ASSEMBLY_THEME_LINKS, CATALOGS,
        COLLECTIONS, DOCUMENTS, ECOLIX_OPTIONS, FURNITURES, FURNITURE_VARIANT_LINKS, OPTIONS,
        OPTION_ITEMS, PRICE_CONFIGURATIONS, PRICE_CONFIGURATION_LINKS, SERVER_CAPTURES, SHADES,
        STRUCTURES, DRESSING_THEMES, DRESSING_THEME_LINKS, ZONES
    }
}
