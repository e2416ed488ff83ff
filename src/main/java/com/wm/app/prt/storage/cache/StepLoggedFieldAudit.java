/*
 * Records one logged document field of a process step and moves it to and from the
 * PRA_STEP_LOGGED_FIELD table. The constructors trim the text fields and keep a string, number or
 * date value, and the convenience constructors each fill only one of the three. writeToDatabase
 * binds the fields in the exact column order of STEP_LOGGED_FIELD_INS, with timestamps in GMT, and
 * maps the Boolean input flag to 1 or 0. readFromDatabase returns every row of one instance and
 * iteration in audit-timestamp order as IData nodes, and decodes the flag back to a label.
 */
package com.wm.app.prt.storage.cache;

import com.wm.data.IData;
import com.wm.data.IDataFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class StepLoggedFieldAudit extends BaseAudit
{
    private static final long serialVersionUID = -257643092989471812L;

    private final String instanceId;

    private final Integer instanceIter;

    private final String stepId;

    private final Integer stepIter;

    private final String documentName;

    private final String fieldName;

    private final String fieldAlias;

    private final String stringValue;

    private final Double numberValue;

    private final Date dateValue;

    private final Boolean inputField;

    public static final String TABLE_NAME = "PRA_Step_Logged_Field";

    /**
     * Length limits passed to AuditUtil.trimField for the document name, field name, alias and
     * string value; identifiers, numbers and dates get no such limit.
     */
    private static final int DOCUMENT_NAME_FIELD_LENGTH = 128;

    private static final int FIELD_NAME_FIELD_LENGTH = 512;

    private static final int FIELD_ALIAS_FIELD_LENGTH = 512;

    private static final int STRING_VALUE_FIELD_LENGTH = 512;


    /**
     * Only the four text values go through trimField; everything else is kept as given.
     * inputField, instanceIter and stepIter are unboxed when written, so a null in any of them
     * makes writeToDatabase throw a NullPointerException.
     */
    public StepLoggedFieldAudit(String instanceId, Integer instanceIter,
            String stepId, Integer stepIter, String documentName, String fieldName,
            String fieldAlias, String stringValue, Double numberValue,
            Date dateValue, Boolean inputField)
    {
        this.instanceId = instanceId;
        this.instanceIter = instanceIter;
        this.stepId = stepId;
        this.stepIter = stepIter;
        this.documentName =
                AuditUtil.trimField(documentName, DOCUMENT_NAME_FIELD_LENGTH);
        this.fieldName =
                AuditUtil.trimField(fieldName, FIELD_NAME_FIELD_LENGTH);
        this.fieldAlias =
                AuditUtil.trimField(fieldAlias, FIELD_ALIAS_FIELD_LENGTH);
        this.stringValue =
                AuditUtil.trimField(stringValue, STRING_VALUE_FIELD_LENGTH);
        this.numberValue = numberValue;
        this.dateValue = dateValue;
        this.inputField = inputField;
    }


    /**
     * Delegates with numberValue and dateValue set to null, so only the string column is filled.
     */
    public StepLoggedFieldAudit(String instanceId, Integer instanceIter,
            String stepId, Integer stepIter, String documentName, String fieldName,
            String fieldAlias, String stringValue, Boolean inputField)
    {
        this(instanceId, instanceIter, stepId, stepIter, documentName,
                fieldName, fieldAlias, stringValue, null, null, inputField);
    }


    /**
     * Delegates with stringValue and dateValue set to null, so only the number column is filled.
     */
    public StepLoggedFieldAudit(String instanceId, Integer instanceIter,
            String stepId, Integer stepIter, String documentName, String fieldName,
            String fieldAlias, Double numberValue, Boolean inputField)
    {
        this(instanceId, instanceIter, stepId, stepIter, documentName,
                fieldName, fieldAlias, null, numberValue, null, inputField);
    }


    /**
     * Delegates with stringValue and numberValue set to null, so only the date column is filled.
     */
    public StepLoggedFieldAudit(String instanceId, Integer instanceIter,
            String stepId, Integer stepIter, String documentName, String fieldName,
            String fieldAlias, Date dateValue, Boolean inputField)
    {
        this(instanceId, instanceIter, stepId, stepIter, documentName,
                fieldName, fieldAlias, null, null, dateValue, inputField);
    }


    public String getInstanceId()
    {
        return instanceId;
    }


    public Integer getInstanceIter()
    {
        return instanceIter;
    }


    public String getStepId()
    {
        return stepId;
    }


    public Integer getStepIter()
    {
        return stepIter;
    }


    public String getDocumentName()
    {
        return documentName;
    }


    public String getFieldName()
    {
        return fieldName;
    }


    public String getFieldAlias()
    {
        return fieldAlias;
    }


    public String getStringValue()
    {
        return stringValue;
    }


    public Double getNumberValue()
    {
        return numberValue;
    }


    public Date getDateValue()
    {
        return dateValue;
    }


    public Boolean isInputField()
    {
        return inputField;
    }


    /**
     * Null parts appear as the text "null" through string concatenation. For example, instance
     * "p1", iteration 0, step "s2", iteration 3, document "Order", field "total", no alias, input
     * true and time 1000 give "p1.0.s2.3.Order.total.null.true.1000".
     */
    @Override
    public String getKey()
    {
        // add date in case a step loops back
        return instanceId + "." + instanceIter + "." + stepId + "."
                + stepIter + "." + documentName + "." + fieldName + "."
                + fieldAlias + "." + inputField + "."
                + getAuditTimestamp().getTime();
    }


    @Override
    public void writeToDatabase(Connection conn) throws SQLException
    {
        // The counter i binds parameters in the column order of STEP_LOGGED_FIELD_INS, so a new
        // column must take the same position in the SQL and in this sequence.
        PreparedStatement ps = ProcessAuditStorage.getStatement(conn,
                STEP_LOGGED_FIELD_INS, "STEP_LOGGED_FIELD_INS");
        int i = 1;
        ps.setTimestamp(i++,
                new Timestamp(getAuditTimestamp().getTime()),
                AuditUtil.getGMTCalendar());
        ps.setTimestamp(i++, new Timestamp(System.currentTimeMillis()),
                AuditUtil.getGMTCalendar());
        ps.setString(i++, getServerId());
        ps.setString(i++, instanceId);
        ps.setInt(i++, instanceIter);
        ps.setString(i++, stepId);
        ps.setInt(i++, stepIter);
        ps.setString(i++, documentName);
        ps.setString(i++, fieldName);
        ps.setString(i++, fieldAlias);

        // Null values are bound with typed setNull calls so that the driver receives a SQL type
        // for each empty column.
        if (stringValue != null)
        {
            ps.setString(i++, stringValue);
        }
        else
        {
            ps.setNull(i++, Types.NVARCHAR);
        }

        if (numberValue != null)
        {
            ps.setDouble(i++, numberValue);
        }
        else
        {
            ps.setNull(i++, Types.DOUBLE);
        }

        if (dateValue != null)
        {
            // Unlike the two audit timestamps, the date value is bound without the GMT calendar,
            // so it uses the JVM default time zone. readFromDatabase also reads it without a
            // calendar.
            ps.setTimestamp(i++, new Timestamp(dateValue.getTime()));
        }
        else
        {
            ps.setNull(i++, Types.TIMESTAMP);
        }

        // The Boolean is stored as 1 for input and 0 for output, the codes that inputFieldToString
        // decodes.
        if (inputField)
        {
            ps.setInt(i++, 1);
        }
        else
        {
            ps.setInt(i++, 0);
        }

        ps.executeUpdate();
    }

    private static final String STEP_LOGGED_FIELD_INS = "insert into PRA_STEP_LOGGED_FIELD (" +
            "AUDITTIMESTAMP," +
            "INSERTTIMESTAMP," +
            "SERVERID," +
            "INSTANCEID," +
            "INSTANCEITERATION," +
            "STEPID," +
            "STEPITERATION," +
            "DOCUMENTNAME," +
            "FIELDNAME," +
            "FIELDALIAS," +
            "STRINGVALUE," +
            "NUMBERVALUE," +
            "DATEVALUE," +
            "INPUTFIELD" +
            ") values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    /**
     * The instance columns are left out of the select because they are the filter. The column
     * order here fixes the indexes used by getX in readFromDatabase.
     */
    private static final String STEP_LOGGED_FIELD_SEL = "select " +
            "AUDITTIMESTAMP," +
            "INSERTTIMESTAMP," +
            "SERVERID," +
            "STEPID," +
            "STEPITERATION," +
            "DOCUMENTNAME," +
            "FIELDNAME," +
            "FIELDALIAS," +
            "STRINGVALUE," +
            "NUMBERVALUE," +
            "DATEVALUE," +
            "INPUTFIELD" +
            " from PRA_STEP_LOGGED_FIELD where INSTANCEID = ?" +
            " and INSTANCEITERATION = ?" +
            " order by AUDITTIMESTAMP ASC";

    /**
     * Reads an array of IData nodes from the step logged field table for the given
     * execution instance. Each IData node represents a row in the target table.
     * 
     * @param instanceId the execution instance ID for the process.
     * @param instanceIter the execution instance number for the process.
     * 
     * @return An array of IData objects containing data for the table row.
     */
    public static IData[] readFromDatabase(String instanceId,
                                           Integer instanceIter)
    {
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        List returnRows = new LinkedList();
        try
        {
            conn = ProcessAuditStorage.getConnection();
            ps = ProcessAuditStorage.getStatement(conn, STEP_LOGGED_FIELD_SEL,
                    "STEP_LOGGED_FIELD_SEL");
            ps.setString(1, instanceId);
            ps.setInt(2, instanceIter);
            rs = ps.executeQuery();
            // Each row becomes one IData node. The keys follow the insert field names, and the
            // timestamps are turned into strings.
            while (rs.next())
            {
                Timestamp auditTimestamp = rs.getTimestamp(1, AuditUtil.getGMTCalendar());
                Timestamp insertTimestamp = rs.getTimestamp(2, AuditUtil.getGMTCalendar());
                String serverId = rs.getString(3);
                String stepId = rs.getString(4);
                int stepIter = rs.getInt(5);
                String documentName = rs.getString(6);
                String fieldName = rs.getString(7);
                String fieldAlias = rs.getString(8);
                String stringValue = rs.getString(9);
                // getDouble returns 0 for SQL NULL. The number is therefore reported only when
                // both the string and the date are null. Otherwise a string row would show 0.0.
                double numberValue = rs.getDouble(10);
                Timestamp dateValue = rs.getTimestamp(11);
                int inputField = rs.getInt(12);
                // A stored 1 becomes "1 (Input)", and a stored 7 becomes "7 (Unknown)".
                String inputFieldString =
                        inputField + " (" + inputFieldToString(inputField) + ")";

                IData associatedNode = IDataFactory.create(new Object[][]{
                        {"stepId", stepId},
                        {"stepIteration", stepIter},
                        {"documentName", documentName},
                        {"fieldName", fieldName},
                        {"fieldAlias", fieldAlias},
                        {"stringValue", stringValue},
                        {"numberValue", stringValue == null && dateValue == null
                                ? numberValue
                                : null},
                        {"dateValue",
                                dateValue != null ? dateValue.toString() : null},
                        {"inputField", inputFieldString},
                        {"auditTimestamp", auditTimestamp.toString()},
                        {"insertTimestamp", insertTimestamp.toString()},
                        {"serverId", serverId}});
                returnRows.add(associatedNode);
            }
        }
        catch (SQLException sqle)
        {
            // Rows read before the failure are still in returnRows when they are handed to
            // handleDatabaseReadException.
            handleDatabaseReadException(returnRows, sqle);
        }
        finally
        {
            // The connection is released on both the success path and the SQLException path.
            ProcessAuditStorage.releaseConnection(conn);
        }

        // An empty result gives null, not a zero-length array, so callers must check for null.
        if (returnRows.isEmpty())
        {
            return null;
        }

        IData[] returnData = new IData[returnRows.size()];
        returnRows.toArray(returnData);
        return returnData;
    }


    /**
     * Maps the stored flag back to a label: 0 is "Output", 1 is "Input", and any other value is
     * "Unknown".
     */
    private static String inputFieldToString(int inputField)
    {
        switch (inputField)
        {
            case 0:
                return "Output";
            case 1:
                return "Input";
            default:
                return "Unknown";
        }
    }
}
