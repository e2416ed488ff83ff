package com.wm.app.prt.storage.cache;

import com.wm.data.IData;
import com.wm.data.IDataFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Logged Field Audits are associated with the Loop Iteration.
 *
 */
public class StepLoopLoggedFieldAudit extends BaseAudit
{

	// serialVersionUID
	private static final long serialVersionUID = 1865060180928165235L;

	// Audit Fields
	private final String instanceId;
	private final Integer instanceIter;
	private final String stepId;
	private final Integer stepIter;
	private final Integer loopIter;
	private final String documentName;
	private final String fieldName;
	private final String fieldAlias;
	private final String stringValue;
	private final Double numberValue;
	private final Date dateValue;
	private final Boolean inputField;

	// Table name
	public static final String TABLE_NAME = "PRA_Step_Loop_Logged_Field";

	// Field lengths
	private static final int DOCUMENT_NAME_FIELD_LENGTH = 128;
	private static final int FIELD_NAME_FIELD_LENGTH = 512;
	private static final int FIELD_ALIAS_FIELD_LENGTH = 512;
	private static final int STRING_VALUE_FIELD_LENGTH = 512;

	// Queries
	private static final String STEP_LOOP_LOGGED_FIELD_INS = 
		"insert into PRA_STEP_LOOP_LOGGED_FIELD (AUDITTIMESTAMP,INSERTTIMESTAMP,SERVERID" + 
		",INSTANCEID,INSTANCEITERATION,STEPID,STEPITERATION,LOOPITERATION,DOCUMENTNAME,FIELDNAME,FIELDALIAS,STRINGVALUE,NUMBERVALUE," +
		"DATEVALUE,INPUTFIELD) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
	private static final String STEP_LOOP_LOGGED_FIELD_SEL = 
		"select AUDITTIMESTAMP,INSERTTIMESTAMP,SERVERID" + 
		",STEPID,STEPITERATION,LOOPITERATION,DOCUMENTNAME,FIELDNAME,FIELDALIAS,STRINGVALUE,NUMBERVALUE,DATEVALUE,INPUTFIELD " + 
		"from PRA_STEP_LOOP_LOGGED_FIELD where INSTANCEID = ? and INSTANCEITERATION = ? order by AUDITTIMESTAMP ASC";


	/**
	 * Constructor
	 */
	public StepLoopLoggedFieldAudit(
		String instanceId,
		Integer instanceIter,
		String stepId,
		Integer stepIter,
		Integer loopIter,
		String documentName,
		String fieldName,
		String fieldAlias,
		String stringValue,
		Double numberValue,
		Date dateValue,
		Boolean inputField)	{
		// Copy in the parameters
		this.instanceId = instanceId;
		this.instanceIter = instanceIter;
		this.stepId = stepId;
		this.stepIter = stepIter;
		this.loopIter = loopIter;
		// These four text fields are trimmed to the column lengths below, so an overlong value is
		// cut instead of failing the insert.
		this.documentName = AuditUtil.trimField(documentName, DOCUMENT_NAME_FIELD_LENGTH);
		this.fieldName = AuditUtil.trimField(fieldName, FIELD_NAME_FIELD_LENGTH);
		this.fieldAlias = AuditUtil.trimField(fieldAlias, FIELD_ALIAS_FIELD_LENGTH);
		this.stringValue = AuditUtil.trimField(stringValue, STRING_VALUE_FIELD_LENGTH);
		this.numberValue = numberValue;
		this.dateValue = dateValue;
		this.inputField = inputField;
	}

	/**
	 * String Constructor
	 */
	public StepLoopLoggedFieldAudit(
		String instanceId,
		Integer instanceIter,
		String stepId,
		Integer stepIter,
		Integer loopIter,
		String documentName,
		String fieldName,
		String fieldAlias,
		String stringValue,
		Boolean inputField) {
		// The typed constructors leave the other two value slots null, so each row carries at most
		// one kind of value.
		this(instanceId, instanceIter, stepId, stepIter, loopIter, documentName, fieldName, fieldAlias, stringValue, null, null, inputField);
	}

	/**
	 * Number Constructor
	 */
	public StepLoopLoggedFieldAudit(
		String instanceId,
		Integer instanceIter,
		String stepId,
		Integer stepIter,
		Integer loopIter,
		String documentName,
		String fieldName,
		String fieldAlias,
		Double numberValue,
		Boolean inputField) {
		this(instanceId, instanceIter, stepId, stepIter, loopIter, documentName, fieldName, fieldAlias, null, numberValue, null, inputField);
	}

	/**
	 * Date Constructor
	 */
	public StepLoopLoggedFieldAudit(
		String instanceId,
		Integer instanceIter,
		String stepId,
		Integer stepIter,
		Integer loopIter,
		String documentName,
		String fieldName,
		String fieldAlias,
		Date dateValue,
		Boolean inputField) 
	{
		this(instanceId, instanceIter, stepId, stepIter, loopIter, documentName, fieldName, fieldAlias, null, null, dateValue, inputField);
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

	public Integer getLoopIter() {
		return loopIter;
	}

	public String getDocumentName() {
		return documentName;
	}

	public String getFieldName() {
		return fieldName;
	}

	public String getFieldAlias() {
		return fieldAlias;
	}

	public String getStringValue() {
		return stringValue;
	}

	public Double getNumberValue() {
		return numberValue;
	}

	public Date getDateValue() {
		return dateValue;
	}

	public Boolean isInputField() {
		return inputField;
	}

	/**
	 * @see BaseAudit#getKey
	 */
	@Override
	public String getKey() {
		// The key joins every identifying field plus the audit time in milliseconds. Two audits of
		// the same field in the same loop iteration differ only by that timestamp.
		return instanceId + "." + instanceIter + "." + stepId + "." + stepIter + "." + loopIter + "." +
			documentName + "." + fieldName + "." + fieldAlias + "." + inputField + "." + getAuditTimestamp().getTime();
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
		PreparedStatement stmt = ProcessAuditStorage.getStatement(conn, STEP_LOOP_LOGGED_FIELD_INS, "STEP_LOOP_LOGGED_FIELD_INS");

		// Populate the columns
		stmt.setTimestamp(1, new Timestamp(getAuditTimestamp().getTime()), AuditUtil.getGMTCalendar());
		// The insert time is taken when the row is written. It can be later than the audit time,
		// which was fixed when the audit object was built.
		stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()), AuditUtil.getGMTCalendar());
		stmt.setString(3, getServerId());
		stmt.setString(4, instanceId);
		// instanceIter, stepIter and loopIter are unboxed here, so a null in any of them throws
		// NullPointerException before the insert runs.
		stmt.setInt(5, instanceIter.intValue());
		stmt.setString(6, stepId);
		stmt.setInt(7, stepIter.intValue());
		stmt.setInt(8, loopIter.intValue());
		stmt.setString(9, documentName);
		stmt.setString(10, fieldName);
		stmt.setString(11, fieldAlias);

		// Only one of the string, number and date values is set by the typed constructors, so the
		// other two columns are written as SQL NULL.
		if (stringValue != null)
			stmt.setString(12, stringValue);
		else
			stmt.setNull(12, java.sql.Types.NVARCHAR);

		if (numberValue != null)
			stmt.setDouble(13, numberValue.doubleValue());
		else
			stmt.setNull(13, java.sql.Types.DOUBLE);

		if (dateValue != null)
			stmt.setTimestamp(14, new Timestamp(dateValue.getTime()));
		else
			stmt.setNull(14, java.sql.Types.TIMESTAMP);
			
		// The flag is stored as 0 or 1, and inputFieldToString maps those codes back to "Output"
		// and "Input". A null inputField throws NullPointerException here.
		if (inputField.booleanValue())
			stmt.setInt(15, 1);
		else
			stmt.setInt(15, 0);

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
			stmt = ProcessAuditStorage.getStatement(conn, STEP_LOOP_LOGGED_FIELD_SEL, "STEP_LOOP_LOGGED_FIELD_SEL");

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
				// Column numbers here follow the select list, which omits INSTANCEID and
				// INSTANCEITERATION, so they are offset from the insert positions.
				String stepId = set.getString(4);
				int stepIter = set.getInt(5);
				int loopIter = set.getInt(6);
				String documentName = set.getString(7);
				String fieldName = set.getString(8);
				String fieldAlias = set.getString(9);
				String stringValue = set.getString(10);
				double numberValue = set.getDouble(11);
				Timestamp dateValue = set.getTimestamp(12);
				int inputField = set.getInt(13);
				
				// Convert the input/output flag to a string
				String inputFieldStr = inputField + " (" + inputFieldToString(inputField) + ")";

				// Create a new entry
				IData rowData = IDataFactory.create(
					new Object[][] {
						{ "stepId", stepId },
						{ "stepIteration", Integer.valueOf(stepIter) },
						{ "loopIteration", Integer.valueOf(loopIter) },
						{ "documentName", documentName },
						{ "fieldName", fieldName },
						{ "fieldAlias", fieldAlias },
						{ "stringValue", stringValue },
						{ "numberValue", (stringValue == null) && (dateValue == null) ? Double.valueOf(numberValue) : null },
						{ "dateValue", dateValue != null ? dateValue.toString() : null },
						{ "inputField", inputFieldStr },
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

	// Convert input/output code to a string
	private static String inputFieldToString(int inputField) {
		// The codes matched here are the 1 and 0 written for the input flag in writeToDatabase.
		switch (inputField)
		{
			case 0: return "Output";
			case 1: return "Input";
		}
		// Any code other than 0 or 1 is reported as "Unknown" rather than rejected.
		return "Unknown";
	}

}
