/*
 * Opens the SQLite database through OrmLite and hands out one DAO for the favourites table, keyed
 * by station id. The constructor passes the raw config resource, so OrmLite takes the table
 * definitions from that resource. When the database file is new, onCreate builds the table once.
 * getFavouriteDao looks the DAO up on its first call and returns that same instance from then on.
 */
package com.lorrovex.lpgfinder.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.lorrovex.lpgfinder.activity.R;
import com.lorrovex.lpgfinder.entity.GasStation;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * Opens the app's database, which holds the favourite stations, with the table config that
 * DatabaseConfigUtil wrote to res/raw/ormlite_config.txt.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	private static final String DATABASE_NAME = "lpgfinder.db";
	/**
	 * onUpgrade leaves the schema as it is, so raising this number alone changes no table.
	 */
	private static final int DATABASE_VERSION = 1;

	private Dao<GasStation, Integer> favouriteDao;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, GasStation.class);
		} catch (SQLException e) {
			// Wrapped because the override can't throw SQLException; a failure here aborts opening
			// the database.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		// Only version 1 exists so far.
	}

	public Dao<GasStation, Integer> getFavouriteDao() throws SQLException {
		// Lazy: the DAO is fetched on first use and kept for this helper's lifetime.
		if (favouriteDao == null) {
			favouriteDao = getDao(GasStation.class);
		}
		return favouriteDao;
	}
}
