package com.talrerel.osmose.core.capture.database;

import com.talrerel.osmose.core.persistence.database.tables.AccessoryQuery;
import com.talrerel.osmose.core.persistence.database.tables.AssemblyLocationQueries;
import com.talrerel.osmose.core.persistence.database.tables.AssemblyThemeLinksContract;
import com.talrerel.osmose.core.persistence.database.tables.AssemblyThemesContract;
import com.talrerel.osmose.core.persistence.database.tables.CatalogQuery;
import com.talrerel.osmose.core.persistence.database.tables.DetectionQueries;
import com.talrerel.osmose.core.persistence.database.tables.DocumentQueries;
import com.talrerel.osmose.core.persistence.database.tables.ExportableTable;
import com.talrerel.osmose.core.persistence.database.tables.FileQueries;
import com.talrerel.osmose.core.persistence.database.tables.FurnitureVariantsLinkQueries;
import com.talrerel.osmose.core.persistence.database.tables.OptionItemsQueries;
import com.talrerel.osmose.core.persistence.database.tables.OptionsQueries;
import com.talrerel.osmose.core.persistence.database.tables.PhotoQueries;
import com.talrerel.osmose.core.persistence.database.tables.ServerCaptureTable;
import com.talrerel.osmose.core.persistence.database.tables.ShadeRepository;
import com.talrerel.osmose.core.persistence.database.tables.StructureRepository;
import com.talrerel.osmose.core.persistence.database.tables.ThemeLinkTableContract;
import com.talrerel.osmose.core.persistence.database.tables.ThemeTableContract;
import com.talrerel.osmose.core.persistence.database.tables.VersionTableContract;
import com.talrerel.osmose.core.persistence.database.tables.WhitePageCaptureQueries;
import com.talrerel.osmose.core.persistence.database.tables.ZoneQueries;

/**
 * Gives access to the query objects of the persistence tables package, through one parameterless
 * accessor each. The return type, not the accessor name, decides which table's queries a caller
 * gets. For example, maskDao() yields AssemblyLocationQueries, so check the type when picking an
 * accessor.
 */
public interface CaptureDaoProvider {

    AccessoryQuery baseCaptureDao();

    AssemblyThemesContract projectDao();

    AssemblyThemeLinksContract captureQueryDao();

    AssemblyLocationQueries maskDao();

    CatalogQuery userCaptureDao();

    WhitePageCaptureQueries whitePageCaptureDao();

    DocumentQueries cameraDao();

    ThemeTableContract environmentDao();

    ThemeLinkTableContract pictureDao();

    ExportableTable configurationDao();

    ServerCaptureTable serverCaptureDao();

    FurnitureVariantsLinkQueries sensorDao();

    OptionItemsQueries lensDao();

    OptionsQueries pageDao();

    DetectionQueries detectionDao();

    PhotoQueries photoDao();

    FileQueries fileDao();

    ShadeRepository maskFileDao();

    StructureRepository cursorDao();

    VersionTableContract dimensionDao();

    ZoneQueries metadataDao();
}
