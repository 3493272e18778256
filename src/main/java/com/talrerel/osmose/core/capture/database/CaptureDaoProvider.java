/*
 * Exposes, as one interface, twenty-one accessors that each return a query, DAO, store, repository
 * or table contract object for the capture database; none takes arguments, and an implementation
 * decides whether each object is created or shared.
 */
package com.talrerel.osmose.core.capture.database;

import com.talrerel.osmose.core.cache.database.queries.AccessoryQuery;
import com.talrerel.osmose.core.data.database.queries.AssemblyLocationQueries;
import com.talrerel.osmose.core.capture.database.contract.AssemblyThemeLinksContract;
import com.talrerel.osmose.core.capture.database.contract.AssemblyThemesContract;
import com.talrerel.osmose.core.capture.database.contract.CatalogQuery;
import com.talrerel.osmose.core.data.access.dao.PriceConfigurationDao;
import com.talrerel.osmose.core.cache.database.queries.DocumentQueries;
import com.talrerel.osmose.core.storage.dao.tables.EcolixOptionDao;
import com.talrerel.osmose.core.data.access.dao.ServerCaptureDao;
import com.talrerel.osmose.core.cache.database.queries.FurnitureVariantsLinkQueries;
import com.talrerel.osmose.core.cache.database.queries.OptionItemsQueries;
import com.talrerel.osmose.core.cache.database.queries.OptionsQueries;
import com.talrerel.osmose.core.data.access.dao.PriceConfigurationLinkDao;
import com.talrerel.osmose.core.cache.store.tables.FurnitureStore;
import com.talrerel.osmose.core.capture.database.repositories.ShadeRepository;
import com.talrerel.osmose.core.capture.database.repositories.StructureRepository;
import com.talrerel.osmose.core.capture.database.contracts.ThemeLinkTableContract;
import com.talrerel.osmose.core.capture.database.contracts.ThemeTableContract;
import com.talrerel.osmose.core.capture.database.contracts.VersionTableContract;
import com.talrerel.osmose.core.data.dao.tables.CollectionsDao;
import com.talrerel.osmose.core.data.database.queries.ZoneQueries;

/**
 * Accessor names do not follow their return types: fileDao returns ServerCaptureDao,
 * serverCaptureDao returns FurnitureStore and pictureDao returns ThemeLinkTableContract, so choose
 * an accessor by the type it returns.
 */
public interface CaptureDaoProvider {

    AccessoryQuery baseCaptureDao();

    /**
     * projectDao and captureQueryDao return AssemblyThemesContract and AssemblyThemeLinksContract,
     * which are types apart from the ThemeTableContract and ThemeLinkTableContract returned by
     * environmentDao and pictureDao.
     */
    AssemblyThemesContract projectDao();

    AssemblyThemeLinksContract captureQueryDao();

    AssemblyLocationQueries maskDao();

    CatalogQuery userCaptureDao();

    CollectionsDao whitePageCaptureDao();

    DocumentQueries cameraDao();

    ThemeTableContract environmentDao();

    ThemeLinkTableContract pictureDao();

    EcolixOptionDao configurationDao();

    FurnitureStore serverCaptureDao();

    FurnitureVariantsLinkQueries sensorDao();

    OptionItemsQueries lensDao();

    OptionsQueries pageDao();

    PriceConfigurationDao detectionDao();

    PriceConfigurationLinkDao photoDao();

    ServerCaptureDao fileDao();

    ShadeRepository maskFileDao();

    StructureRepository cursorDao();

    /**
     * dimensionDao returns VersionTableContract, the third table contract from the contracts
     * package, alongside those of environmentDao and pictureDao.
     */
    VersionTableContract dimensionDao();

    ZoneQueries metadataDao();
}
