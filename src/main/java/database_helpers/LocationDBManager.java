package database_helpers;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import java.io.File;
import java.util.ArrayList;

import net.welnebex.android.SDCardUtils;
import net.welnebex.android.model.LocationAlert;
import net.welnebex.android.model.LocationGroups;

/**
 * Queries over the downloaded location survey database. Tables:
 * location_group(id, name, radius [m], location_survey_id, survey_id[, is_survey_answered]) and
 * location(id, location_group_id, latitude, longitude, display_value).
 */
public class LocationDBManager {

	private static final double METRES_PER_DEGREE = 111320;

	private static SQLiteDatabase open(Context ctx) {
		String path = SDCardUtils.getExternalDirectory(ctx) + File.separator + LocationAlert.DATABASE_NAME;
		return SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
	}

	public static ArrayList<LocationGroups> getAllLocationGroups(Context ctx) {
		ArrayList<LocationGroups> groups = new ArrayList<LocationGroups>();
		SQLiteDatabase db = open(ctx);
		try {
			Cursor c = db.rawQuery("SELECT * FROM location_group", null);
			try {
				int answered = c.getColumnIndex("is_survey_answered");
				while (c.moveToNext()) {
					LocationGroups group = new LocationGroups();
					group.setId(c.getInt(c.getColumnIndexOrThrow("id")));
					group.setName(c.getString(c.getColumnIndexOrThrow("name")));
					group.setRadius(c.getInt(c.getColumnIndexOrThrow("radius")));
					group.setLocationSurveyId(c.getLong(c.getColumnIndexOrThrow("location_survey_id")));
					group.setSurveyId(c.getLong(c.getColumnIndexOrThrow("survey_id")));
					group.setSurveyAnswered(answered >= 0 && c.getInt(answered) != 0);
					groups.add(group);
				}
			} finally {
				c.close();
			}
		} finally {
			db.close();
		}
		return groups;
	}

	/** The largest group radius in metres (0 when there are no groups). */
	public static int getMaxxRadiouFromLocationGroup(Context ctx) {
		SQLiteDatabase db = open(ctx);
		try {
			Cursor c = db.rawQuery("SELECT MAX(radius) FROM location_group", null);
			try {
				return c.moveToFirst() ? c.getInt(0) : 0;
			} finally {
				c.close();
			}
		} finally {
			db.close();
		}
	}

	/**
	 * The places within maxRadius metres of (lat, lon), each with its group's radius and survey
	 * ids. A bounding box narrows the query; the distance is then checked exactly.
	 */
	public static ArrayList<LocationAlert> getLocationsSurveyFromDB(Context ctx, double lat, double lon, int maxRadius) {
		ArrayList<LocationAlert> alerts = new ArrayList<LocationAlert>();
		double dLat = maxRadius / METRES_PER_DEGREE;
		double dLon = maxRadius / (METRES_PER_DEGREE * Math.max(Math.cos(Math.toRadians(lat)), 0.01));
		SQLiteDatabase db = open(ctx);
		try {
			Cursor c = db.rawQuery("SELECT l.id, l.location_group_id, l.latitude, l.longitude, l.display_value, g.radius, "
					+ "g.location_survey_id, g.survey_id FROM location l JOIN location_group g ON g.id = l.location_group_id "
					+ "WHERE l.latitude BETWEEN ? AND ? AND l.longitude BETWEEN ? AND ?",
					new String[] { String.valueOf(lat - dLat), String.valueOf(lat + dLat), String.valueOf(lon - dLon), String.valueOf(lon + dLon) });
			try {
				float[] distance = new float[1];
				while (c.moveToNext()) {
					Location.distanceBetween(lat, lon, c.getDouble(2), c.getDouble(3), distance);
					if (distance[0] > maxRadius) {
						continue;
					}
					LocationAlert alert = new LocationAlert();
					alert.setId(c.getInt(0));
					alert.setLocationGroupId(c.getInt(1));
					alert.setLatitude(c.getDouble(2));
					alert.setLongitude(c.getDouble(3));
					alert.setDisplayValue(c.getString(4));
					alert.setRadius(c.getInt(5));
					alert.setLocationSurveyId(c.getLong(6));
					alert.setSurveyId(c.getLong(7));
					alerts.add(alert);
				}
			} finally {
				c.close();
			}
		} finally {
			db.close();
		}
		return alerts;
	}
}
