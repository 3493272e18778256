/*
 * Builds furniture and layered parts from file-backed Model3D data and wires them into the scene.
 * Each model or accessory path is made absolute with '/' separators, then loaded synchronously
 * through AssetDisposer.secondaryAssets and wrapped in a scene object. createModel makes a
 * top-level Furniture2 with scaled offsets, position and bounds. loadModel makes a
 * LayeredRepresentation, bounds it when its parent checks bounds, and attaches it to that parent.
 * loadMetadata fills config, offsets and POI config from one JSON file, and attachAccessory loads
 * an Event asset and hands it to a parent slot or to the scene.
 */
package com.talrerel.osmose.visualization.gdxengine.command;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.utils.Array;
import com.talrerel.core.model.furniture.FurnitureConfig;
import com.talrerel.modelkit.loading.events.Event;
import com.talrerel.core.model.poi.PoiConfig;
import com.talrerel.modelkit.loading.furniture.FurnitureSource;
import com.talrerel.osmose.visualization.gdxengine.layout.AssetDisposer;
import com.talrerel.osmose.visualization.gdxengine.layout.SceneEngine;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.furniture.LayeredRepresentation;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;
import com.talrerel.osmose.visualization.gdxengine.util.PhysicsMode;
import com.talrerel.osmose.visualization.gdxengine.util.ArrayUtils;
import com.talrerel.osmose.visualization.gdxengine.util.error.AccessoryException;
import com.talrerel.osmose.visualization.gdxengine.util.error.AccessoryLoadException;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.regex.Matcher;

public class LoadModelCommand extends ModelCommand<File>
{
	public LoadModelCommand(SceneEngine context)
	{
		super(context);
		label = "CmdLoad";
	}

	public void loadMetadata(Furniture2 mainModel, Model3D<File> data)
	{
		// Returns quietly when there is no model or no usable metadata path, which leaves config
		// and offsets unchanged.
		if (mainModel == null || data.metadataFile == null || data.metadataFile.getAbsolutePath().isEmpty()) return;
		// Each platform separator becomes '/', so C:\m\a.json turns into C:/m/a.json. The asset
		// paths below use the same form.
		String metadataPath = data.metadataFile.getAbsolutePath().replaceAll(Matcher.quoteReplacement(File.separator), "/");
		FileHandle fileHandle = Gdx.files.absolute(metadataPath);
		// The same file handle is parsed twice, once as FurnitureConfig and once as PoiConfig, so
		// one JSON supplies both.
		mainModel.setConfig(getJson().fromJson(FurnitureConfig.class, fileHandle));
		mainModel.setOffset(data.metadataOffset);
		mainModel.setLocalOffset(data.metadataLocalOffset);
		mainModel.poiConfig = getJson().fromJson(PoiConfig.class, fileHandle);
	}

	@Override
	final public void loadModel(Model3D<File> data, Map<LayeredRepresentation, Furniture2> attachments, Array<LayeredRepresentation> targets) throws AccessoryException, AccessoryLoadException
	{
		LayeredRepresentation newInstance = loadModelAsset(data);
		targets.add(newInstance);
		loadMetadata(newInstance, data);
		// The parent is used without a null check, so data.parentId must name an existing scene
		// item.
		Furniture2 parent = context.scene.findItemById(data.parentId);


		// Bounds are made only when the parent checks bounds and size is non-zero. For example, a
		// center of (1,2,3) with zero sizeCenter and size (2,4,6) gives a box from (0,0,0) to
		// (2,4,6).
		if (parent.checkBounds && !ArrayUtils.isZero(data.size))
		{
			Vector3 offset = data.sizeCenter;
			Vector3 size = data.size;
			Vector3 pos = newInstance.getCenter().add(offset);

			newInstance.bounds2 = new BoundingBox(pos.cpy().sub(size.cpy().scl(0.5f)), pos.cpy().add(size.cpy().scl(0.5f)));
		}
		initialize(newInstance);
		// cpy keeps data.offset unchanged because scl works in place. Offsets are scaled by 10, so
		// (0.1,0,0.2) becomes (1,0,2).
		newInstance.setOffset(data.offset.cpy().cpy().scl(10f));
		// Attachment happens after initialize and the offset are set, and updateDepth runs only
		// after attach.
		attach(parent, newInstance, true, attachments, true);
		newInstance.updateDepth();
	}

	public LayeredRepresentation loadModelAsset(Model3D<File> data)
	{
		String id = data.modelFile.getAbsolutePath().replaceAll(Matcher.quoteReplacement(File.separator), "/");
		AssetDisposer.secondaryAssets.load(id, FurnitureSource.class, loaderParameters);
		// finishLoading blocks until the queued asset is loaded, so ensureLoaded and the new
		// instance run with the asset already in place.
		AssetDisposer.secondaryAssets.finishLoading();
		ensureLoaded();
		LayeredRepresentation newInstance = new LayeredRepresentation(id, data.id, data.furnitureId, data.slotIndex);
		return newInstance;
	}

	@Override
	final public Furniture2 createModel(Model3D<File> data)
	{
		Furniture2 newInstance = newModelInstance(data);

		newInstance.setOffset(data.offset.cpy().cpy().scl(10f));

		// For example, a position of (0.1,0.2,0.3) gives pos (1,2,3) and a position2 of (1,3,2).
		Vector3 pos = data.position.cpy().scl(10f);
		// y and z are swapped between the data and the scene
		newInstance.position2.set(pos.x, pos.z, pos.y);
		newInstance.setLocalOffset(data.localOffset.cpy().scl(10f));

		newInstance.selected = data.selected;
		newInstance.placed = data.placed;
		// checkBounds is false for a null or all-zero size, and loadModel later reads it on the
		// parent to decide whether a child gets bounds.
		newInstance.checkBounds = data.size != null && !ArrayUtils.isZero(data.size);
		if (newInstance.checkBounds)
		{
			Vector3 offset = data.sizeCenter;
			Vector3 size = data.size;
			Vector3 pos2 = new Vector3(newInstance.getCenter()).add(offset);

			// The box spans center plus sizeCenter, minus and plus half the size. new Vector3
			// copies getCenter, so add leaves the returned vector untouched.
			newInstance.allowedBounds = new BoundingBox(pos2.cpy().sub(size.cpy().scl(0.5f)), pos2.cpy().add(size.cpy().scl(0.5f)));
		}

		// Orientation is true whenever the static render flags are anything other than
		// PhysicsMode.NONE.
		newInstance.setOrientation(SceneEngine.getRenderFlags() != PhysicsMode.NONE);
		// Metadata is applied after position and bounds, then points of interest unless skipped,
		// then initialize, and accessories come last.
		loadMetadata(newInstance, data);
		if (!data.skipPointsOfInterest) newInstance.buildPointsOfInterest(data.pointsOfInterest);
		initialize(newInstance);
		applyAccessories(newInstance, data);
		return newInstance;
	}

	/**
	 * Loads the model synchronously under its normalized path and returns a Furniture2 keyed by
	 * that same path and furnitureId.
	 */
	public Furniture2 newModelInstance(Model3D<File> data)
	{
		String path = data.modelFile.getAbsolutePath().replaceAll(Matcher.quoteReplacement(File.separator), "/");
		AssetDisposer.secondaryAssets.load(path, FurnitureSource.class, loaderParameters);
		AssetDisposer.secondaryAssets.finishLoading();
		ensureLoaded();
		return new Furniture2(path, data.furnitureId);
	}

	@Override
	final public void attachAccessory(Model3D<File> data) throws FileNotFoundException
	{
		// Stays null when data has no model file, and null is then passed on to the slot or to
		// updateVisibility.
		Event accessoryAsset = null;
		if (data.modelFile != null)
		{
			String path = data.modelFile.getAbsolutePath().replaceAll(Matcher.quoteReplacement(File.separator), "/");
			// An empty normalized path stops the load with FileNotFoundException before anything
			// is queued.
			if (path.isEmpty()) throw new FileNotFoundException("No model or accessory to load");

			AssetDisposer.secondaryAssets.load(path, Event.class, eventParameters);
			AssetDisposer.secondaryAssets.finishLoading();

			// The loaded Event is given its path and event data after it is fetched from the asset
			// manager.
			accessoryAsset = AssetDisposer.secondaryAssets.get(path, Event.class);
			accessoryAsset.path = path;
			accessoryAsset.data = data.eventData;
		}

		Furniture2 item = context.scene.findItemById(data.parentId);
		// With a parent, the asset goes to its accessory slot. Otherwise it is handed to
		// scene.updateVisibility.
		if (item != null) item.applyToAccessories(accessoryAsset, data.slotIndex, data.anchored);
		else context.scene.updateVisibility(accessoryAsset);

		// Visibility and highlighting are applied per slot, and only with a parent, each using its
		// children flag from data.
		if (item != null)
		{
			item.setAccessoriesVisible(data.visible, data.slotIndex, data.showChildren);
			item.setAccessoriesHighlighted(data.highlighted, data.slotIndex, data.highlightChildren);
		}
	}
}
