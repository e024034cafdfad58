package com.adventnet.db.api;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Stand-in for the host's database access: a new JDBC connection to PostgreSQL per call. The
 * settings ndr.db.url, ndr.db.user and ndr.db.password default to the database that stubs/db.sh
 * makes on this machine.
 */
public class RelationalAPI
{
	private static final RelationalAPI INSTANCE = new RelationalAPI();

	public static RelationalAPI getInstance()
	{
		return INSTANCE;
	}

	public Connection getConnection() throws SQLException
	{
		return DriverManager.getConnection(System.getProperty("ndr.db.url", "jdbc:postgresql://localhost:5432/ndr"), //No I18N
				System.getProperty("ndr.db.user", "ndr"), System.getProperty("ndr.db.password", "ndr")); //No I18N
	}
}
