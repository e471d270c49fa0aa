/*
 * Creates and versions the local SQLite database through ORMLite, with one table each for
 * ForeCast, GetDataResponse, UseData and ErrorConnection, and hands out one DAO per table. Any
 * version change drops all four tables and recreates them, so stored rows do not survive an
 * upgrade. Each DAO is created on first request and cached in its field for later calls.
 */
package mn.slide.datausage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import mn.slide.datausage.model.ErrorConnection;
import mn.slide.datausage.model.ForeCast;
import mn.slide.datausage.model.GetDataResponse;
import mn.slide.datausage.model.UseData;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
	/**
	 * Changing this name opens a separate, new database file instead of upgrading the existing
	 * one.
	 */
	private static final String DATABASE_NAME = "DataUsage2.sqlite";
	/**
	 * Raising this runs onUpgrade on existing installs, which empties every table.
	 */
	private static final int DATABASE_VERSION = 2;

	private Dao<GetDataResponse, Integer> dataResponseDao;
	private Dao<UseData, Integer> useDataDao;

	private Dao<ForeCast, Integer> forecastDao;
	private Dao<ErrorConnection, Integer> errorDao;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		try {
			/**
			 * creates the database tables
			 */
			TableUtils.createTable(connectionSource, ForeCast.class);
			TableUtils.createTable(connectionSource, GetDataResponse.class);
			TableUtils.createTable(connectionSource, UseData.class);
			TableUtils.createTable(connectionSource, ErrorConnection.class);

		} catch (SQLException e) {
			// A failure while creating tables is rethrown unchecked, so opening the database fails
			// instead of going on with missing tables.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource,
			int oldVersion, int newVersion) {
		try {
			/**
			 * drops the tables
			 */
			TableUtils.dropTable(connectionSource, ForeCast.class, true);
			// Passing true ignores drop errors, such as a table that does not exist, so the
			// upgrade still reaches onCreate.
			TableUtils.dropTable(connectionSource, GetDataResponse.class, true);
			TableUtils.dropTable(connectionSource, UseData.class, true);
			TableUtils.dropTable(connectionSource, ErrorConnection.class, true);
			// after we drop the old tables, we create the new ones
			onCreate(db, connectionSource);

		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns the Database Access Object (DAO) for our ForeCast class. It will
	 * create it or just give the cached value.
	 */
	public Dao<ForeCast, Integer> getForeCastDao() {
		// If getDao throws, the stack trace is printed and null is returned. The field stays null,
		// so the next call tries again.
		if (forecastDao == null) {
			try {
				forecastDao = getDao(ForeCast.class);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return forecastDao;
	}

	public Dao<GetDataResponse, Integer> getGetDataResponseDao() {
		// Uses the same lazy, retry-on-null caching as getForeCastDao.
		if (dataResponseDao == null) {
			try {
				dataResponseDao = getDao(GetDataResponse.class);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return dataResponseDao;
	}

	public Dao<UseData, Integer> getUseDataDao() {
		if (useDataDao == null) {
			try {
				useDataDao = getDao(UseData.class);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return useDataDao;
	}
	
	
	public Dao<ErrorConnection, Integer> getErrorDao() {
		if (errorDao == null) {
			try {
				errorDao = getDao(ErrorConnection.class);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return errorDao;
	}

}
