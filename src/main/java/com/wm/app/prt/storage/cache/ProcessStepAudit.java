package com.wm.app.prt.storage.cache;

import com.wm.app.prt.log.MessageLogger;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataBinCoder;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.LinkedList;
import java.util.List;

/**
 * This class is used to hold information for process step audit messages.
 *
 */
public class ProcessStepAudit extends BaseAudit
{

    private static final long serialVersionUID = -5344351646055612424L;

    /**
     * Together with instanceIter, identifies the process execution whose step rows
     * readFromDatabase returns; both are the WHERE keys of PROCESS_STEP_SEL.
     */
    private final String instanceId;

    private final Integer instanceIter;

    private final String stepId;

    private final Integer stepIter;

    private final Integer status;

    private final Integer system;

    private final String subprocessKey;

    // must be transient since the IData is Not serializable
    private transient IData pipeline;

    // must have an internal byte array to store
    // to support serialization
    private byte[] pipelineBytes = null;

    private String externalId;


    /**
     * Construct a new ProcessStepAudit object.
     * 
     * @param instanceId the execution instance ID for the process.
     * @param instanceIter the execution instance number for the process.
     * @param stepId The ID of the step.
     * @param stepIter The step iteration.
     * @param status the audit status to store.
     * @param system indicator whether step is run in system
     * @param subprocessKey the PRT key for subprocess if a subprocess was invoked
     * @param pipeline the pipeline to log
     * @param externalId an id provided by a calling application
     
     */
    public ProcessStepAudit(String instanceId, Integer instanceIter,
            String stepId, Integer stepIter, Integer status, Integer system, String subprocessKey,
            IData pipeline, String externalId)
    {
        this.instanceId = instanceId;
        this.instanceIter = instanceIter;
        this.stepId = stepId;
        this.stepIter = stepIter;
        this.status = status;
        this.system = system;
        this.subprocessKey = subprocessKey;
        this.pipeline = pipeline;
        this.externalId = externalId;
    }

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

    public Integer getStatus() {
        return status;
    }

    public Integer getSystem() {
        return system;
    }

    public String getSubprocessKey() {
        return subprocessKey;
    }


    public IData getPipeline() { return pipeline; }

    public String getExternalId() {
        return externalId;
    }

    /**
     * Including status and the audit time keeps keys distinct when the same step iteration is
     * audited again, e.g. "inst.1.step.2.3.1700000000000".
     */
    @Override
    public String getKey()
    {
        // add date to key since steps can dynamically 
        // loop back and re-execute
        return instanceId + "." +
               instanceIter + "." +
               stepId + "." +
               stepIter + "." +
               status + "." +
               getAuditTimestamp().getTime();
    }


    /**
     * Encodes the pipeline into pipelineBytes before default serialization so the transient IData
     * survives; if encoding fails the fields are still written, without the pipeline.
     */
    private void writeObject(ObjectOutputStream out)
            throws IOException {
      if (pipeline != null) {
        // if an error occurs do not serialize the pipeline
        try {
          IDataBinCoder coder = new IDataBinCoder();
          // pipelineBytes is only refreshed here, and cleared only when encoding fails, so bytes
          // from an earlier write stay in place if the pipeline is later null.
          pipelineBytes = coder.encodeToBytes(pipeline);
        } catch (IOException e) {
          // log exception but do not make guaranteed
          String pid = instanceId + ':' + instanceIter;
          MessageLogger.exceptionExecutionStep(pid, stepId, stepIter, 24, e, new Object[]{pid, stepId});
          pipelineBytes = null;
        }
      }
      out.defaultWriteObject();
    }

    /**
     * Restores the transient pipeline from pipelineBytes after the default fields are read; a
     * decode failure is logged and leaves pipeline null rather than failing deserialization.
     */
    private void readObject(ObjectInputStream in)
    throws IOException, ClassNotFoundException {
      in.defaultReadObject();
      
      if (pipelineBytes != null) {
        try {
          IDataBinCoder coder = new IDataBinCoder();
          pipeline = coder.decodeFromBytes(pipelineBytes);
        } catch (IOException e) {
          // log exception but do not make guaranteed
          String pid = instanceId + ':' + instanceIter;
          MessageLogger.exceptionExecutionStep(pid, stepId, stepIter, 24, e, new Object[]{pid, stepId});
        }
      }
    }

    /**
     * Parameter order must match the column list in PROCESS_STEP_INS exactly, thirteen
     * placeholders from AUDITTIMESTAMP to EXTERNALID.
     */
    @Override
    public void writeToDatabase(Connection conn) throws SQLException
    {
        PreparedStatement ps =
                ProcessAuditStorage.getStatement(conn, PROCESS_STEP_INS,
                        "PROCESS_STEP_INS");
        int i = 1;
        // Both timestamps are bound with a GMT calendar so stored values do not depend on the
        // server's default time zone.
        ps.setTimestamp(i++, new Timestamp(getAuditTimestamp().getTime()),
                AuditUtil.getGMTCalendar());
        ps.setTimestamp(i++, new Timestamp(System.currentTimeMillis()),
                AuditUtil.getGMTCalendar());
        ps.setString(i++, getServerId());
        ps.setString(i++, instanceId);
        // setInt unboxes the Integer fields, so a null instanceIter, stepIter, status or system
        // throws NullPointerException here.
        ps.setInt(i++, instanceIter);
        ps.setString(i++, stepId);
        ps.setInt(i++, stepIter);
        ps.setInt(i++, status);
        ps.setInt(i++, system);
        ps.setString(i++, subprocessKey);
    
        // store the byte array in the byte array db field
        byte[] pipelineBlob = null;
        // PIPELINEFLAG is 1 only when an encoded pipeline is stored, 0 when the pipeline is null.
        int pipelineFlag = 0;
        if (pipeline != null) {
            try {
                IDataBinCoder coder = new IDataBinCoder();
                pipelineBlob = coder.encodeToBytes(pipeline);
                if (pipelineBlob != null) {
                    pipelineFlag = 1;
                }
            } catch (IOException e) {
              // log exception but do not make guaranteed
              String pid = instanceId + ':' + instanceIter;
              MessageLogger.exceptionExecutionStep(pid, stepId, stepIter, 24, e, new Object[]{pid, stepId});
              // On an encoding failure the step row is still written, without its pipeline.
            }
        }

        ps.setBytes(i++, pipelineBlob);
        ps.setInt(i++, pipelineFlag);
        ps.setString(i++, externalId);
        ps.executeUpdate();
    }

    private static final String PROCESS_STEP_INS = "insert into PRA_PROCESS_STEP (" +
            "AUDITTIMESTAMP," +
            "INSERTTIMESTAMP," +
            "SERVERID," +
            "INSTANCEID," +
            "INSTANCEITERATION," +
            "STEPID," +
            "STEPITERATION," +
            "STATUS," +
            "SYSTEM," +
            "SUBPROCESSKEY," +
            "PIPELINE," +
            "PIPELINEFLAG," +
            "EXTERNALID" +
            ") values (?,?,?,?,?,?,?,?,?,?,?,?,?)";

    public static final String TABLE_NAME = "PRA_Process_Step";

    private static final String PROCESS_STEP_SEL = "select " +
            "AUDITTIMESTAMP," +
            "INSERTTIMESTAMP," +
            "SERVERID," +
            "STEPID," +
            "STEPITERATION," +
            "USERNAME," +
            "ROLENAME," +
            "STATUS," +
            "SYSTEM," +
            "PIPELINEFLAG," +
            "PIPELINE," +
            "SUBPROCESSKEY" +
            " from PRA_PROCESS_STEP where INSTANCEID = ?" +
            " and INSTANCEITERATION = ?" +
            " order by AUDITTIMESTAMP ASC";

    /**
     * Reads an array of IData nodes from the process step table for the given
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
            // The SELECT reads USERNAME and ROLENAME although PROCESS_STEP_INS never writes them.
            ps = ProcessAuditStorage.getStatement(conn, PROCESS_STEP_SEL, "PROCESS_STEP_SEL");
            ps.setString(1, instanceId);
            ps.setInt(2, instanceIter);
            rs = ps.executeQuery();
            while (rs.next())
            {
                Timestamp auditTimestamp = rs.getTimestamp(1, AuditUtil.getGMTCalendar());
                Timestamp insertTimestamp = rs.getTimestamp(2, AuditUtil.getGMTCalendar());
                String serverId = rs.getString(3);
                String stepId = rs.getString(4);
                int stepIter = rs.getInt(5);
                String userName = rs.getString(6);
                String roleName = rs.getString(7);
                int status = rs.getInt(8);
                int system = rs.getInt(9);
                int pipelineFlag = rs.getInt(10);
                byte[] pipelineBytes = rs.getBytes(11);
                String subprocessKey = rs.getString(12);
                String statusString =
                        status + " (" + AuditStatus.codeToString(status) + ")";
                Object pipeline = null;
                if (pipelineBytes != null) {
                  try {
                    IDataBinCoder coder = new IDataBinCoder();
                    pipeline = coder.decodeFromBytes(pipelineBytes);
                  } catch (IOException e) {
                    // An undecodable blob is reported as a String in the "pipeline" entry instead
                    // of an IData, so callers must handle both types.
                    pipeline = "Error decoding pipeline";
                  }
                }
                
                IData associatedNode = IDataFactory.create(new Object[][]{
                        {"stepId", stepId},
                        {"stepIteration", stepIter},
                        {"status", statusString},
                        {"system", system},
                        {"userName", userName},
                        {"roleName", roleName},
                        {"pipelineFlag", pipelineFlag},
                        {"pipeline", pipeline},
                        {"subprocessKey", subprocessKey},
                        {"auditTimestamp", auditTimestamp.toString()},
                        {"insertTimestamp", insertTimestamp.toString()},
                        {"serverId", serverId}});
                returnRows.add(associatedNode);
            }
        }
        catch (SQLException sqle)
        {
            handleDatabaseReadException(returnRows, sqle);
        }
        finally
        {
            ProcessAuditStorage.releaseConnection(conn);
        }

        // Returns null rather than an empty array when no rows match or when reading failed before
        // any row was added.
        if (returnRows.isEmpty())
        {
            return null;
        }

        IData[] returnData = new IData[returnRows.size()];
        returnRows.toArray(returnData);
        return returnData;
    }
}
