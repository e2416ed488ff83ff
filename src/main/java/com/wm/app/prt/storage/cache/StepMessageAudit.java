package com.wm.app.prt.storage.cache;

import com.wm.data.IData;
import com.wm.data.IDataFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.LinkedList;
import java.util.List;

/**
 * Step Message audits
 *
 */
public class StepMessageAudit extends BaseAudit
{

	// serialVersionUID
	private static final long serialVersionUID = -1657484902007630604L;

	// Audit Fields
	private final String instanceId;
	private final Integer instanceIter;
	private final String stepId;
	private final Integer stepIter;
	private final Integer entryType;
	private final String briefMessage;
	private final String fullMessage;

	// Table name
	public static final String TABLE_NAME = "PRA_Step_Message";

	// Field lengths
	private static final int BRIEF_MESSAGE_FIELD_LENGTH = 240;
	private static final int FULL_MESSAGE_FIELD_LENGTH = 1024;

	// Queries
	private static final String STEP_MESSAGE_INS = 
		"insert into PRA_STEP_MESSAGE (AUDITTIMESTAMP,INSERTTIMESTAMP,SERVERID" + 
		",INSTANCEID,INSTANCEITERATION,STEPID,STEPITERATION,ENTRYTYPE,BRIEFMESSAGE,FULLMESSAGE) values (?,?,?,?,?,?,?,?,?,?)";
	private static final String STEP_MESSAGE_SEL = 
		"select AUDITTIMESTAMP,INSERTTIMESTAMP,SERVERID" + 
		",STEPID,STEPITERATION,ENTRYTYPE,BRIEFMESSAGE,FULLMESSAGE " + 
		"from PRA_STEP_MESSAGE where INSTANCEID = ? and INSTANCEITERATION = ? order by AUDITTIMESTAMP ASC";


	/**
	 * Constructor
	 */
	public StepMessageAudit(
		String instanceId,
		Integer instanceIter,
		String stepId,
		Integer stepIter,
		Integer entryType,
		String briefMessage, 
		String fullMessage)
	{
		// Copy in the parameters
		this.instanceId = instanceId;
		this.instanceIter = instanceIter;
		this.stepId = stepId;
		this.stepIter = stepIter;
		this.entryType = entryType;
		// Both messages are trimmed to their column lengths, 240 and 1024, so an overlong message
		// is cut instead of failing the insert.
		this.briefMessage = AuditUtil.trimField(briefMessage, BRIEF_MESSAGE_FIELD_LENGTH);
		this.fullMessage = AuditUtil.trimField(fullMessage, FULL_MESSAGE_FIELD_LENGTH);
	}

	// Getters

	public String getInstanceId() {
		return instanceId;
	}

	public Integer getInstanceIter() {
		return instanceIter;
	}

	public String getStepId() {
		return stepId;
	}

	public Integer getStepIter() {
		return stepIter;
	}

	public Integer getEntryType() {
		return entryType;
	}
	
	public String getBriefMessage() {
		return briefMessage;
	}

	public String getFullMessage() {
		return fullMessage;
	}

	/**
	 * @see BaseAudit#getKey
	 */
	@Override
	public String getKey() {
		// Unlike the logged field key, this key leaves out the entry type and messages. Two
		// messages for the same step iteration differ only by audit time in milliseconds.
		return instanceId + "." + instanceIter + "." + stepId + "." + stepIter + "." + getAuditTimestamp().getTime();
	}

	/**
	 * Write the audit to the database
	 * 
	 * @param conn open connection to the audit database
	 * 
	 * @see BaseAudit#writeToDatabase
	 */
	@Override
	public void writeToDatabase(Connection conn) throws SQLException {
		// Get the insert statement from the cache/create it
		PreparedStatement stmt = ProcessAuditStorage.getStatement(conn, STEP_MESSAGE_INS, "STEP_MESSAGE_INS");

		// Populate the columns
		stmt.setTimestamp(1, new Timestamp(getAuditTimestamp().getTime()), AuditUtil.getGMTCalendar());
		// The insert time is taken when the row is written, which can be later than the audit time
		// fixed at construction.
		stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()), AuditUtil.getGMTCalendar());
		stmt.setString(3, getServerId());
		stmt.setString(4, instanceId);
		stmt.setInt(5, instanceIter.intValue());
		stmt.setString(6, stepId);
		stmt.setInt(7, stepIter.intValue());
		// entryType is unboxed here, so a null entry type throws NullPointerException, as do null
		// iteration numbers above.
		stmt.setInt(8, entryType.intValue());
		stmt.setString(9, briefMessage);
		stmt.setString(10, fullMessage);

		// Do the update
		stmt.executeUpdate();
	}

	/**
	 * Read a set of audits from the database
	 * 
	 * @param instanceId instance identifier
	 * @param instanceIter instance iteration number
	 * 
	 * @return an IData array containing the rows or null if no rows could be found
	 */
	public static IData[] readFromDatabase(String instanceId, Integer instanceIter) {
		// Setup basic JDBC variables
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet set = null;

		// Setup a list to build the returned data in
		List returnRows = new LinkedList();

		// Open the connection to the database
		try
		{
			// Connect to the database
			conn = ProcessAuditStorage.getConnection();
			
			// Get the select statement from the cache/create it
			stmt = ProcessAuditStorage.getStatement(conn, STEP_MESSAGE_SEL, "STEP_MESSAGE_SEL");

			// Populate the column
			stmt.setString(1, instanceId);
			// A null instanceIter throws NullPointerException here, before any row is read.
			stmt.setInt(2, instanceIter.intValue());

			// Run the query
			set = stmt.executeQuery();

			// Build up the new data elements
			while(set.next()) {
				// Fetch data values from the column
				Timestamp auditTimestamp = set.getTimestamp(1, AuditUtil.getGMTCalendar());
				Timestamp insertTimestamp = set.getTimestamp(2, AuditUtil.getGMTCalendar());
				String serverId = set.getString(3);
				// Column numbers follow the select list, which omits INSTANCEID and
				// INSTANCEITERATION.
				String stepId = set.getString(4);
				int stepIter = set.getInt(5);
				int entryType = set.getInt(6);
				String briefMessage = set.getString(7);
				String fullMessage = set.getString(8);

				// Convert the message type to a string
				String entryTypeStr = entryType + " (" + getEntryTypeString(entryType) + ")";

				// Create a new entry
				IData rowData = IDataFactory.create(
					new Object[][] {
						{ "stepId", stepId },
						{ "stepIteration", Integer.valueOf(stepIter) },
						{ "entryType", entryTypeStr },
						{ "briefMessage", briefMessage },
						{ "fullMessage", fullMessage },
						{ "auditTimestamp", auditTimestamp.toString() },
						{ "insertTimestamp", insertTimestamp.toString() },
						{ "serverId", serverId }
					}
				);

				// Save the set of data values
				returnRows.add(rowData);
			}
		}
		catch(SQLException e) {
			// Handle an exception from reading from the database
			handleDatabaseReadException(returnRows, e);
		}
		finally {
			// Release the connection back to the pool
			ProcessAuditStorage.releaseConnection(conn);
		}

		// Return any rows
		if (returnRows.isEmpty())
			return null;
		// Reaching this point means at least one row was collected. An empty result was already
		// returned as null.
		IData[] returnData =  new IData[returnRows.size()];
		returnRows.toArray(returnData);
		return returnData;
	}

	// Convert entry type code to a string
	private static String getEntryTypeString(int entryType) {
		// Only codes 1, 2 and 3 have names, and anything else reads as "Unknown". Both the code
		// and the name are kept in the returned string, for example "3 (Warning)".
		switch (entryType)
		{
			case 1: return "Error";
			case 2: return "Message";
			case 3: return "Warning";
		}
		return "Unknown";
	}

}
