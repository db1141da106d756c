/*
 * Persists a BPMN engine's runtime state in relational tables through plain JDBC: definitions,
 * process instances, activity instances, their data values, work items, users and end points.
 * Every method runs its own SQL on the one Connection held in conn, so that connection must be
 * set, through the constructor or setConnection, before any call; getDao hands out a shared
 * instance whose connection starts as null. Rows come back as HashMaps with fixed snake_case or
 * camelCase keys, which callers must read by exactly those names. Lookups by key return an empty
 * map, null, zero or false when nothing matches, and every method except createDefinition prints
 * an SQLException and returns that default instead of throwing. Data values live in two columns,
 * text in DATA_VALUE and bytes in DATA_XML_VALUE; writers fill one of them and readers check the
 * text column first.
 */
package org.dranovex.bpmn.engine.persistence;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dranovex.model.XMLElement;
import org.dranovex.model.bpmn.BPMNModelCodec;
import org.dranovex.model.bpmn.elements.core.common.FlowNode;
import org.dranovex.model.bpmn.elements.core.infrastructure.Definitions;
import org.dranovex.model.bpmn.elements.process.BPMNProcess;
import org.dranovex.model.bpmn.elements.process.data.ItemAwareElement;

/**
 * DAO base on the JDBC.
 */
public class JdbcDao {

    /**
     * Shared formatter for every STATE_TIME and CREATE_TIME string; its fields are zero-padded and
     * run from year down to second, so two stamps it produced compare as text in time order.
     */
    private final static SimpleDateFormat DF;
    /**
     * Lazily created instance handed out by getDao; it is built with the private constructor, so
     * its conn stays null until setConnection is called on it.
     */
    private static JdbcDao dao;
    /**
     * Connection every query and update is issued on; nothing in this class opens, commits or
     * closes it, so its lifecycle and commit mode belong to whoever supplies it.
     */
    private Connection conn;

    static {
        DF = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
    }

    /**
     * Called only from getDao; it leaves conn null, so the shared instance needs setConnection
     * before any data method is used.
     */
    private JdbcDao() {
    }

    /**
     * Constructor with connection
     */
    public JdbcDao(Connection connection) {
        // Builds an instance independent of the getDao singleton, bound from the start to the
        // given connection.
        conn = connection;
    }

    /**
     * Get the DAO instance of JdbcDao.
     */
    public static JdbcDao getDao() {
        // The first call creates the instance and later calls return the same object, carrying
        // whatever connection was last set on it.
        if ( dao == null ) {
            dao = new JdbcDao();
        }
        return dao;
    }

    public Connection getConnection() {
        // Returns the currently bound connection, which is null for a singleton that has not been
        // configured yet.
        return conn;
    }

    /**
     * Set the connection
     */
    public void setConnection(Connection connection) {
        // Rebinding affects every later call on this instance, including calls made by other
        // holders of the getDao singleton.
        conn = connection;
    }

    /**
     * Get all the bpmn definitions from database.
     */
    public List<Map<String, Object>> getBPMNDefinitionList() {
        // Each row becomes a map with keys id, def_id, def_name, no_of_processes, def_content,
        // author, comment, create_time and version; the list is empty when no row has HEAD = 1 or
        // the query fails at once.
        List<Map<String, Object>> definitions = new ArrayList<Map<String, Object>>();
        // Try-with-resources closes the statement and result set even when a read throws, and the
        // query keeps only rows flagged HEAD = 1.
        try ( Statement statement = conn.createStatement();
              ResultSet rs = statement
                    .executeQuery( "SELECT ID, DEF_ID, DEF_NAME, NO_OF_PROCESSES, DEF_CONTENT, AUTHOR, COMMENT, CREATE_TIME, REVISION FROM YAO_DEFINITIONS WHERE HEAD = 1" ) ) {
            while ( rs.next() ) {
                Map<String, Object> one = new HashMap<String, Object>();
                one.put( "id", rs.getLong( 1 ) );
                one.put( "def_id", rs.getString( 2 ) );
                String name = rs.getString( 3 );
                // A null or empty DEF_NAME falls back to the definition id, so def_name is null or
                // empty only when DEF_ID is too; for example DEF_NAME '' with DEF_ID defs1 yields
                // def_name defs1.
                if ( name == null || name.isEmpty() ) {
                    name = (String) one.get( "def_id" );
                }
                one.put( "def_name", name );
                one.put( "no_of_processes", rs.getInt( 4 ) );
                // The definition content is kept as the raw bytes read from the column and is not
                // decoded here.
                one.put( "def_content", rs.getBytes( 5 ) );
                one.put( "author", rs.getString( 6 ) );
                one.put( "comment", rs.getString( 7 ) );
                one.put( "create_time", rs.getString( 8 ) );
                // The ninth selected column, REVISION, is exposed under the key version.
                one.put( "version", rs.getInt( 9 ) );
                definitions.add( one );
            }
        } catch ( SQLException e ) {
            // If a read fails part way through, the maps built so far stay in the list and are
            // returned as a partial result.
            e.printStackTrace();
        }
        return definitions;
    }

    /**
     * Get the bpmn definition content as inputStream with the bpmn definition id.
     */
    public InputStream getBPMNDefinitionContent(Long bpmnDefinitionId) {
        // Stays null when no row has the given id or the query fails, so callers must check for
        // null before reading the stream.
        ByteArrayInputStream bais = null;
        try {
            String sql = "SELECT DEF_CONTENT FROM YAO_DEFINITION WHERE ID = ?";
            PreparedStatement statement = conn.prepareStatement( sql );
            statement.setLong( 1, bpmnDefinitionId );
            ResultSet rs = statement.executeQuery();
            if ( rs.next() ) {
                // The whole DEF_CONTENT value is loaded into memory and wrapped, so the stream
                // needs no open database resource afterwards.
                bais = new ByteArrayInputStream( rs.getBytes( 1 ) );
            }
        } catch ( SQLException e ) {
            e.printStackTrace();
        }
        return bais;
    }

    /**
     * Returns a two-slot array: slot 0 holds the instance's PROCESS_ID string, slot 1 first holds
     * the raw content stream and is then replaced in place by the decoded Definitions model.
     */
    public Object[] getBPMNDefinitionByInstance(Long processInstanceId) {
        Object[] result = getBPMNDefinitionContentByInstance( processInstanceId );
        // Decoding reads the stream that getBPMNDefinitionContentByInstance left in slot 1, and
        // initImportedElements runs on the model before it is stored back into the same array.
        Definitions defs = new BPMNModelCodec().decode( result[1] );
        defs.initImportedElements( "" );
        result[1] = defs;
        return result;
    }

    /**
     * Joins the instance to its definition through PI.DEF_ID = DEF.ID; when no instance has the
     * given id both slots of the array stay null.
     */
    public Object[] getBPMNDefinitionContentByInstance(Long processInstanceId) {
        Object[] result = new Object[2];
        try {
            String sql = "SELECT PI.PROCESS_ID, DEF.DEF_CONTENT FROM YAO_DEFINITION DEF, YAO_PROCESS_INSTANCE PI WHERE PI.DEF_ID = DEF.ID AND PI.ID = ?";
            PreparedStatement statement = conn.prepareStatement( sql );
            statement.setLong( 1, processInstanceId );
            ResultSet rs = statement.executeQuery();
            if ( rs.next() ) {
                result[0] = rs.getString( 1 );
                // The content bytes are read fully into a byte-array stream, so the result remains
                // usable after the result set is gone.
                result[1] = new ByteArrayInputStream( rs.getBytes( 2 ) );
            }
        } catch ( SQLException e ) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Create a new bpmn definitions.
     */
    public Long createDefinition(Map<String, Object> defData) {
        // Stays null only if the driver reports no generated key, because an SQL failure in this
        // method is rethrown rather than swallowed.
        Long id = null;
        try {
            String sql = "INSERT INTO YAO_DEFINITION(DEF_ID,DEF_NAME,NO_OF_PROCESSES,DEF_CONTENT,AUTHOR,COMMENT,CREATE_TIME,VERSION) VALUES(?,?,?,?,?,?,?,?);";
            PreparedStatement statement = conn.prepareStatement( sql, Statement.RETURN_GENERATED_KEYS );
            statement.setString( 1, (String) defData.get( "def_id" ) );
            statement.setString( 2, (String) defData.get( "def_name" ) );
            // no_of_processes and version must be Integer entries; a missing key fails on unboxing
            // with NullPointerException and another type with ClassCastException, neither of which
            // is caught here.
            statement.setInt( 3, (Integer) defData.get( "no_of_processes" ) );
            statement.setBytes( 4, (byte[]) defData.get( "def_content" ) );
            statement.setString( 5, (String) defData.get( "author" ) );
            statement.setString( 6, (String) defData.get( "comment" ) );
            statement.setString( 7, (String) defData.get( "create_time" ) );
            statement.setInt( 8, (Integer) defData.get( "version" ) );
            statement.execute();
            ResultSet rs = statement.getGeneratedKeys();
            if ( rs.next() ) {
                id = rs.getLong( 1 );
            }
        } catch ( SQLException e ) {
            // Unlike the other writers, a failed definition insert surfaces to the caller as an
            // unchecked exception wrapping the SQLException.
            throw new IllegalStateException( e );
        }
        return id;
    }

    /**
     * Deletes one definition row by primary key; an unknown id changes nothing, and a failure is
     * only printed.
     */
    public void deleteDefinition(Long id) {
        try {
            String sql = "DELETE FROM YAO_DEFINITION WHERE ID = ?";
            PreparedStatement statement = conn.prepareStatement( sql );
            statement.setLong( 1, id );
            statement.executeUpdate();
        } catch ( SQLException e ) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a top-level instance row from a definition map such as one from
     * getBPMNDefinitionList (keys id, def_name, version) plus the caller's global key and owner,
     * returning the generated id or null on failure.
     */
    public Long createProcessInstance(BPMNProcess process,
                                      Map<String, Object> defData,
                                      String key,
                                      String user) {
        Long id = null;
        try {
            // One timestamp is taken and written to both STATE_TIME and CREATE_TIME, so a fresh
            // row shows the two equal.
            String now = DF.format( new Date() );
            String sql =
                    "INSERT INTO YAO_PROCESS_INSTANCE(DEF_ID,DEF_NAME,VERSION,PROCESS_GLOBAL_KEY,PROCESS_ID,PROCESS_NAME,OWNER,STATE,STATE_TIME,CREATE_TIME) "
                            + "VALUES(?,?,?,?,?,?,?,?,?,?);";
            PreparedStatement statement = conn.prepareStatement( sql, Statement.RETURN_GENERATED_KEYS );
            // The id entry must be a Long and version an Integer; both are unboxed, so an absent
            // key throws NullPointerException outside the SQLException handler.
            statement.setLong( 1, (Long) defData.get( "id" ) );
            statement.setString( 2, (String) defData.get( "def_name" ) );
            statement.setInt( 3, (Integer) defData.get( "version" ) );
            statement.setString( 4, key );
            statement.setString( 5, process.getId() );
            // The stored process name is the model object's string form, so its text depends on
            // BPMNProcess.toString.
            statement.setString( 6, process.toString() );
            statement.setString( 7, user );
            // New top-level instances start in open.notRunning.notStarted, which still matches the
            // prefix filters below; getProcessInstanceList with state open binds open% and returns
            // them.
            statement.setString( 8, "open.notRunning.notStarted" );
            statement.setString( 9, now );
            statement.setString( 10, now );
            statement.execute();
            ResultSet rs = statement.getGeneratedKeys();
            if ( rs.next() ) {
                id = rs.getLong( 1 );
            }
        } catch ( SQLException e ) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * Creates an instance started from another instance: it records CALLING_INSTANCE_ID and starts
     * directly in open.running, with definition, key and owner all taken from internalParams.
     */
    public Long createProcessInstance(BPMNProcess process, Map<?, ?> internalParams) {
        Long id = null;
        try {
            String now = DF.format( new Date() );
            String sql =
                    "INSERT INTO YAO_PROCESS_INSTANCE(DEF_ID,DEF_NAME,VERSION,CALLING_INSTANCE_ID,PROCESS_GLOBAL_KEY,PROCESS_ID,PROCESS_NAME,OWNER,STATE,STATE_TIME,CREATE_TIME) "
                            + "VALUES(?,?,?,?,?,?,?,?,?,?,?);";
            PreparedStatement statement = conn.prepareStatement( sql, Statement.RETURN_GENERATED_KEYS );
            // internalParams must hold def_id and calling_instance_id as Long and version as
            // Integer; this overload reads the definition id under def_id where the other one
            // reads id.
            statement.setLong( 1, (Long) internalParams.get( "def_id" ) );
            statement.setString( 2, (String) internalParams.get( "def_name" ) );
            statement.setInt( 3, (Integer) internalParams.get( "version" ) );
            statement.setLong( 4, (Long) internalParams.get( "calling_instance_id" ) );
            statement.setString( 5, (String) internalParams.get( "global_key" ) );
            statement.setString( 6, process.getId() );
            statement.setString( 7, process.toString() );
            statement.setString( 8, (String) internalParams.get( "owner" ) );
            statement.setString( 9, "open.running" );
            statement.setString( 10, now );
            statement.setString( 11, now );
            statement.execute();
            ResultSet rs = statement.getGeneratedKeys();
            if ( rs.next() ) {
                id = rs.getLong( 1 );
            }
        } catch ( SQLException e ) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * Get the process instances with the state given.
     */
    public List<Map<String, Object>> getProcessInstanceList(String state) {
        // A null state returns every instance; otherwise state is a prefix, so open yields both
        // open.running and open.notRunning.notStarted rows.
        List<Map<String, Object>> pis = new ArrayList<Map<String, Object>>();
        try {
            String sql =
                    "SELECT ID, DEF_ID, DEF_NAME, VERSION, CALLING_INSTANCE_ID, PROCESS_GLOBAL_KEY, PROCESS_ID, PROCESS_NAME, OWNER, STATE, STATE_TIME, CREATE_TIME "
                            + "FROM YAO_PROCESS_INSTANCE";
            // The WHERE clause and its parameter are added under the same null test, keeping the
            // placeholder count equal to the number of bound values.
            if ( state != null ) {
                sql += " WHERE STATE LIKE ?";
            }
            PreparedStatement statement = conn.prepareStatement( sql );
            if ( state != null ) {
                statement.setString( 1, state + "%" );
            }
            ResultSet rs = statement.executeQuery();
            while ( rs.next() ) {
                Map<String, Object> one = new HashMap<String, Object>();
                one.put( "id", rs.getLong( 1 ) );
                one.put( "def_id", rs.getLong( 2 ) );
                one.put( "def_name", rs.getString( 3 ) );
                one.put( "version", rs.getInt( 4 ) );
                // getLong gives 0 for a SQL NULL, so an instance created without a calling
                // instance reports calling_instance_id 0 rather than null.
                one.put( "calling_instance_id", rs.getLong( 5 ) );
                one.put( "global_key", rs.getString( 6 ) );
                one.put( "process_id", rs.getString( 7 ) );
                one.put( "process_name", rs.getString( 8 ) );
                one.put( "owner", rs.getString( 9 ) );
                one.put( "state", rs.getString( 10 ) );
                // STATE_TIME is published under the key update_time, the same key the other
                // instance and work item readers use.
                one.put( "update_time", rs.getString( 11 ) );
                one.put( "create_time", rs.getString( 12 ) );
                pis.add( one );
            }
        } catch ( SQLException e ) {
            e.printStackTrace();
        }
        return pis;
    }

    /**
     * Same row shape as getProcessInstanceList, limited to one global key; key is always bound as
     * parameter 1 and the optional state prefix as parameter 2.
     */
    public List<Map<String, Object>> getProcessInstances(String key, String state) {
        List<Map<String, Object>> pis = new ArrayList<Map<String, Object>>();
        try {
            String sql = "SELECT ID, DEF_ID, DEF_NAME, VERSION, CALLING_INSTANCE_ID, "
                    + "PROCESS_GLOBAL_KEY, PROCESS_ID, PROCESS_NAME, OWNER, STATE, STATE_TIME, CREATE_TIME "
                    + "FROM YAO_PROCESS_INSTANCE WHERE PROCESS_GLOBAL_KEY = ?";
            if ( state != null ) {
                sql += " AND STATE LIKE ?";
            }
            PreparedStatement statement = conn.prepareStatement( sql );
            statement.setString( 1, key );
            if ( state != null ) {
                statement.setString( 2, state + "%" );
            }
            ResultSet rs = statement.executeQuery();
            while ( rs.next() ) {
                Map<String, Object> one = new HashMap<String, Object>();
                one.put( "id", rs.getLong( 1 ) );
                one.put( "def_id", rs.getLong( 2 ) );
                one.put( "def_name", rs.getString( 3 ) );
                one.put( "version", rs.getInt( 4 ) );
                one.put( "calling_instance_id", rs.getLong( 5 ) );
                one.put( "global_key", rs.getString( 6 ) );
                one.put( "process_id", rs.getString( 7 ) );
                one.put( "process_name", rs.getString( 8 ) );
                one.put( "owner", rs.getString( 9 ) );
                one.put( "state", rs.getString( 10 ) );
                one.put( "update_time", rs.getString( 11 ) );
                one.put( "create_time", rs.getString( 12 ) );
                pis.add( one );
            }
        } catch ( SQLException e ) {
            e.printStackTrace();
        }
        return pis;
    }

    /**
     * Get the process instance with the process id and global key given.
     */
    public Map<String, Object> getProcessInstance(String processId, String key) {
        // The result is never null: a missing instance shows as an empty map, so callers test for
        // the id key.
        Map<String, Object> one = new HashMap<String, Object>();
        try {
            String sql =
                    "SELECT ID, DEF_ID, DEF_NAME, VERSION, CALLING_INSTANCE_ID, PROCESS_GLOBAL_KEY, PROCESS_ID, PROCESS_NAME, OWNER, STATE, "
                            + "STATE_TIME, CREATE_TIME FROM YAO_PROCESS_INSTANCE WHERE PROCESS_ID = ? AND PROCESS_GLOBAL_KEY = ?";
            PreparedStatement statement = conn.prepareStatement( sql );
            statement.setString( 1, processId );
            statement.setString( 2, key );
            ResultSet rs = statement.executeQuery();
            // Only the first row is read, so if several instances share the same process id and
            // key, which one is returned depends on the database's row order.
            if ( rs.next() ) {
                one.put( "id", rs.getLong( 1 ) );
                one.put( "def_id", rs.getLong( 2 ) );
                one.put( "def_name", rs.getString( 3 ) );
                one.put( "version", rs.getInt( 4 ) );
                one.put( "calling_instance_id", rs.getLong( 5 ) );
                one.put( "global_key", rs.getString( 6 ) );
                one.put( "process_id", rs.getString( 7 ) );
                one.put( "process_name", rs.getString( 8 ) );
                one.put( "owner", rs.getString( 9 ) );
                one.put( "state", rs.getString( 10 ) );
                one.put( "update_time", rs.getString( 11 ) );
                one.put( "create_time", rs.getString( 12 ) );
            }
        } catch ( SQLException e ) {
            e.printStackTrace();
        }
        return one;
    }

    /**
     * Get the process instance with the id given.
     */
    public Map<String, Object> getProcessInstance(Long id) {
        // Primary-key lookup producing the same key set as the other instance readers; an unknown
        // id gives an empty map.
        Map<String, Object> one = new HashMap<String, Object>();
        try {
            String sql =
                    "SELECT ID, DEF_ID, DEF_NAME, VERSION, CALLING_INSTANCE_ID, PROCESS_GLOBAL_KEY, PROCESS_ID, PROCESS_NAME, OWNER, STATE, "
                            + "STATE_TIME, CREATE_TIME FROM YAO_PROCESS_INSTANCE WHERE ID = ?";
            PreparedStatement statement = conn.prepareStatement( sql );
            statement.setLong( 1, id );
            ResultSet rs = statement.executeQuery();
            if ( rs.next() ) {
                one.put( "id", rs.getLong( 1 ) );
                one.put( "def_id", rs.getLong( 2 ) );
                one.put( "def_name", rs.getString( 3 ) );
                one.put( "version", rs.getInt( 4 ) );
                one.put( "calling_instance_id", rs.getLong( 5 ) );
                one.put( "global_key", rs.getString( 6 ) );
                one.put( "process_id", rs.getString( 7 ) );
                one.put( "process_name", rs.getString( 8 ) );
                one.put( "owner", rs.getString( 9 ) );
                one.put( "state", rs.getString( 10 ) );
                one.put( "update_time", rs.getString( 11 ) );
                one.put( "create_time", rs.getString( 12 ) );
            }
        } catch ( SQLException e ) {
            e.printStackTrace();
        }
        return one;
    }

    /**
     * Update the process instance's state.
     */
    public void changeProcessInstanceState(Long id, String state) {
        // STATE_TIME is refreshed together with STATE on every call, even when the new state
        // equals the old one; an unknown id updates nothing without any signal.
        String now = DF.format( new Date() );
        try {
            String sql = "UPDATE YAO_PROCESS_INSTANCE SET STATE = ?, STATE_TIME = ? " + "WHERE ID = ?";
            PreparedStatement statement = conn.prepareStatement( sql );
            statement.setString( 1, state );
            statement.setString( 2, now );
            statement.setLong( 3, id );
            statement.executeUpdate();
        } catch ( SQLException e ) {
            e.printStackTrace();
        }
    }

    /**
     * Delete the process instance by id.
     */
    public void deleteProcessInstance(Long id) {
        // This statement touches YAO_PROCESS_INSTANCE alone; the instance's data rows have their
        // own delete in deleteProcessInstanceData.
        try {
            String sql = "DELETE FROM YAO_PROCESS_INSTANCE WHERE ID = ?";
            PreparedStatement statement = conn.prepareStatement( sql );
            statement.setLong( 1, id );
            statement.executeUpdate();
        } catch ( SQLException e ) {
            e.printStackTrace();
        }
    }

    /**
     * Delete data of the process instance.
     */
    public void deleteProcessInstanceData(Long id) {
        try {
            // Removes every data row of the instance, whatever sub process instance or loop
            // counter it carries.
            String sql = "DELETE FROM YAO_PROCESS_INSTANCE_DATA WHERE PROCESS_INSTANCE_ID = ?";
            PreparedStatement statement = conn.prepareStatement( sql );
            statement.setLong( 1, id );
            statement.executeUpdate();
        } catch ( SQLException e ) {
            e.printStackTrace();
        }

    }

    /**
     * Get the activity ids of the open activity instances of the process instance.
     */
    public List<String> getActiveActivities(Long id) {
        // Lists the ACTIVITY_ID of each activity instance whose state starts with open; an
        // activity with several open instances, such as several loop iterations, appears once per
        // instance.
        List<String> ids = new ArrayList<String>();
        try {
            String sql = "SELECT ACTIVITY_ID "
                    + "FROM YAO_ACTIVITY_INSTANCE "
                    + "WHERE PROCESS_INSTANCE_ID = ? "
                    + "AND STATE LIKE 'open%'";
            PreparedStatement statement = conn.prepareStatement( sql );
            statement.setLong( 1, id );
            ResultSet rs = statement.executeQuery();
            while ( rs.next() ) {
                ids.add( rs.getString( 1 ) );
            }
        } catch ( SQLException e ) {
            e.printStackTrace();
        }
        return ids;
    }

    /**
     * Activity instance rows of one process instance, optionally narrowed by a state prefix; the
     * maps mix snake_case ids with the camelCase keys loopCounter and loopCardinality.
     */
    public List<Map<String, Object>> getActivityInstances(Long processInstanceId, String state) {
        List<Map<String, Object>> ais = new ArrayList<Map<String, Object>>();
        try {
            String sql = "SELECT ID,PROCESS_INSTANCE_ID,OUTER_INSTANCE_ID,ACTIVITY_ID,ACTIVITY_NAME,LOOP_COUNTER,LOOP_CARDINALITY,STATE "
                    + "FROM YAO_ACTIVITY_INSTANCE "
                    + "WHERE PROCESS_INSTANCE_ID = ?";
            if ( state != null ) {
                sql += " AND STATE LIKE ?";
            }
            PreparedStatement statement = conn.prepareStatement( sql );
            statement.setLong( 1, processInstanceId );
            if ( state != null ) {
                statement.setString( 2, state + "%" );
            }
            ResultSet rs = statement.executeQuery();
            while ( rs.next() ) {
                Map<String, Object> one = new HashMap<String, Object>();
                one.put( "id", rs.getLong( 1 ) );
                one.put( "process_instance_id", rs.getLong( 2 ) );
                // getLong and getInt map SQL NULL to 0, so an unset outer instance, counter or
                // cardinality reads as 0 in these maps.
                one.put( "outer_instance_id", rs.getLong( 3 ) );
                one.put( "activity_id", rs.getString( 4 ) );
                one.put( "activity_name", rs.getString( 5 ) );
                one.put( "loopCounter", rs.getInt( 6 ) );
                one.put( "loopCardinality", rs.getInt( 7 ) );
                one.put( "state", rs.getString( 8 ) );
                ais.add( one );
            }
        } catch ( SQLException e ) {
            e.printStackTrace();
        }
        return ais;
    }

    /**
     * Children of an outer activity instance, found by OUTER_INSTANCE_ID alone, in any state and
     * without a process instance filter.
     */
    public List<Map<String, Object>> getActivityInnerInstances(Long outInstanceId) {
        List<Map<String, Object>> ais = new ArrayList<Map<String, Object>>();
        try {
            String sql = "SELECT ID,PROCESS_INSTANCE_ID,OUTER_INSTANCE_ID,ACTIVITY_ID,ACTIVITY_NAME,LOOP_COUNTER,LOOP_CARDINALITY,STATE "
                    + "FROM YAO_ACTIVITY_INSTANCE WHERE OUTER_INSTANCE_ID = ?";
            PreparedStatement statement = conn.prepareStatement( sql );
            statement.setLong( 1, outInstanceId );
            ResultSet rs = statement.executeQuery();
            while ( rs.next() ) {
                Map<String, Object> one = new HashMap<String, Object>();
                one.put( "id", rs.getLong( 1 ) );
                one.put( "process_instance_id", rs.getLong( 2 ) );
                one.put( "outer_instance_id", rs.getLong( 3 ) );
                one.put( "activity_id", rs.getString( 4 ) );
                one.put( "activity_name", rs.getString( 5 ) );
                one.put( "loopCounter", rs.getInt( 6 ) );
                one.put( "loopCardinality", rs.getInt( 7 ) );
                one.put( "state", rs.getString( 8 ) );
                ais.add( one );
            }
        } catch ( SQLException e ) {
            e.printStackTrace();
        }
        return ais;
    }

    /**
     * Single activity instance by primary key, returning an empty map when the id is unknown.
     */
    public Map<String, Object> getActivityInstance(Long id) {
        Map<String, Object> one = new HashMap<String, Object>();
        try {
            String sql = "SELECT ID,PROCESS_INSTANCE_ID,OUTER_INSTANCE_ID,ACTIVITY_ID,ACTIVITY_NAME,LOOP_COUNTER,LOOP_CARDINALITY,STATE "
                    + "FROM YAO_ACTIVITY_INSTANCE WHERE ID = ?";
            PreparedStatement statement = conn.prepareStatement( sql );
            statement.setLong( 1, id );
            ResultSet rs = statement.executeQuery();
            if ( rs.next() ) {
                one.put( "id", rs.getLong( 1 ) );
                one.put( "process_instance_id", rs.getLong( 2 ) );
                one.put( "outer_instance_id", rs.getLong( 3 ) );
                one.put( "activity_id", rs.getString( 4 ) );
                one.put( "activity_name", rs.getString( 5 ) );
                one.put( "loopCounter", rs.getInt( 6 ) );
                one.put( "loopCardinality", rs.getInt( 7 ) );
                one.put( "state", rs.getString( 8 ) );
            }
        } catch ( SQLException e ) {
            e.printStackTrace();
        }
        return one;
    }

    /**
     * Get the activity instances of the process with the loop counter and activity id
     */
    public Map<String, Object> getActivityInstance(Long processInstanceId,
                                                   Long outInstanceId,
                                                   String activityId,
                                                   int loopCounter,
                                                   String state) {
        // Matches outer instance, loop counter, process instance and activity id exactly, and
        // state by prefix when given; placeholders follow the SQL order, not the order of the
        // method's parameters.
        Map<String, Object> one = new HashMap<String, Object>();
        try {
            String sql = "SELECT ID,PROCESS_INSTANCE_ID,OUTER_INSTANCE_ID,ACTIVITY_ID,ACTIVITY_NAME,LOOP_COUNTER,LOOP_CARDINALITY,STATE "
                    + "FROM YAO_ACTIVITY_INSTANCE WHERE OUTER_INSTANCE_ID = ? AND LOOP_COUNTER = ? "
                    + "AND PROCESS_INSTANCE_ID = ? AND ACTIVITY_ID = ?";
            if ( state != null ) {
                sql += " AND STATE LIKE ?";
            }
            PreparedStatement statement = conn.prepareStatement( sql );
            // outInstanceId and processInstanceId are unboxed by setLong, so null for either
            // throws NullPointerException instead of matching NULL.
            statement.setLong( 1, outInstanceId );
            statement.setInt( 2, loopCounter );
            statement.setLong( 3, processInstanceId );
            statement.setString( 4, activityId );
            if ( state != null ) {
                statement.setString( 5, state + "%" );
            }
            ResultSet rs = statement.executeQuery();
            // Only the first matching row is used; the map stays empty when no instance fits every
            // condition.
            if ( rs.next() ) {
                one.put( "id", rs.getLong( 1 ) );
                one.put( "process_instance_id", rs.getLong( 2 ) );
                one.put( "outer_instance_id", rs.getLong( 3 ) );
                one.put( "activity_id", rs.getString( 4 ) );
                one.put( "activity_name", rs.getString( 5 ) );
                one.put( "loopCounter", rs.getInt( 6 ) );
                one.put( "loopCardinality", rs.getInt( 7 ) );
                one.put( "state", rs.getString( 8 ) );
            }
        } catch ( SQLException e ) {
            e.printStackTrace();
        }
        return one;
    }

    /**
     * Check the outer activity instance with state given.
     */
    public boolean checkActivityInstanceState(Long processInstanceId, String activityId, String state) {
        try {
            // STATE is compared for exact equality, unlike the prefix matching elsewhere, so open
            // does not match open.running here.
            String sql = "SELECT ID FROM YAO_ACTIVITY_INSTANCE WHERE PROCESS_INSTANCE_ID = ? AND ACTIVITY_ID = ? AND STATE = ?";
            PreparedStatement statement = conn.prepareStatement( sql );
            statement.setLong( 1, processInstanceId );
            statement.setString( 2, activityId );
            statement.setString( 3, state );
            ResultSet rs = statement.executeQuery();
            // True as soon as one matching row exists; how many rows match is not counted.
            return rs.next();
        } catch ( SQLException e ) {
            e.printStackTrace();
            // A query failure reads as false, the same answer as no matching instance.
            return false;
        }
    }

    /**
     * Writes LOOP_CARDINALITY on the activity instance row, the value getActivityLoopCardinality
     * reads back.
     */
    public void setActivityLoopCardinality(Long id, int loopCardinality) {
        try {
            String sql = "UPDATE YAO_ACTIVITY_INSTANCE SET LOOP_CARDINALITY = ? WHERE ID = ?";
            PreparedStatement statement = conn.prepareStatement( sql );
            statement.setInt( 1, loopCardinality );
            statement.setLong( 2, id );
            statement.executeUpdate();
        } catch ( SQLException e ) {
            e.printStackTrace();
        }

    }

    public int getActivityLoopCardinality(Long id) {
        // Defaults to 0 when the id is unknown, the column is NULL or the query fails, so those
        // cases cannot be told apart.
        int cardinality = 0;
        try {
            String sql = "SELECT LOOP_CARDINALITY FROM YAO_ACTIVITY_INSTANCE WHERE ID = ?";
            PreparedStatement statement = conn.prepareStatement( sql );
            statement.setLong( 1, id );
            ResultSet rs = statement.executeQuery();
            if ( rs.next() ) {
                cardinality = rs.getInt( 1 );
            }
        } catch ( SQLException e ) {
            e.printStackTrace();
        }
        return cardinality;
    }

    /**
     * Two updates run in sequence: the instance row, then every data row of that instance, both
     * set to the same counter so data loop counters follow the instance.
     */
    public void updateActivityLoopCounter(Long id, int loopCounter) {
        try {
            String sql = "UPDATE YAO_ACTIVITY_INSTANCE SET LOOP_COUNTER = ? WHERE ID = ?";
            PreparedStatement statement = conn.prepareStatement( sql );
            statement.setInt( 1, loopCounter );
            statement.setLong( 2, id );
            statement.executeUpdate();
            // If the first update throws, control jumps to the handler and this second update
            // never runs, leaving the data rows on their old counter.
            sql = "UPDATE YAO_ACTIVITY_INSTANCE_DATA SET LOOP_COUNTER = ? WHERE ACTIVITY_INSTANCE_ID = ?";
            statement = conn.prepareStatement( sql );
            statement.setInt( 1, loopCounter );
            statement.setLong( 2, id );
            statement.executeUpdate();
        } catch ( SQLException e ) {
            e.printStackTrace();
        }
    }

    public int getActivityLoopCounter(Long id) {
        // Returns 0 for an unknown id, a NULL column or a failed query, the same defaults as the
        // cardinality reader.
        int loopCounter = 0;
        try {
            String sql = "SELECT LOOP_COUNTER FROM YAO_ACTIVITY_INSTANCE WHERE ID = ?";
            PreparedStatement statement = conn.prepareStatement( sql );
            statement.setLong( 1, id );
            ResultSet rs = statement.executeQuery();
            if ( rs.next() ) {
                loopCounter = rs.getInt( 1 );
            }
        } catch ( SQLException e ) {
            e.printStackTrace();
        }
        return loopCounter;
    }

    /**
     * Change the outer activity instance's state.
     */
    public void changeActivityInstanceState(Long id, String state) {
        // The state string replaces the old one outright, with no check of the previous value, and
        // STATE_TIME is restamped with the current time.
        try {
            String now = DF.format( new Date() );
            String sql = "UPDATE YAO_ACTIVITY_INSTANCE SET STATE = ?, STATE_TIME = ? WHERE ID = ?";
            PreparedStatement statement = conn.prepareStatement( sql );
            statement.setString( 1, state );
            statement.setString( 2, now );
            statement.setLong( 3, id );
            statement.executeUpdate();
        } catch ( SQLException e ) {
            e.printStackTrace();
        }
    }

    /**
     * Create a new outer activity instance with the arguments given.
     */
    public Long createActivityInstance(Long processInstanceId,
                                       Long outInstanceId,
                                       FlowNode node,
                                       int loopCounter,
                                       String state) {
        // Inserts an activity instance under a process instance and an outer instance with the
        // node's id and name, the loop counter and the state; both timestamps share one value and
        // the generated id, or null, is returned.
        Long id = null;
        try {
            String now = DF.format( new Date() );
            String sql =
                    "INSERT INTO YAO_ACTIVITY_INSTANCE(PROCESS_INSTANCE_ID,OUTER_INSTANCE_ID,ACTIVITY_ID,ACTIVITY_NAME,LOOP_COUNTER,STATE,STATE_TIME,CREATE_TIME) "
                            + "VALUES(?,?,?,?,?,?,?,?);";
            PreparedStatement statement = conn.prepareStatement( sql, Statement.RETURN_GENERATED_KEYS );
            statement.setLong( 1, processInstanceId );
            // A null outer instance id fails on unboxing with NullPointerException rather than
            // storing NULL.
            statement.setLong( 2, outInstanceId );
            statement.setString( 3, node.getId() );
            statement.setString( 4, node.getName() );
            statement.setInt( 5, loopCounter );
            statement.setString( 6, state );
            statement.setString( 7, now );
            statement.setString( 8, now );
            statement.execute();
            ResultSet rs = statement.getGeneratedKeys();
            if ( rs.next() ) {
                id = rs.getLong( 1 );
            }
        } catch ( SQLException e ) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * Create a new activity data instance without a value.
     */
    public void createActivityInstanceData(Long processInstanceId,
                                           Long activityInstanceId,
                                           int loopCounter,
                                           ItemAwareElement dataElement) {
        // Creates a data row for one element and loop iteration with no value columns set, giving
        // the update methods an existing row to change.
        try {
            String sql =
                    "INSERT INTO YAO_ACTIVITY_INSTANCE_DATA(PROCESS_INSTANCE_ID,ACTIVITY_INSTANCE_ID,LOOP_COUNTER,DATA_ID,DATA_NAME,DATA_TYPE) "
                            + "VALUES(?,?,?,?,?,?);";
            PreparedStatement statement = conn.prepareStatement( sql );
            statement.setLong( 1, processInstanceId );
            statement.setLong( 2, activityInstanceId );
            statement.setInt( 3, loopCounter );
            statement.setString( 4, dataElement.getId() );
            statement.setString( 5, dataElement.getName() );
            // DATA_TYPE is filled from the element's structureRef.
            statement.setString( 6, dataElement.getStructureRef() );
            statement.execute();
        } catch ( SQLException e ) {
            e.printStackTrace();
        }
    }

    /**
     * Create a new activity data instance with the value given.
     */
    public void createActivityInstanceData(Long processInstanceId,
                                           Long activityInstanceId,
                                           ItemAwareElement dataElement,
                                           int loopCounter,
                                           Object value,
                                           boolean isXML,
                                           boolean isBytesValue) {
        // The value goes into exactly one of two columns chosen by isXML, with the other set NULL,
        // which is the layout the readers depend on when they test DATA_VALUE first.
        try {
            String sql =
                    "INSERT INTO YAO_ACTIVITY_INSTANCE_DATA(PROCESS_INSTANCE_ID,ACTIVITY_INSTANCE_ID,LOOP_COUNTER,DATA_ID,DATA_NAME,DATA_TYPE,DATA_VALUE,DATA_XML_VALUE) "
                            + "VALUES(?,?,?,?,?,?,?,?);";
            PreparedStatement statement = conn.prepareStatement( sql );
            statement.setLong( 1, processInstanceId );
            statement.setLong( 2, activityInstanceId );
            statement.setInt( 3, loopCounter );
            statement.setString( 4, dataElement.getId() );
            statement.setString( 5, dataElement.getName() );
            statement.setString( 6, dataElement.getStructureRef() );
            if ( isXML ) {
                statement.setString( 7, null );
                // For XML, isBytesValue true means value is already a byte array stored as is;
                // otherwise its toString is encoded with the platform default charset.
                statement.setBytes( 8, value == null ? null : isBytesValue ? (byte[]) value
                                : value.toString().getBytes() );
            } else {
                // Non-XML values are stored in their toString form, so an Integer 42 becomes the
                // text 42; a null value stays SQL NULL.
                statement.setString( 7, value == null ? null : value.toString() );
                statement.setBytes( 8, null );
            }
            statement.execute();
        } catch ( SQLException e ) {
            e.printStackTrace();
        }
    }

    /**
     * Get the data of the activity instance.
     */
    public List<Map<String, Object>> getActivityInstanceData(Long activityInstanceId, Map<String, XMLElement> map) {
        // Returns the data rows of one activity instance whose DATA_ID is a key of map, each
        // carrying the matching XMLElement under data_element.
        List<Map<String, Object>> adList = new ArrayList<Map<String, Object>>();
        try {
            String sql = "SELECT DATA_ID,DATA_NAME,DATA_TYPE,DATA_VALUE,DATA_XML_VALUE FROM YAO_ACTIVITY_INSTANCE_DATA "
                    + "WHERE ACTIVITY_INSTANCE_ID = ?";
            PreparedStatement statement = conn.prepareStatement( sql );
            statement.setLong( 1, activityInstanceId );
            ResultSet rs = statement.executeQuery();
            while ( rs.next() ) {
                Map<String, Object> one = new HashMap<String, Object>();
                // map decides which rows are visible: a DATA_ID absent from it, or mapped to null,
                // drops the row entirely.
                XMLElement element = map.get( rs.getString( 1 ) );
                if ( element == null ) {
                    continue;
                }
                one.put( "data_id", rs.getString( 1 ) );
                one.put( "data_name", rs.getString( 2 ) );
                one.put( "data_type", rs.getString( 3 ) );
                one.put( "data_element", element );
                String value = rs.getString( 4 );
                one.put( "data_value", value );
                // The byte column is consulted only when the text value is null, so data_xml_value
                // appears only for rows stored as XML, while data_value is put as null for them.
                if ( value == null ) {
                    byte[] xmlVal = rs.getBytes( 5 );
                    if ( xmlVal != null ) {
                        one.put( "data_xml_value", xmlVal );
                    }
                }
                adList.add( one );
            }
        } catch ( SQLException e ) {
            e.printStackTrace();
        }
        return adList;
    }

    /**
     * Same row shape as the single-instance reader, but found through the process instance and the
     * node's activity id across all its activity instances, optionally narrowed to one loop
     * counter.
     */
    public List<Map<String, Object>> getActivityInstanceData(Long processInstanceId,
                                                             Integer loopCounter,
                                                             Map<String, XMLElement> map,
                                                             FlowNode node) {
        List<Map<String, Object>> adList = new ArrayList<Map<String, Object>>();
        try {
            String sql = "SELECT AID.DATA_ID,AID.DATA_NAME,AID.DATA_TYPE,AID.DATA_VALUE,AID.DATA_XML_VALUE "
                    + "FROM YAO_ACTIVITY_INSTANCE_DATA AID, YAO_ACTIVITY_INSTANCE AI "
                    + "WHERE AID.ACTIVITY_INSTANCE_ID = AI.ID AND AI.PROCESS_INSTANCE_ID = ? AND AI.ACTIVITY_ID = ?";
            // The loop filter applies to the data row's counter, which updateActivityLoopCounter
            // keeps equal to its instance's; a null loopCounter returns rows from every iteration.
            if ( loopCounter != null ) {
                sql += " AND AID.LOOP_COUNTER = ?";
            }
            PreparedStatement statement = conn.prepareStatement( sql );
            statement.setLong( 1, processInstanceId );
            statement.setString( 2, node.getId() );
            if ( loopCounter != null ) {
                statement.setInt( 3, loopCounter );
            }
            ResultSet rs = statement.executeQuery();
            while ( rs.next() ) {
                Map<String, Object> one = new HashMap<String, Object>();
                XMLElement element = map.get( rs.getString( 1 ) );
                if ( element == null ) {
                    continue;
                }
                one.put( "data_id", rs.getString( 1 ) );
                one.put( "data_name", rs.getString( 2 ) );
                one.put( "data_type", rs.getString( 3 ) );
                one.put( "data_element", element );
                String value = rs.getString( 4 );
                one.put( "data_value", value );
                if ( value == null ) {
                    byte[] xmlVal = rs.getBytes( 5 );
                    if ( xmlVal != null ) {
                        one.put( "data_xml_value", xmlVal );
                    }
                }
                adList.add( one );
            }
        } catch ( SQLException e ) {
            e.printStackTrace();
        }
        return adList;

    }

    /**
     * Get the activity instance's value with the data element id and value type given.
     */
    public List<Object> getActivityInnerInstancesData(Long activityInstanceId, String dataId, boolean isXML) {
        // Collects one value per data row of an activity instance for dataId in LOOP_COUNTER
        // order, so rows with counters 2, 0 and 1 come back as the values for 0, 1 and 2.
        List<Object> values = new ArrayList<Object>();
        try {
            String sql = "SELECT ";
            // Only the column name is spliced into the SQL, chosen from two fixed literals; the
            // ids remain bound parameters.
            if ( isXML ) {
                sql += "DATA_XML_VALUE";
            } else {
                sql += "DATA_VALUE";
            }
            sql += " FROM YAO_ACTIVITY_INSTANCE_DATA WHERE ACTIVITY_INSTANCE_ID = ? AND DATA_ID = ? ORDER BY LOOP_COUNTER";
            PreparedStatement statement = conn.prepareStatement( sql );
            statement.setLong( 1, activityInstanceId );
            statement.setString( 2, dataId );
            ResultSet rs = statement.executeQuery();
            while ( rs.next() ) {
                if ( isXML ) {
                    values.add( rs.getBytes( 1 ) );
                } else {
                    values.add( rs.getString( 1 ) );
                }
            }
        } catch ( SQLException e ) {
            e.printStackTrace();
        }
        return values;
    }

    public Object getActivityInstanceData(Long activityInstanceId,
                                          Integer loopCounter,
                                          String dataId,
                                          boolean isXML) {
        // Null both when no row matches and when the chosen column is NULL; a null loopCounter
        // leaves the loop filter off and the first row of any iteration is returned.
        Object value = null;
        try {
            String sql = "SELECT ";
            if ( isXML ) {
                sql += "DATA_XML_VALUE";
            } else {
                sql += "DATA_VALUE";
            }
            sql += " FROM YAO_ACTIVITY_INSTANCE_DATA WHERE ACTIVITY_INSTANCE_ID = ? AND DATA_ID = ?";
            if ( loopCounter != null ) {
                sql += " AND LOOP_COUNTER = ?";
            }
            PreparedStatement statement = conn.prepareStatement( sql );
            statement.setLong( 1, activityInstanceId );
            statement.setString( 2, dataId );
            if ( loopCounter != null ) {
                statement.setInt( 3, loopCounter );
            }
            ResultSet rs = statement.executeQuery();
            if ( rs.next() ) {
                if ( isXML ) {
                    value = rs.getBytes( 1 );
                } else {
                    value = rs.getString( 1 );
                }
            }
        } catch ( SQLException e ) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Creates a value-less process data row; activityInstanceId is written into
     * SUB_PROCESS_INSTANCE_ID, the column the sub process readers filter on.
     */
    public void createProcessInstanceData(Long processInstanceId,
                                          Long activityInstanceId,
                                          int loopCounter,
                                          ItemAwareElement dataElement) {
        try {
            String sql =
                    "INSERT INTO YAO_PROCESS_INSTANCE_DATA(PROCESS_INSTANCE_ID,SUB_PROCESS_INSTANCE_ID,LOOP_COUNTER,DATA_ID,DATA_NAME,DATA_TYPE) "
                            + "VALUES(?,?,?,?,?,?);";
            PreparedStatement statement = conn.prepareStatement( sql );
            statement.setLong( 1, processInstanceId );
            statement.setLong( 2, activityInstanceId );
            statement.setInt( 3, loopCounter );
            statement.setString( 4, dataElement.getId() );
            statement.setString( 5, dataElement.getName() );
            statement.setString( 6, dataElement.getStructureRef() );
            statement.execute();
        } catch ( SQLException e ) {
            e.printStackTrace();
        }
    }

    /**
     * Process-level counterpart of the valued activity data insert, with the same two-column value
     * layout and activityInstanceId again stored in SUB_PROCESS_INSTANCE_ID.
     */
    public void createProcessInstanceData(Long processInstanceId,
                                          Long activityInstanceId,
                                          int loopCounter,
                                          ItemAwareElement dataElement,
                                          Object value,
                                          boolean isXML,
                                          boolean isBytesValue) {
        try {
            String sql =
                    "INSERT INTO YAO_PROCESS_INSTANCE_DATA(PROCESS_INSTANCE_ID,SUB_PROCESS_INSTANCE_ID,LOOP_COUNTER,DATA_ID,DATA_NAME,DATA_TYPE,DATA_VALUE,DATA_XML_VALUE) "
                            + "VALUES(?,?,?,?,?,?,?,?);";
            PreparedStatement statement = conn.prepareStatement( sql );
            statement.setLong( 1, processInstanceId );
            statement.setLong( 2, activityInstanceId );
            statement.setInt( 3, loopCounter );
            statement.setString( 4, dataElement.getId() );
            statement.setString( 5, dataElement.getName() );
            statement.setString( 6, dataElement.getStructureRef() );
            if ( isXML ) {
                statement.setString( 7, null );
                // XML values become bytes: the array itself when isBytesValue is true, otherwise
                // toString encoded with the platform default charset.
                statement.setBytes( 8, value == null ? null : isBytesValue ? (byte[]) value
                                : value.toString().getBytes() );
            } else {
                statement.setString( 7, value == null ? null : value.toString() );
                statement.setBytes( 8, null );
            }
            statement.execute();
        } catch ( SQLException e ) {
            e.printStackTrace();
        }
    }

    /**
     * Get the sub process instance's value with the data element id and value type given.
     */
    public List<Object> getSubProcessInstancesData(Long processInstanceId,
                                                   Long subProcessInstanceId,
                                                   String dataId,
                                                   boolean isXML) {
        // Values of dataId recorded for one sub process instance under a process instance, one
        // entry per loop iteration in LOOP_COUNTER order.
        List<Object> values = new ArrayList<Object>();
        try {
            String sql = "SELECT ";
            if ( isXML ) {
                sql += "DATA_XML_VALUE";
            } else {
                sql += "DATA_VALUE";
            }
            sql +=
                    " FROM YAO_PROCESS_INSTANCE_DATA WHERE PROCESS_INSTANCE_ID = ? AND SUB_PROCESS_INSTANCE_ID = ? AND DATA_ID = ? ORDER BY LOOP_COUNTER";
            PreparedStatement statement = conn.prepareStatement( sql );
            statement.setLong( 1, processInstanceId );
            statement.setLong( 2, subProcessInstanceId );
            statement.setString( 3, dataId );
            ResultSet rs = statement.executeQuery();
            while ( rs.next() ) {
                if ( isXML ) {
                    // isXML decides both the selected column and whether bytes or strings are
                    // read, so the list holds one kind of element.
                    values.add( rs.getBytes( 1 ) );
                } else {
                    values.add( rs.getString( 1 ) );
                }
            }
        } catch ( SQLException e ) {
            e.printStackTrace();
        }
        return values;
    }

    /**
     * Process-level counterpart of the map-based activity reader: the map comes first here, and
     * rows of every sub process instance and loop counter of the instance are included.
     */
    public List<Map<String, Object>> getProcessInstanceData(Map<String, XMLElement> map, Long processInstanceId) {
        List<Map<String, Object>> adList = new ArrayList<Map<String, Object>>();
        try {
            String sql = "SELECT DATA_ID,DATA_NAME,DATA_TYPE,DATA_VALUE,DATA_XML_VALUE FROM YAO_PROCESS_INSTANCE_DATA WHERE PROCESS_INSTANCE_ID = ?";
            PreparedStatement statement = conn.prepareStatement( sql );
            statement.setLong( 1, processInstanceId );
            ResultSet rs = statement.executeQuery();
            while ( rs.next() ) {
                Map<String, Object> one = new HashMap<String, Object>();
                // Same visibility rule as the activity readers: only elements present in map
                // produce entries.
                XMLElement element = map.get( rs.getString( 1 ) );
                if ( element == null ) {
                    continue;
                }
                one.put( "data_id", rs.getString( 1 ) );
                one.put( "data_name", rs.getString( 2 ) );
                one.put( "data_type", rs.getString( 3 ) );
                one.put( "data_element", element );
                String value = rs.getString( 4 );
                one.put( "data_value", value );
                // DATA_XML_VALUE is read only when the text value is null, mirroring the writers'
                // rule that one of the two columns holds the value.
                if ( value == null ) {
                    byte[] xmlVal = rs.getBytes( 5 );
                    if ( xmlVal != null ) {
                        one.put( "data_xml_value", xmlVal );
                    }
                }
                adList.add( one );
            }
        } catch ( SQLException e ) {
            e.printStackTrace();
        }
        return adList;
    }

    public Object getProcessInstanceData(Long processInstanceId,
                                         Long subProcessInstanceId,
                                         Integer loopCounter,
                                         String dataId,
                                         boolean isXML) {
        // Stays null when no row matches, the selected column is NULL, or the query fails.
        Object value = null;
        try {
            String sql = "SELECT ";
            if ( isXML ) {
                sql += "DATA_XML_VALUE";
            } else {
                sql += "DATA_VALUE";
            }
            sql += " FROM YAO_PROCESS_INSTANCE_DATA WHERE PROCESS_INSTANCE_ID = ? AND DATA_ID = ?";
            // Both subProcessInstanceId and loopCounter must be non-null for either filter to apply. If only one
            // is given, both are dropped and the first row matching PROCESS_INSTANCE_ID and
            // DATA_ID is returned, whatever sub process or loop it came from.
            if ( subProcessInstanceId != null && loopCounter != null ) {
                sql += " AND SUB_PROCESS_INSTANCE_ID = ? AND LOOP_COUNTER = ?";
            }
            PreparedStatement statement = conn.prepareStatement( sql );
            statement.setLong( 1, processInstanceId );
            statement.setString( 2, dataId );
            // Binding uses the same condition as the SQL text above, so parameters 3 and 4 are
            // bound exactly when their placeholders exist.
            if ( subProcessInstanceId != null && loopCounter != null ) {
                statement.setLong( 3, subProcessInstanceId );
                statement.setInt( 4, loopCounter );
            }
            ResultSet rs = statement.executeQuery();
            if ( rs.next() ) {
                if ( isXML ) {
                    value = rs.getBytes( 1 );
                } else {
                    value = rs.getString( 1 );
                }
            }
        } catch ( SQLException e ) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Update the process instance's value with the data element id given.
     */
    public void updateProcessInstanceData(Long processInstanceId,
                                          String dataId,
                                          Object value,
                                          boolean isXML,
                                          boolean isBytesValue) {
        // Overwrites dataId in every process data row of the instance, across all sub process
        // instances and loop counters, and clears the other value column so one of the two stays
        // set.
        try {
            String sql = "UPDATE YAO_PROCESS_INSTANCE_DATA SET ";
            if ( isXML ) {
                // The cleared column is named first and the value column last, so the single
                // placeholder follows it; isXML true gives SET DATA_VALUE = null, DATA_XML_VALUE =
                // ? WHERE PROCESS_INSTANCE_ID = ? AND DATA_ID = ?.
                sql += "DATA_VALUE = null, DATA_XML_VALUE";
            } else {
                sql += "DATA_XML_VALUE = null, DATA_VALUE";
            }
            sql += " = ? WHERE PROCESS_INSTANCE_ID = ? AND DATA_ID = ?";
            PreparedStatement statement = conn.prepareStatement( sql );
            if ( isXML ) {
                // The value is converted the same way as on insert, so a later read returns the
                // same form of bytes or text.
                statement.setBytes( 1, value == null ? null : isBytesValue ? (byte[]) value
                                : value.toString().getBytes() );
            } else {
                statement.setString( 1, value == null ? null : value.toString() );
            }
            statement.setLong( 2, processInstanceId );
            statement.setString( 3, dataId );
            statement.executeUpdate();
        } catch ( SQLException e ) {
            e.printStackTrace();
        }
    }

    /**
     * Update the activity data instance value.
     */
    public void updateActivityInstanceData(Long id, String dataId, Object value, boolean isXML, boolean isBytesValue) {
        // Same as the process update but keyed by activity instance id, so every loop iteration of
        // that instance receives the new value.
        try {
            String sql = "UPDATE YAO_ACTIVITY_INSTANCE_DATA SET ";
            if ( isXML ) {
                sql += "DATA_VALUE = null, DATA_XML_VALUE";
            } else {
                sql += "DATA_XML_VALUE = null, DATA_VALUE";
            }
            sql += " = ? WHERE ACTIVITY_INSTANCE_ID = ? AND DATA_ID = ?";
            PreparedStatement statement = conn.prepareStatement( sql );
            if ( isXML ) {
                statement.setBytes( 1, value == null ? null : isBytesValue ? (byte[]) value
                                : value.toString().getBytes() );
            } else {
                statement.setString( 1, value == null ? null : value.toString() );
            }
            statement.setLong( 2, id );
            statement.setString( 3, dataId );
            statement.executeUpdate();
        } catch ( SQLException e ) {
            e.printStackTrace();
        }
    }

    /**
     * Delete the outer activity instance with the id given.
     */
    public void deleteActivityInstance(Long id) {
        try {
            // Deletes the activity instance row itself; its data rows go through
            // deleteActivityInstanceData.
            String sql = "DELETE FROM YAO_ACTIVITY_INSTANCE WHERE ID = ?";
            PreparedStatement statement = conn.prepareStatement( sql );
            statement.setLong( 1, id );
            statement.executeUpdate();
        } catch ( SQLException e ) {
            e.printStackTrace();
        }
    }

    /**
     * Delete the actitvity instance data with the id given.
     */
    public void deleteActivityInstanceData(Long id) {
        try {
            // Deletes all data rows of one activity instance, every loop counter included.
            String sql = "DELETE FROM YAO_ACTIVITY_INSTANCE_DATA WHERE ACTIVITY_INSTANCE_ID = ?";
            PreparedStatement statement = conn.prepareStatement( sql );
            statement.setLong( 1, id );
            statement.executeUpdate();
        } catch ( SQLException e ) {
            e.printStackTrace();
        }
    }

    /**
     * Create a work item.
     */
    public Long createWorkItem(Long processInstanceId,
                               Long outInstanceId,
                               Long activityInstanceId,
                               int loopCounter,
                               String activityId,
                               String name,
                               String actualOwner,
                               String actualOwnerName,
                               String potentialOwners) {
        // The initial state depends on actualOwner: a non-empty owner gives open.running, an empty
        // string open.notRunning; actualOwner must not be null, since isEmpty is called on it
        // before the try block.
        String now = DF.format( new Date() );
        String state = "open.running";
        if ( actualOwner.isEmpty() ) {
            state = "open.notRunning";
        }
        Long id = null;
        try {
            String sql =
                    "INSERT INTO YAO_WORK_ITEM(PROCESS_INSTANCE_ID,OUTER_INSTANCE_ID,ACTIVITY_INSTANCE_ID,LOOP_COUNTER,ACTIVITY_ID,NAME,ACTUAL_OWNER,"
                            + "ACTUAL_OWNER_NAME,POTENTIAL_OWNER,STATE,STATE_TIME,CREATE_TIME) VALUES(?,?,?,?,?,?,?,?,?,?,?,?);";
            // Returns the generated work item id, or null when the insert fails or no key is
            // reported.
            PreparedStatement statement = conn.prepareStatement( sql, Statement.RETURN_GENERATED_KEYS );
            statement.setLong( 1, processInstanceId );
            statement.setLong( 2, outInstanceId );
            statement.setLong( 3, activityInstanceId );
            statement.setInt( 4, loopCounter );
            statement.setString( 5, activityId );
            statement.setString( 6, name );
            statement.setString( 7, actualOwner );
            statement.setString( 8, actualOwnerName );
            // potentialOwners is stored as one string in POTENTIAL_OWNER; its format is left to
            // the callers.
            statement.setString( 9, potentialOwners );
            statement.setString( 10, state );
            statement.setString( 11, now );
            statement.setString( 12, now );
            statement.execute();
            ResultSet rs = statement.getGeneratedKeys();
            if ( rs.next() ) {
                id = rs.getLong( 1 );
            }
        } catch ( SQLException e ) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * Distinct owner code and name pairs found on work items; a null owner means any non-empty
     * ACTUAL_OWNER, a null state means any state starting with open, and a given state must match
     * exactly.
     */
    public List<Map<String, String>> getWorkItemOwners(String state, String owner) {
        List<Map<String, String>> owners = new ArrayList<Map<String, String>>();
        try {
            String sql = "SELECT DISTINCT ACTUAL_OWNER,ACTUAL_OWNER_NAME FROM YAO_WORK_ITEM WHERE ACTUAL_OWNER ";
            if ( owner != null ) {
                sql += "= ?";
            } else {
                // Under SQL comparison rules a NULL ACTUAL_OWNER also fails != '', so such rows
                // are left out too.
                sql += "!= ''";
            }
            sql += " AND STATE ";
            if ( state != null ) {
                sql += "= ?";
            } else {
                sql += "LIKE 'open%'";
            }
            PreparedStatement statement = conn.prepareStatement( sql );
            // parameters are bound in the order they appear in the query
            int index = 1;
            // With owner null and state open.running the SQL ends in ACTUAL_OWNER != '' AND STATE
            // = ?, so state is bound at index 1; with both given, owner takes 1 and state 2.
            if ( owner != null ) {
                statement.setString( index++, owner );
            }
            if ( state != null ) {
                statement.setString( index, state );
            }
            ResultSet rs = statement.executeQuery();
            while ( rs.next() ) {
                Map<String, String> one = new HashMap<String, String>();
                // An owner code stored with two different names appears as two entries, since
                // DISTINCT covers both columns.
                one.put( "owner", rs.getString( 1 ) );
                one.put( "name", rs.getString( 2 ) );
                owners.add( one );
            }
        } catch ( SQLException e ) {
            e.printStackTrace();
        }
        return owners;
    }

    /**
     * Get the Tasks with the state and owner given.
     */
    public List<Map<String, Object>> getWorkList(String state, String owner) {
        // Work items by exact state, or by open prefix when state is null, optionally restricted
        // to one actual owner.
        List<Map<String, Object>> wis = new ArrayList<Map<String, Object>>();
        try {
            String sql =
                    "SELECT ID,PROCESS_INSTANCE_ID,OUTER_INSTANCE_ID,ACTIVITY_INSTANCE_ID,LOOP_COUNTER,ACTIVITY_ID,NAME,ACTUAL_OWNER,"
                            + "ACTUAL_OWNER_NAME,POTENTIAL_OWNER,STATE,STATE_TIME,CREATE_TIME FROM YAO_WORK_ITEM WHERE STATE ";
            if ( state != null ) {
                sql += "= ?";
            } else {
                sql += "LIKE 'open%'";
            }
            if ( owner != null ) {
                sql += " AND ACTUAL_OWNER = ?";
            }
            PreparedStatement statement = conn.prepareStatement( sql );
            // parameters are bound in the order they appear in the query
            int index = 1;
            if ( state != null ) {
                statement.setString( index++, state );
            }
            if ( owner != null ) {
                statement.setString( index, owner );
            }
            ResultSet rs = statement.executeQuery();
            while ( rs.next() ) {
                Map<String, Object> one = new HashMap<String, Object>();
                one.put( "id", rs.getLong( 1 ) );
                one.put( "process_instance_id", rs.getLong( 2 ) );
                one.put( "outer_instance_id", rs.getLong( 3 ) );
                one.put( "activity_instance_id", rs.getLong( 4 ) );
                one.put( "loopCounter", rs.getInt( 5 ) );
                one.put( "activity_id", rs.getString( 6 ) );
                one.put( "name", rs.getString( 7 ) );
                one.put( "owner", rs.getString( 8 ) );
                String name = rs.getString( 9 );
                // A NULL owner name falls back to the owner code, so ownerName is null only when
                // both columns are.
                if ( name == null ) {
                    name = rs.getString( 8 );
                }
                one.put( "ownerName", name );
                one.put( "potentialOwner", rs.getString( 10 ) );
                one.put( "state", rs.getString( 11 ) );
                one.put( "update_time", rs.getString( 12 ) );
                one.put( "create_time", rs.getString( 13 ) );
                wis.add( one );
            }
        } catch ( SQLException e ) {
            e.printStackTrace();
        }
        return wis;
    }

    /**
     * Work items of one process instance; here state is a prefix, not an exact match as in the
     * owner-based overload.
     */
    public List<Map<String, Object>> getWorkList(Long processInstanceId, String state) {
        List<Map<String, Object>> wis = new ArrayList<Map<String, Object>>();
        try {
            String sql = "SELECT ID,PROCESS_INSTANCE_ID,OUTER_INSTANCE_ID,ACTIVITY_INSTANCE_ID,LOOP_COUNTER,ACTIVITY_ID,NAME,ACTUAL_OWNER,ACTUAL_OWNER_NAME,POTENTIAL_OWNER,STATE,STATE_TIME,CREATE_TIME FROM YAO_WORK_ITEM WHERE PROCESS_INSTANCE_ID = ?";
            if ( state != null ) {
                sql += " AND STATE LIKE ?";
            }
            PreparedStatement statement = conn.prepareStatement( sql );
            statement.setLong( 1, processInstanceId );
            if ( state != null ) {
                statement.setString( 2, state + "%" );
            }
            ResultSet rs = statement.executeQuery();
            while ( rs.next() ) {
                Map<String, Object> one = new HashMap<String, Object>();
                one.put( "id", rs.getLong( 1 ) );
                one.put( "process_instance_id", rs.getLong( 2 ) );
                one.put( "outer_instance_id", rs.getLong( 3 ) );
                one.put( "activity_instance_id", rs.getLong( 4 ) );
                one.put( "loopCounter", rs.getInt( 5 ) );
                one.put( "activity_id", rs.getString( 6 ) );
                one.put( "name", rs.getString( 7 ) );
                one.put( "owner", rs.getString( 8 ) );
                String name = rs.getString( 9 );
                if ( name == null ) {
                    name = rs.getString( 8 );
                }
                one.put( "ownerName", name );
                one.put( "potentialOwner", rs.getString( 10 ) );
                one.put( "state", rs.getString( 11 ) );
                one.put( "update_time", rs.getString( 12 ) );
                one.put( "create_time", rs.getString( 13 ) );
                wis.add( one );
            }
        } catch ( SQLException e ) {
            e.printStackTrace();
        }
        return wis;
    }

    /**
     * Change the state of the Task with the state string given.
     */
    public void changeWorkItemState(Long id, String state) {
        // Replaces the work item's state and restamps STATE_TIME; an unknown id changes nothing.
        try {
            String now = DF.format( new Date() );
            String sql = "UPDATE YAO_WORK_ITEM SET STATE = ?, STATE_TIME = ? " + "WHERE ID = ?";
            PreparedStatement statement = conn.prepareStatement( sql );
            statement.setString( 1, state );
            statement.setString( 2, now );
            statement.setLong( 3, id );
            statement.executeUpdate();
        } catch ( SQLException e ) {
            e.printStackTrace();
        }

    }

    /**
     * Delete the Task item with the primary key given.
     */
    public void deleteWorkItem(Long id) {
        try {
            String sql = "DELETE FROM YAO_WORK_ITEM WHERE ID = ?";
            PreparedStatement statement = conn.prepareStatement( sql );
            statement.setLong( 1, id );
            statement.executeUpdate();
        } catch ( SQLException e ) {
            e.printStackTrace();
        }
    }

    /**
     * Get one bpmn user with the user code given.
     */
    public Map<String, Object> getUser(String code) {
        // Empty map when no user has the code; otherwise keys userCode and userName.
        Map<String, Object> user = new HashMap<String, Object>();
        try {
            String sql = "SELECT USER_CODE, USER_NAME FROM YAO_USER WHERE USER_CODE = ?";
            PreparedStatement statement = conn.prepareStatement( sql );
            statement.setString( 1, code );
            ResultSet rs = statement.executeQuery();
            if ( rs.next() ) {
                user.put( "userCode", rs.getString( 1 ) );
                user.put( "userName", rs.getString( 2 ) );
            }
        } catch ( SQLException e ) {
            e.printStackTrace();
        }
        return user;
    }

    /**
     * Records an end point URI for an activity instance together with the node's id and name and
     * the creation time, returning the generated id or null.
     */
    public Long createEndPoint(Long instanceId, Long activityInstanceId, FlowNode node, String endPointUri) {
        Long id = null;
        try {
            String now = DF.format( new Date() );
            String sql =
                    "INSERT INTO YAO_END_POINT(PROCESS_INSTANCE_ID,ACTIVITY_INSTANCE_ID,ACTIVITY_ID,ACTIVITY_NAME,END_POINT_URI,CREATE_TIME) "
                            + "VALUES(?,?,?,?,?,?);";
            PreparedStatement statement = conn.prepareStatement( sql, Statement.RETURN_GENERATED_KEYS );
            statement.setLong( 1, instanceId );
            statement.setLong( 2, activityInstanceId );
            statement.setString( 3, node.getId() );
            statement.setString( 4, node.getName() );
            statement.setString( 5, endPointUri );
            statement.setString( 6, now );
            statement.execute();
            ResultSet rs = statement.getGeneratedKeys();
            if ( rs.next() ) {
                id = rs.getLong( 1 );
            }
        } catch ( SQLException e ) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * Deletes a single end point row by primary key.
     */
    public void deleteEndPoint(Long id) {
        try {
            String sql = "DELETE FROM YAO_END_POINT WHERE ID = ?";
            PreparedStatement statement = conn.prepareStatement( sql );
            statement.setLong( 1, id );
            statement.executeUpdate();
        } catch ( SQLException e ) {
            e.printStackTrace();
        }
    }

    /**
     * Each URI appears once even when several rows, from different instances or activities,
     * registered it.
     */
    public List<String> getAllEndPoints() {
        List<String> endPoints = new ArrayList<String>();
        try {
            String sql = "SELECT DISTINCT END_POINT_URI FROM YAO_END_POINT";
            PreparedStatement statement = conn.prepareStatement( sql );
            ResultSet rs = statement.executeQuery();
            while ( rs.next() ) {
                endPoints.add( rs.getString( 1 ) );
            }
        } catch ( SQLException e ) {
            e.printStackTrace();
        }
        return endPoints;
    }

    public List<String> getEndPointsByInstance(Long processInstanceId) {
        List<String> endPoints = new ArrayList<String>();
        try {
            String sql = "SELECT DISTINCT END_POINT_URI FROM YAO_END_POINT WHERE PROCESS_INSTANCE_ID = ?";
            PreparedStatement statement = conn.prepareStatement( sql );
            statement.setLong( 1, processInstanceId );
            ResultSet rs = statement.executeQuery();
            while ( rs.next() ) {
                endPoints.add( rs.getString( 1 ) );
            }
        } catch ( SQLException e ) {
            e.printStackTrace();
        }
        return endPoints;
    }

    /**
     * Removes every end point of a process instance in one statement.
     */
    public void deleteEndPointsByInstance(Long processInstanceId) {
        try {
            String sql = "DELETE FROM YAO_END_POINT WHERE PROCESS_INSTANCE_ID = ?";
            PreparedStatement statement = conn.prepareStatement( sql );
            statement.setLong( 1, processInstanceId );
            statement.executeUpdate();
        } catch ( SQLException e ) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the first row with the URI under keys id, process_instance_id, activity_instance_id,
     * activity_id and end_point_uri, or an empty map when none exists.
     */
    public Map<String, Object> getEndPointByURI(String uri) {
        Map<String, Object> endPoint = new HashMap<String, Object>();
        try {
            String sql =
                    "SELECT ID,PROCESS_INSTANCE_ID,ACTIVITY_INSTANCE_ID,ACTIVITY_ID,END_POINT_URI FROM YAO_END_POINT WHERE END_POINT_URI = ?";
            PreparedStatement statement = conn.prepareStatement( sql );
            statement.setString( 1, uri );
            ResultSet rs = statement.executeQuery();
            // If one URI was registered more than once, which row is returned depends on database
            // order, while deleteEndPointsByURI removes them all.
            if ( rs.next() ) {
                endPoint.put( "id", rs.getLong( 1 ) );
                endPoint.put( "process_instance_id", rs.getLong( 2 ) );
                endPoint.put( "activity_instance_id", rs.getLong( 3 ) );
                endPoint.put( "activity_id", rs.getString( 4 ) );
                endPoint.put( "end_point_uri", rs.getString( 5 ) );
            }
        } catch ( SQLException e ) {
            e.printStackTrace();
        }
        return endPoint;
    }

    public void deleteEndPointsByURI(String uri) {
        try {
            String sql = "DELETE FROM YAO_END_POINT WHERE END_POINT_URI = ?";
            PreparedStatement statement = conn.prepareStatement( sql );
            statement.setString( 1, uri );
            statement.executeUpdate();
        } catch ( SQLException e ) {
            e.printStackTrace();
        }
    }

}
