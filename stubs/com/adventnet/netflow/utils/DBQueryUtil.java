package com.adventnet.netflow.utils;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the host's query helper: plain JDBC through RelationalAPI, with the values bound
 * as parameters in list order. A failed statement is logged and gives -1, an empty list or null.
 */
public class DBQueryUtil
{
	private static final Logger LOGGER = Logger.getLogger(DBQueryUtil.class.getName());
	private static final DBQueryUtil INSTANCE = new DBQueryUtil();

	public static DBQueryUtil getInstance()
	{
		return INSTANCE;
	}

	public int executeUpdate(String query, LinkedList<Object> values)
	{
		try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement stmt = conn.prepareStatement(query))
		{
			setStmtValues(conn, stmt, values);
			return stmt.executeUpdate();
		}
		catch (SQLException ex)
		{
			LOGGER.log(Level.WARNING, "Update failed: " + query, ex); //No I18N
			return -1;
		}
	}

	/**
	 * The first column of every row, as text.
	 */
	public ArrayList<String> executeQueryForSingleColumn(String query, LinkedList<Object> values)
	{
		ArrayList<String> column = new ArrayList<>();
		try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement stmt = conn.prepareStatement(query))
		{
			setStmtValues(conn, stmt, values);
			try (ResultSet rs = stmt.executeQuery())
			{
				while (rs.next())
				{
					column.add(rs.getString(1));
				}
			}
		}
		catch (SQLException ex)
		{
			LOGGER.log(Level.WARNING, "Query failed: " + query, ex); //No I18N
		}
		return column;
	}

	/**
	 * The first column of the first row, or null when there is none.
	 */
	public String executeQueryForSingleValue(String query, LinkedList<Object> values)
	{
		ArrayList<String> column = executeQueryForSingleColumn(query, values);
		return column.isEmpty() ? null : column.get(0);
	}

	public List<Long> getResult(String query, LinkedList<Object> values)
	{
		List<Long> result = new ArrayList<>();
		for (String value : executeQueryForSingleColumn(query, values))
		{
			result.add(value == null ? null : Long.valueOf(value));
		}
		return result;
	}

	public static void setStmtValues(Connection conn, PreparedStatement stmt, LinkedList values) throws SQLException
	{
		if (values == null)
		{
			return;
		}
		int index = 1;
		for (Object value : values)
		{
			stmt.setObject(index++, value);
		}
	}

	public void showCodeGenStatus(String query, PreparedStatement stmt, Connection conn)
	{
		LOGGER.fine(() -> "Executed: " + query); //No I18N
	}
}
