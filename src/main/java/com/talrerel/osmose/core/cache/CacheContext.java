/*
 * Builds every in-memory cache and loader over one catalog cache database and one user database,
 * and hands them out through a process-wide instance. initialize must run before any static
 * accessor, because each one reads the instance field, which holds null until then. Each cache is
 * built with this context and reaches the databases through the Databases inner class, which maps
 * the query names the caches use to DAOs of the two databases. Fifteen caches are also entered in
 * a map keyed by CacheHandle, so getCache and cache can find them by handle. Option items are
 * filled with one batched query per call.
 */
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
import com.talrerel.osmose.core.app.configurator2.parsing.json.JsonTreeSource;
import com.talrerel.osmose.core.content.download.DownloadMode;
import com.talrerel.osmose.core.data.QueryResult;
import com.talrerel.osmose.core.data.access.dao.ServerCaptureDao;
import com.talrerel.osmose.core.data.dao.tables.CollectionsDao;
import com.talrerel.osmose.core.data.database.queries.AssemblyLocationQueries;
import com.talrerel.osmose.core.data.database.queries.ZoneQueries;
import com.talrerel.osmose.core.cache.loader.StructureLoader;
import com.talrerel.osmose.core.cache.managers.PartManager;
import com.talrerel.osmose.core.capture.database.repositories.StructureRepository;
import com.talrerel.osmose.core.capture.database.repositories.ShadeRepository;
import com.talrerel.osmose.core.capture.database.contract.AssemblyThemeLinksContract;
import com.talrerel.osmose.core.capture.database.contract.AssemblyThemesContract;
import com.talrerel.osmose.core.model.interfaces.Modifiable;
import com.talrerel.osmose.core.database.VersionUtils;
import com.talrerel.osmose.core.data.dao.local.LocalTagDao;
import com.talrerel.osmose.core.db.capture.DatabaseHelper;
import com.talrerel.osmose.core.cache.database.dao.ConfigurationDao;
import com.talrerel.osmose.core.persistence.ConfigurationLoader;
import com.talrerel.osmose.core.persistence.ProjectReader;
import com.talrerel.osmose.core.persistence.TagStore;
import com.talrerel.osmose.core.capture.persistence.CaptureManager;
import com.talrerel.osmose.core.db.capture.CaptureDao;
import com.talrerel.osmose.core.model.interfaces.Modelable;
import com.talrerel.osmose.core.model.interfaces.Optionable;
import com.talrerel.osmose.core.model.objects.server.Accessory;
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

    /**
     * Set only by initialize. Every static accessor below dereferences it, so calling one earlier
     * throws a NullPointerException.
     */
    private static CacheContext instance;

    /** The catalog cache database. */
    public final DatabaseCache catalogDatabase;
    /** The user's database. */
    public final DatabaseHelper localDatabase;
    /** The DAOs of the databases. */
    public final Databases database;
    /**
     * Holds one cache per handle. Six handles never get an entry: VERSION, ASSEMBLY_THEME_LINKS,
     * OPTIONS, OPTION_ITEMS, PRICE_CONFIGURATIONS and PRICE_CONFIGURATION_LINKS.
     */
    private final Map<CacheHandle, AbstractCache> handles = new EnumMap<>(CacheHandle.class);
    /**
     * The synchronized wrapper makes each single add or get thread-safe, but iterating it still
     * needs a lock on the list itself.
     */
    private final List<Object> registry = Collections.synchronizedList(new ArrayList<>());
    private final CatalogCache catalogCache;
    private final DocumentCache documentCache;
    private final FurnitureLoader furnitureLoader;
    private final LinkedDataCache linkedDataCache;
    private final TagStore tagStore;
    private final ServerCaptureCache serverCaptureCache;
    /**
     * Fills the targets of type SHADES, that is, the zones.
     */
    private final ConstructionCache zoneCache;
    private final AccessoryLoader accessoryLoader;
    private final StructureLoader structureLoader;
    private final AccessoryPriceLoader accessoryPriceLoader;
    private final ThemeRepository themeRepository;
    private final AssemblyThemeRepository assemblyThemeRepository;
    private final ConfigurationLoader configurationLoader;
    private final CaptureManager captureManager;
    /**
     * A second ConstructionCache of the same class; it fills the ACCESSORIES targets, the assembly
     * locations.
     */
    private final ConstructionCache assemblyLocationCache;
    private final AccessoryCache accessoryCache;

    public CacheContext(DatabaseCache catalogDatabase, DatabaseHelper localDatabase) {
        this.catalogDatabase = catalogDatabase;
        this.localDatabase = localDatabase;
        // database is assigned before any cache is built, so the context each cache receives
        // already has its DAOs in place.
        this.database = new Databases();
        catalogCache = new CatalogCache(this);
        documentCache = new DocumentCache(this);
        furnitureLoader = new FurnitureLoader(this);
        linkedDataCache = new LinkedDataCache(this);
        tagStore = new TagStore(this);
        serverCaptureCache = new ServerCaptureCache(this);
        zoneCache = new ConstructionCache(this, Modifiable.ModifiableType.SHADES);
        accessoryLoader = new AccessoryLoader(this);
        structureLoader = new StructureLoader(this);
        accessoryPriceLoader = new AccessoryPriceLoader(this);
        themeRepository = new ThemeRepository(this);
        assemblyThemeRepository = new AssemblyThemeRepository(this);
        configurationLoader = new ConfigurationLoader(this);
        captureManager = new CaptureManager(this);
        assemblyLocationCache = new ConstructionCache(this, Modifiable.ModifiableType.ACCESSORIES);
        handles.put(CacheHandle.CATALOGS, catalogCache);
        handles.put(CacheHandle.DOCUMENTS, documentCache);
        handles.put(CacheHandle.FURNITURES, furnitureLoader);
        // The collection, Ecolix option and furniture variant link caches are created only here
        // and can be reached only through their handles.
        handles.put(CacheHandle.COLLECTIONS, new CollectionCache(this));
        handles.put(CacheHandle.SERVER_CAPTURES, serverCaptureCache);
        handles.put(CacheHandle.ZONES, zoneCache);
        handles.put(CacheHandle.ACCESSORIES, accessoryLoader);
        handles.put(CacheHandle.STRUCTURES, structureLoader);
        handles.put(CacheHandle.SHADES, accessoryPriceLoader);
        handles.put(CacheHandle.DRESSING_THEMES, themeRepository);
        handles.put(CacheHandle.ASSEMBLY_THEMES, assemblyThemeRepository);
        handles.put(CacheHandle.ECOLIX_OPTIONS, new EcolixOptionCache(this));
        // This one cache object is the DRESSING_THEME_LINKS entry and is also what accessories and
        // accessoryConfigs return.
        accessoryCache = new AccessoryCache(this);
        handles.put(CacheHandle.DRESSING_THEME_LINKS, accessoryCache);
        handles.put(CacheHandle.ASSEMBLY_LOCATIONS, assemblyLocationCache);
        handles.put(CacheHandle.FURNITURE_VARIANT_LINKS, new FurnitureVariantLinks(this));
    }

    /** Builds the caches over the manager's catalog cache and user's database. */
    public static void initialize(CacheManager manager) {
        // Replaces any earlier instance. Caches already handed out keep pointing at the context
        // that built them.
        instance = new CacheContext(manager.catalogDatabase, manager.localDatabase);
    }

    /** A parsed project file, whose projects are read against the catalog cache. */
    public static ProjectFile open(JsonTreeSource source) {
        // Nothing is read from the caches here. The instance is only looked up later, when
        // projectReader runs.
        return new ProjectFile(source);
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
        // A handle with no entry gets a new anonymous cache whose clear and reset do nothing, so
        // callers never receive null from this method.
        final AbstractCache cache = instance.handles.get(handle);
        return cache != null ? cache : new AbstractCache(instance) {
        };
    }

    @SuppressWarnings("unchecked")
    public <T> T cache(CacheHandle handle) {
        // The cast is unchecked, so a wrong T only fails at the caller's assignment with a
        // ClassCastException. Handles without an entry return null here, unlike getCache.
        return (T) handles.get(handle);
    }

    /** The objects read from the catalog, kept while the app runs. */
    public static List<Object> caches() {
        // Returns the live shared list rather than a copy, so callers see later registrations.
        return instance.registry;
    }

    public void register(Object object) {
        registry.add(object);
    }

    /**
     * Does exactly what register does.
     */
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

    public static AccessoryCache accessories() {
        return instance.accessoryCache;
    }

    /** The parts that come with a chosen part. */
    public static PartManager parts() {
        // Builds a new PartManager on every call, each one over the same shared accessory loader.
        return new PartManager(instance.accessoryLoader);
    }

    /** The accessory configs of assemblies: the accessory cache. */
    public static AccessoryCache accessoryConfigs() {
        return instance.accessoryCache;
    }

    public AccessoryLoader accessoryLoader() {
        return accessoryLoader;
    }

    public ConfigurationLoader configurations() {
        return configurationLoader;
    }

    public static CaptureManager captureManager() {
        return instance.captureManager;
    }

    /** The dressing themes: the theme repository. */
    public ThemeRepository themeLoader() {
        return themeRepository;
    }

    /** The assembly themes: the assembly theme repository. */
    public AssemblyThemeRepository assemblyThemeLoader() {
        return assemblyThemeRepository;
    }

    public AccessoryPriceLoader accessoryPriceLoader() {
        return accessoryPriceLoader;
    }

    /** The shades of configurations: the accessory price loader. */
    public AccessoryPriceLoader shadeCache() {
        return accessoryPriceLoader;
    }

    /** The prices of shades: the accessory price loader. */
    public AccessoryPriceLoader shadePriceCache() {
        return accessoryPriceLoader;
    }

    /** Fills the photos of loaded objects. */
    public void loadPhotos(Collection<? extends Modelable> photoables) {
        documentCache.attachDocuments(photoables);
    }

    public StructureLoader structureLoader() {
        return structureLoader;
    }

    /** Fills the zones of structures and accessories. */
    public ConstructionCache constructionCache() {
        return zoneCache;
    }

    /** Fills the assembly locations of structures and accessories. */
    public ConstructionCache assemblyCache() {
        return assemblyLocationCache;
    }

    public ServerCaptureCache serverCaptures() {
        return serverCaptureCache;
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

    /** The app settings of the stored version row. */
    public static VersionUtils.Settings appConfiguration() {
        // Depends on initialize through getInstance. The settings themselves come from the
        // VersionUtils singleton, not from this context.
        return getInstance().settings().current();
    }

    public VersionUtils.VersionSettings settings() {
        return VersionUtils.instance.settings;
    }

    public LinkedDataCache linkedData() {
        return linkedDataCache;
    }

    /** What a finished part load cleans: the objects linked while loading a configuration. */
    public static LinkedDataCache configurationCleaner() {
        return instance.linkedDataCache;
    }

    /** Fills the furnitures' documents and photos. */
    public static Filler<Furniture> furnitureDetails() {
        // The lambda reads instance when fill runs, not when the filler is created.
        return furnitures -> instance.documentCache.attachDocuments(furnitures);
    }

    /** Fills each furniture's option item: the one linked to the furniture's reference. */
    public Filler<Furniture> options() {
        return furnitures -> fillOptionItems(LinkTypes.LinkType.FURNITURE, furnitures);
    }

    /** Fills each accessory's option item: the one linked to the accessory's reference. */
    public Filler<Accessory> optionCache() {
        return accessories -> fillOptionItems(LinkTypes.LinkType.ACCESSORY, accessories);
    }

    /** Fills the documents and photos of loaded parts. */
    public Filler<Modelable> extraDataCache() {
        // The returned method reference is bound to this context's document cache.
        return documentCache::attachDocuments;
    }

    /** Fills the option items of the accessories the part chooser shows. */
    public void cache(final Collection<? extends Optionable> parts) {
        fillOptionItems(LinkTypes.LinkType.ACCESSORY, parts);
    }

    /**
     * Gathers every part's reference, runs one query for all of them, and maps column 1 (the
     * reference) to column 0 (the item id). If two rows share a reference, the row read last wins.
     * For example, parts with references A, B and A and the single row (7, A) give both A parts
     * item 7 and leave B absent.
     */
    private void fillOptionItems(LinkTypes.LinkType linkType, Collection<? extends Optionable> parts) {
        final Map<String, Long> itemIds = new HashMap<>();
        final List<String> references = new ArrayList<>();
        for (Optionable part : parts) {
            references.add(part.reference());
        }
        // An empty parts collection still runs the query, with an empty reference list.
        final QueryResult items = database.optionItems().queryByLinkTypeAndReferences(
                linkType, references, Collections.<String>emptyList());
        try {
            while (items.moveToNext()) {
                itemIds.put(items.getString(1), items.getLong(0));
            }
        } finally {
            items.close();
        }
        for (Optionable part : parts) {
            // Parts with no matching row get absent, which overwrites any item id they held
            // before.
            part.setOptionItemId(Optional.fromNullable(itemIds.get(part.reference())));
        }
    }

    /** A project file opened on the caches. */
    public static final class ProjectFile {

        private final JsonTreeSource source;

        ProjectFile(JsonTreeSource source) {
            this.source = source;
        }

        public ProjectReader projectReader() {
            // Builds a new reader on each call, over the parsed tree and the context that is
            // current at that moment.
            return new ProjectReader(instance, source.tree);
        }
    }

    /** Fills details into loaded objects. */
    public interface Filler<T> {
        void fill(Collection<? extends T> objects);
    }

    /**
     * The DAOs of the catalog cache and the user's database, by the names the caches use.
     */
    public final class Databases {

        /**
         * queries, session, dataSource and instance all return this same object, so a chain of
         * them reaches the same DAOs.
         */
        public Databases queries() {
            return this;
        }

        public Databases session() {
            return this;
        }

        public Databases dataSource() {
            return this;
        }

        public Databases instance() {
            return this;
        }

        /**
         * captureDao, tagDao and configurationDao come from the user's database; every accessor
         * after execute comes from the catalog cache database.
         */
        public CaptureDao captureDao() {
            return localDatabase.captureDao;
        }

        public LocalTagDao tagDao() {
            return localDatabase.localTagTable;
        }

        public ConfigurationDao configurationDao() {
            return localDatabase.configurationTable;
        }

        /** Runs the task on the user's database thread. */
        public void execute(Runnable task) {
            // Hands the task to the user database, which decides the thread it runs on.
            localDatabase.execute(task);
        }

        /**
         * Each accessor from here down returns one DAO of the catalog cache database, typed by the
         * query interface its caller expects.
         */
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

        public ServerCaptureDao serverCaptures() {
            return catalogDatabase.fileDao();
        }

        public AccessoryQuery accessoryQuery() {
            return catalogDatabase.baseCaptureDao();
        }

        public StructureRepository structures() {
            return catalogDatabase.cursorDao();
        }

        public AssemblyThemesContract assemblyThemes() {
            return catalogDatabase.projectDao();
        }

        public AssemblyThemeLinksContract assemblyThemeLinks() {
            return catalogDatabase.captureQueryDao();
        }

        public ShadeRepository shades() {
            return catalogDatabase.maskFileDao();
        }

        public ZoneQueries zones() {
            return catalogDatabase.metadataDao();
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

    /**
     * Only some handles have a cache entry; getCache and cache describe what the others yield.
     */
    public enum CacheHandle {
        VERSION, ACCESSORIES, ASSEMBLY_LOCATIONS, ASSEMBLY_THEMES, ASSEMBLY_THEME_LINKS, CATALOGS,
        COLLECTIONS, DOCUMENTS, ECOLIX_OPTIONS, FURNITURES, FURNITURE_VARIANT_LINKS, OPTIONS,
        OPTION_ITEMS, PRICE_CONFIGURATIONS, PRICE_CONFIGURATION_LINKS, SERVER_CAPTURES, SHADES,
        STRUCTURES, DRESSING_THEMES, DRESSING_THEME_LINKS, ZONES
    }
}
