/*
 * Turns one server structure record into a single "structures" row and renames "id" to "_id". It
 * normalises the opacity and rotation styles through their enums. It packs the wall, floor and
 * ceiling booleans into one integer flag, and move, up and rotate into another. The shared
 * instance is stateless, so the Flowable map in StructureTable reuses it for every record.
 */
package com.talrerel.osmose.core.database.tables;

import com.talrerel.osmose.core.query.RowValues;
import com.talrerel.osmose.core.query.TableData;
import com.talrerel.osmose.core.query.ValueMap;
import com.talrerel.osmose.core.model.enums.shades.ShadeOpacityStyle;
import com.talrerel.osmose.core.model.enums.shades.ShadeRotationStyle;
import com.talrerel.osmose.core.model.objects.server.Structure;

import java.util.ArrayList;
import java.util.List;

final class StructureRowMapper implements io.reactivex.functions.Function<ValueMap, List<TableData>> {
	private static final StructureRowMapper INSTANCE = new StructureRowMapper();

	private StructureRowMapper() {}

	public static io.reactivex.functions.Function<ValueMap, List<TableData>> getInstance() {
		return INSTANCE;
	}

	@Override
	public List<TableData> apply( final ValueMap map ) {
		final List<TableData> returnValue = new ArrayList<>();

		final List<RowValues> values = new ArrayList<>();

		final RowValues structureValues = new RowValues();
		structureValues.put( "_id", map.getLongOrNull( "id" ) );
		structureValues.put( "name", map.getStringOrNull( "name" ) );
		structureValues.put( "price", map.getDouble( "price" ) );
		structureValues.put( "catalog_id", map.getLongOrNull( "catalog_id" ) );
		structureValues.put( "reference", map.getStringOrNull( "reference" ) );
		structureValues.put( "surface", map.getDoubleOrNull( "surface" ) );
		// The server key "blackout_support" defaults to DEACTIVATED's server value when absent. It
		// is passed through safeFromValue and back, so the column holds the enum's server string.
		structureValues.put(
			"opacity_style",
			ShadeOpacityStyle
				.safeFromValue(
					map.getStringOr(
						"blackout_support",
						ShadeOpacityStyle.DEACTIVATED.serverValue()
					)
				)
				.serverValue()
		);
		// "shade_rotation" is handled the same way, with its own DEACTIVATED default.
		structureValues.put(
			"rotation_style",
			ShadeRotationStyle
				.safeFromValue(
					map.getStringOr(
						"shade_rotation",
						ShadeRotationStyle.DEACTIVATED.serverValue()
					)
				)
				.serverValue()
		);
		structureValues.put( "is_room", map.getBoolean( "is_room", false ) );
		// A record missing all three keys stores the flag for floor support alone, since only
		// "floor" defaults to true.
		structureValues.put(
			"support",
			Structure.dbSupportFlagFromBooleans(
				map.getBoolean( "wall", false ),
				map.getBoolean( "floor", true ),
				map.getBoolean( "ceiling", false )
			)
		);
		// Likewise, a record missing these keys stores the flag for move alone.
		structureValues.put(
			"transformation",
			Structure.dbTransformationFlagFromBooleans(
				map.getBoolean( "move", true ),
				map.getBoolean( "up", false ),
				map.getBoolean( "rotate", false )
			)
		);
		structureValues.put( "is_shelf", map.getBoolean( "is_shelf", false ) );
		// The server key is "need_shelf", stored under the column "needs_shelf".
		structureValues.put( "needs_shelf", map.getBoolean( "need_shelf", false ) );

		values.add( structureValues );

		returnValue.add( new TableData( "structures", values ) );
		return returnValue;
	}
}
