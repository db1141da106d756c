package org.dranovex.bpmn.engine.persistence;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dranovex.asaf.core.Constants;
import org.dranovex.model.XMLElement;
import org.dranovex.model.bpmn.BPMNModelCodec;
import org.dranovex.model.bpmn.elements.core.common.FlowNode;
import org.dranovex.model.bpmn.elements.core.infrastructure.Definitions;
import org.dranovex.model.bpmn.elements.process.BPMNProcess;
import org.dranovex.model.bpmn.elements.process.data.ItemAwareElement;

/**
 * @category Data Access Object
 * 
 */
public class JdbcDao {

    /**
     * Shared instance handed out by getDao. Every method uses conn directly, catches SQLException,
     * prints it and returns its default: an empty list or map, null, false or 0. Callers therefore
     * cannot tell "no row" apart from a failed query.
     */
    private static JdbcDao dao;
    private Connection conn;

    private JdbcDao() {
    }

    /**
     * An instance made here is separate from the one getDao returns.
     */
    public JdbcDao(Connection conn) {
        this.conn = conn;
    }

    /**
     * Lazily creates one instance with no connection. setConnection must be called before any
     * query, or every method fails on a null conn.
     */
    public static JdbcDao getDao() {
        if (dao == null) {
            dao = new JdbcDao();
        }
        return dao;
    }

    public Connection getConnection() {
        return conn;
    }

    public void setConnection(Connection conn) {
        this.conn = conn;
    }

    // BPMN Definitions

    /**
     * Gets a BPMN Definitions list.
     * 
     * @return a Definitions List
     */
    public List<Map<String, Object>> getBPMNDefinitionList() {
        List<Map<String, Object>> list = new ArrayList<>();
        Map<String, Object> map;
        try (Statement stmt = conn.createStatement()) {
            // Only rows with HEAD = 1 are listed.
            ResultSet rs = stmt.executeQuery(
                    "SELECT ID, DEF_ID, DEF_NAME, NO_OF_PROCESSES, DEF_CONTENT, AUTHOR, COMMENT, CREATE_TIME, REVISION FROM YAO_DEFINITIONS WHERE HEAD = 1");
            while (rs.next()) {
                map = new HashMap<>();
                map.put("id", rs.getLong(1));
                map.put("def_id", rs.getString(2));
                String defName = rs.getString(3);
                // A null or empty DEF_NAME falls back to DEF_ID, so def_name is only null or empty
                // when DEF_ID is.
                if (defName == null || defName.isEmpty()) {
                    defName = (String) map.get("def_id");
                }
                map.put("def_name", defName);
                map.put("no_of_processes", rs.getInt(4));
                map.put("def_content", rs.getBytes(5));
                map.put("author", rs.getString(6));
                map.put("comment", rs.getString(7));
                map.put("create_time", rs.getString(8));
                // The REVISION column is returned under the key version, which is the key
                // createProcessInstance reads.
                map.put("version", rs.getInt(9));
                list.add(map);
            }
        } catch (SQLException e) {
            // A failure partway through returns the rows read so far.
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Gets a BPMN Definition content by the id.
     * 
     * @return an InputStream of the content
     */
    public InputStream getBPMNDefinitionContent(Long id) {
        // Returns null when no definition has this id or the query fails.
        ByteArrayInputStream bis = null;
        ResultSet rs;
        try (PreparedStatement pstmt = conn.prepareStatement("SELECT DEF_CONTENT FROM YAO_DEFINITION WHERE ID = ?")) {
            pstmt.setLong(1, id);
            rs = pstmt.executeQuery();
            if (rs.next()) {
                bis = new ByteArrayInputStream(rs.getBytes(1));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return bis;
    }

    /**
     * Gets a BPMN Definition by a Process Instance id.
     * 
     * @return an Object array, containing a String object of process id and a Definitions object of the content.
     */
    public Object[] getBPMNDefinitionByInstance(Long instanceId) {
        // Slot 1 arrives as the content stream and is replaced by the decoded Definitions. Slot 0
        // keeps the process id.
        Object[] ret = getBPMNDefinitionContentByInstance(instanceId);
        Definitions def = new BPMNModelCodec().decode(ret[1]);
        def.initImportedElements("");
        ret[1] = def;
        return ret;
    }

    /**
     * Gets a BPMN Definition content by a Process Instance id.
     * 
     * @return an Object array, containing a String object of process id and an InputStream of the content.
     */
    public Object[] getBPMNDefinitionContentByInstance(Long instanceId) {
        // Slot 0 holds the process id and slot 1 the content stream. Both stay null when the
        // instance is not found or the query fails.
        Object[] ret = new Object[2];
        ResultSet rs;
        try (PreparedStatement pstmt = conn.prepareStatement(
                    "SELECT PI.PROCESS_ID, DEF.DEF_CONTENT FROM YAO_DEFINITION DEF, YAO_PROCESS_INSTANCE PI WHERE PI.DEF_ID = DEF.ID AND PI.ID = ?")) {
            pstmt.setLong(1, instanceId);
            rs = pstmt.executeQuery();
            if (rs.next()) {
                ret[0] = rs.getString(1);
                ret[1] = new ByteArrayInputStream(rs.getBytes(2));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Creates a BPMN Defintion in the engine database.
     * 
     * @return the id of the created BPMN definition.
     */
    public Long createDefinition(Map<String, Object> definition) {
        ResultSet rs;
        Long id = null;
        try (PreparedStatement pstmt = conn.prepareStatement(
                    "INSERT INTO YAO_DEFINITION(DEF_ID,DEF_NAME,NO_OF_PROCESSES,DEF_CONTENT,AUTHOR,COMMENT,CREATE_TIME,VERSION) VALUES(?,?,?,?,?,?,?,?);", Statement.RETURN_GENERATED_KEYS)) {
            pstmt.setString(1, (String) definition.get("def_id"));
            pstmt.setString(2, (String) definition.get("def_name"));
            // The (Integer) casts unbox, so a missing or null no_of_processes or version throws
            // NullPointerException, which escapes the SQLException handler. A value of another
            // type throws ClassCastException.
            pstmt.setInt(3, (Integer) definition.get("no_of_processes"));
            pstmt.setBytes(4, (byte[]) definition.get("def_content"));
            pstmt.setString(5, (String) definition.get("author"));
            pstmt.setString(6, (String) definition.get("comment"));
            pstmt.setString(7, (String) definition.get("create_time"));
            pstmt.setInt(8, (Integer) definition.get("version"));
            pstmt.execute();
            // id stays null when the insert fails or the driver reports no generated key.
            rs = pstmt.getGeneratedKeys();
            if (rs.next()) {
                id = rs.getLong(1);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * Deletes a BPMN Defintion in the engine database.
     */
    public void deleteDefinition(Long id) {
        try (PreparedStatement pstmt = conn.prepareStatement("DELETE FROM YAO_DEFINITION WHERE ID = ?")) {
            pstmt.setLong(1, id);
            pstmt.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    // Process Instances

    /**
     * Creates a Process Instance in the engine database.
     * 
     * @return the id of the created Process Instance.
     */
    public Long createProcessInstance(BPMNProcess process, Map<String, Object> definitionMap, String globalKey, String userCode) {
        // New instances start in open.notRunning.notStarted. The owner comes from userCode and the
        // global key from its argument, not from the map.
        ResultSet rs;
        Long id = null;
        // One timestamp is formatted once and used for both STATE_TIME and CREATE_TIME, so the
        // two match at creation.
        String timeText = Constants.DF.format(new Date());
        try (PreparedStatement pstmt = conn.prepareStatement(
                    "INSERT INTO YAO_PROCESS_INSTANCE(DEF_ID,DEF_NAME,VERSION,PROCESS_GLOBAL_KEY,PROCESS_ID,PROCESS_NAME,OWNER,STATE,STATE_TIME,CREATE_TIME) VALUES(?,?,?,?,?,?,?,?,?,?);", Statement.RETURN_GENERATED_KEYS)) {
            // definitionMap must carry "id" as a Long and "version" as an Integer, which is how
            // getBPMNDefinitionList fills them. A null or missing entry fails on unboxing before
            // the insert runs.
            pstmt.setLong(1, (Long) definitionMap.get("id"));
            pstmt.setString(2, (String) definitionMap.get("def_name"));
            pstmt.setInt(3, (Integer) definitionMap.get("version"));
            pstmt.setString(4, globalKey);
            pstmt.setString(5, process.getId());
            pstmt.setString(6, process.toString());
            pstmt.setString(7, userCode);
            pstmt.setString(8, "open.notRunning.notStarted");
            pstmt.setString(9, timeText);
            pstmt.setString(10, timeText);
            pstmt.execute();
            rs = pstmt.getGeneratedKeys();
            if (rs.next()) {
                id = rs.getLong(1);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * This overload reads def_id, def_name, version, global_key and owner. These keys match the
     * map getProcessInstance returns, where def_id is a Long. Unlike the other overload, the new
     * instance starts in open.running.
     */
    public Long createProcessInstance(BPMNProcess process, Map<?, ?> processInstance) {
        ResultSet rs;
        Long id = null;
        String timeText = Constants.DF.format(new Date());
        try (PreparedStatement pstmt = conn.prepareStatement(
                    "INSERT INTO YAO_PROCESS_INSTANCE(DEF_ID,DEF_NAME,VERSION,PROCESS_GLOBAL_KEY,PROCESS_ID,PROCESS_NAME,OWNER,STATE,STATE_TIME,CREATE_TIME) VALUES(?,?,?,?,?,?,?,?,?,?);", Statement.RETURN_GENERATED_KEYS)) {
            pstmt.setLong(1, (Long) processInstance.get("def_id"));
            pstmt.setString(2, (String) processInstance.get("def_name"));
            pstmt.setInt(3, (Integer) processInstance.get("version"));
            pstmt.setString(4, (String) processInstance.get("global_key"));
            pstmt.setString(5, process.getId());
            pstmt.setString(6, process.toString());
            pstmt.setString(7, (String) processInstance.get("owner"));
            pstmt.setString(8, "open.running");
            pstmt.setString(9, timeText);
            pstmt.setString(10, timeText);
            pstmt.execute();
            rs = pstmt.getGeneratedKeys();
            if (rs.next()) {
                id = rs.getLong(1);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * Gets a Process Instance list.
     * 
     * @return a Process Instance List
     */
    public List<Map<String, Object>> getProcessInstanceList(String state) {
        List<Map<String, Object>> list = new ArrayList<>();
        Map<String, Object> map;
        // The state is a prefix: "open" matches both "open.running" and
        // "open.notRunning.notStarted", and a null state lists every instance. The characters
        // % and _ inside state act as LIKE wildcards.
        String sql = "SELECT ID, DEF_ID, DEF_NAME, VERSION, PROCESS_GLOBAL_KEY, PROCESS_ID, PROCESS_NAME, OWNER, STATE, STATE_TIME, CREATE_TIME FROM YAO_PROCESS_INSTANCE";
        if (state != null) {
            sql += " WHERE STATE LIKE ?";
        }
        try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
            if (state != null) {
                pstmt.setString(1, state + "%");
            }
            ResultSet rs = pstmt.executeQuery();
            while (rs.next()) {
                map = new HashMap<>();
                map.put("id", rs.getLong(1));
                map.put("def_id", rs.getLong(2));
                map.put("def_name", rs.getString(3));
                map.put("version", rs.getInt(4));
                map.put("global_key", rs.getString(5));
                map.put("process_id", rs.getString(6));
                map.put("process_name", rs.getString(7));
                map.put("owner", rs.getString(8));
                map.put("state", rs.getString(9));
                // STATE_TIME is returned under the key update_time.
                map.put("update_time", rs.getString(10));
                map.put("create_time", rs.getString(11));
                list.add(map);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    public List<Map<String, Object>> getProcessInstances(String globalKey, String state) {
        List<Map<String, Object>> list = new ArrayList<>();
        Map<String, Object> map;
        // The global key is compared with =, so a null globalKey matches no rows.
        String sql = "SELECT ID, DEF_ID, DEF_NAME, VERSION, PROCESS_GLOBAL_KEY, PROCESS_ID, PROCESS_NAME, OWNER, STATE, STATE_TIME, CREATE_TIME FROM YAO_PROCESS_INSTANCE WHERE PROCESS_GLOBAL_KEY = ?";
        if (state != null) {
            sql += " AND STATE LIKE ?";
        }
        try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, globalKey);
            if (state != null) {
                pstmt.setString(2, state + "%");
            }
            ResultSet rs = pstmt.executeQuery();
            while (rs.next()) {
                map = new HashMap<>();
                map.put("id", rs.getLong(1));
                map.put("def_id", rs.getLong(2));
                map.put("def_name", rs.getString(3));
                map.put("version", rs.getInt(4));
                map.put("global_key", rs.getString(5));
                map.put("process_id", rs.getString(6));
                map.put("process_name", rs.getString(7));
                map.put("owner", rs.getString(8));
                map.put("state", rs.getString(9));
                map.put("update_time", rs.getString(10));
                map.put("create_time", rs.getString(11));
                list.add(map);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Gets a Process Instance by a process id and a global key.
     * 
     * @return a Map object containing detail infomation of the BPMN Process Instance.
     */
    public Map<String, Object> getProcessInstance(String processId, String globalKey) {
        // Returns an empty map when nothing matches or the query fails. If several instances share
        // the process id and global key, only the first row returned is used.
        Map<String, Object> map = new HashMap<>();
        ResultSet rs;
        try (PreparedStatement pstmt = conn.prepareStatement(
                    "SELECT ID, DEF_ID, DEF_NAME, VERSION, PROCESS_GLOBAL_KEY, PROCESS_ID, PROCESS_NAME, OWNER, STATE, STATE_TIME, CREATE_TIME FROM YAO_PROCESS_INSTANCE WHERE PROCESS_ID = ? AND PROCESS_GLOBAL_KEY = ?")) {
            pstmt.setString(1, processId);
            pstmt.setString(2, globalKey);
            rs = pstmt.executeQuery();
            if (rs.next()) {
                map.put("id", rs.getLong(1));
                map.put("def_id", rs.getLong(2));
                map.put("def_name", rs.getString(3));
                map.put("version", rs.getInt(4));
                map.put("global_key", rs.getString(5));
                map.put("process_id", rs.getString(6));
                map.put("process_name", rs.getString(7));
                map.put("owner", rs.getString(8));
                map.put("state", rs.getString(9));
                map.put("update_time", rs.getString(10));
                map.put("create_time", rs.getString(11));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * Gets a Process Instance by its id.
     * 
     * @return a Map object containing detail infomation of the BPMN Process Instance.
     */
    public Map<String, Object> getProcessInstance(Long id) {
        Map<String, Object> map = new HashMap<>();
        ResultSet rs;
        try (PreparedStatement pstmt = conn.prepareStatement(
                    "SELECT ID, DEF_ID, DEF_NAME, VERSION, PROCESS_GLOBAL_KEY, PROCESS_ID, PROCESS_NAME, OWNER, STATE, STATE_TIME, CREATE_TIME FROM YAO_PROCESS_INSTANCE WHERE ID = ?")) {
            pstmt.setLong(1, id);
            rs = pstmt.executeQuery();
            if (rs.next()) {
                map.put("id", rs.getLong(1));
                map.put("def_id", rs.getLong(2));
                map.put("def_name", rs.getString(3));
                map.put("version", rs.getInt(4));
                map.put("global_key", rs.getString(5));
                map.put("process_id", rs.getString(6));
                map.put("process_name", rs.getString(7));
                map.put("owner", rs.getString(8));
                map.put("state", rs.getString(9));
                map.put("update_time", rs.getString(10));
                map.put("create_time", rs.getString(11));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * Sets the state of a Process Instance.
     * 
     * @param id
     *            the id of the Process Instance
     * @param state
     *            a String object of the new state
     */
    public void changeProcessInstanceState(Long id, String state) {
        // STATE_TIME records the moment of the change. getProcessInstanceList reports it as
        // update_time.
        String timeText = Constants.DF.format(new Date());
        try (PreparedStatement pstmt = conn.prepareStatement("UPDATE YAO_PROCESS_INSTANCE SET STATE = ?, STATE_TIME = ? WHERE ID = ?")) {
            pstmt.setString(1, state);
            pstmt.setString(2, timeText);
            pstmt.setLong(3, id);
            pstmt.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes a Process Instance by id.
     * 
     */
    public void deleteProcessInstance(Long id) {
        // Deletes only the instance row. Its data rows are removed by
        // deleteProcessInstanceData.
        try (PreparedStatement pstmt = conn.prepareStatement("DELETE FROM YAO_PROCESS_INSTANCE WHERE ID = ?")) {
            pstmt.setLong(1, id);
            pstmt.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    // Process Instance Data
    /**
     * Deletes all datas of a Process Instance.
     */
    public void deleteProcessInstanceData(Long processInstanceId) {
        try (PreparedStatement pstmt = conn.prepareStatement("DELETE FROM YAO_PROCESS_INSTANCE_DATA WHERE PROCESS_INSTANCE_ID = ?")) {
            pstmt.setLong(1, processInstanceId);
            pstmt.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    // Activity Instances
    /**
     * Gets a list of Activities Instances which are currently running or have not started.
     * 
     * @return a list of strings which are ids of activiies that is running or not started.
     */
    public List<String> getActiveActivities(Long processInstanceId) {
        List<String> list = new ArrayList<>();
        ResultSet rs;
        try (PreparedStatement pstmt = conn.prepareStatement(
                    "SELECT ACTIVITY_ID FROM YAO_ACTIVITY_INSTANCE WHERE PROCESS_INSTANCE_ID = ? AND STATE LIKE 'open%'")) {
            pstmt.setLong(1, processInstanceId);
            rs = pstmt.executeQuery();
            while (rs.next()) {
                list.add(rs.getString(1));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    public List<Map<String, Object>> getActivityInstances(Long processInstanceId, String state) {
        List<Map<String, Object>> list = new ArrayList<>();
        Map<String, Object> map;
        ResultSet rs;
        String sql = "SELECT ID,PROCESS_INSTANCE_ID,OUTER_INSTANCE_ID,ACTIVITY_ID,ACTIVITY_NAME,LOOP_COUNTER,LOOP_CARDINALITY,STATE FROM YAO_ACTIVITY_INSTANCE WHERE PROCESS_INSTANCE_ID = ?";
        if (state != null) {
            sql += " AND STATE LIKE ?";
        }
        try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setLong(1, processInstanceId);
            if (state != null) {
                pstmt.setString(2, state + "%");
            }
            rs = pstmt.executeQuery();
            while (rs.next()) {
                map = new HashMap<>();
                map.put("id", rs.getLong(1));
                map.put("process_instance_id", rs.getLong(2));
                // getLong and getInt return 0 for SQL NULL. An instance with no outer instance, or
                // one whose LOOP_CARDINALITY was never set, therefore reads as 0 rather than null.
                map.put("outer_instance_id", rs.getLong(3));
                map.put("activity_id", rs.getString(4));
                map.put("activity_name", rs.getString(5));
                // Loop fields use the keys loopCounter and loopCardinality, unlike the snake_case
                // keys beside them.
                map.put("loopCounter", rs.getInt(6));
                map.put("loopCardinality", rs.getInt(7));
                map.put("state", rs.getString(8));
                list.add(map);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Returns the instances whose OUTER_INSTANCE_ID is the given id, with no state filter.
     */
    public List<Map<String, Object>> getActivityInnerInstances(Long outerInstanceId) {
        List<Map<String, Object>> list = new ArrayList<>();
        Map<String, Object> map;
        ResultSet rs;
        String sql = "SELECT ID,PROCESS_INSTANCE_ID,OUTER_INSTANCE_ID,ACTIVITY_ID,ACTIVITY_NAME,LOOP_COUNTER,LOOP_CARDINALITY,STATE FROM YAO_ACTIVITY_INSTANCE WHERE OUTER_INSTANCE_ID = ?";
        try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setLong(1, outerInstanceId);
            rs = pstmt.executeQuery();
            while (rs.next()) {
                map = new HashMap<>();
                map.put("id", rs.getLong(1));
                map.put("process_instance_id", rs.getLong(2));
                map.put("outer_instance_id", rs.getLong(3));
                map.put("activity_id", rs.getString(4));
                map.put("activity_name", rs.getString(5));
                map.put("loopCounter", rs.getInt(6));
                map.put("loopCardinality", rs.getInt(7));
                map.put("state", rs.getString(8));
                list.add(map);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    public Map<String, Object> getActivityInstance(Long id) {
        Map<String, Object> map = new HashMap<>();
        ResultSet rs;
        try (PreparedStatement pstmt = conn.prepareStatement(
                    "SELECT ID,PROCESS_INSTANCE_ID,OUTER_INSTANCE_ID,ACTIVITY_ID,ACTIVITY_NAME,LOOP_COUNTER,LOOP_CARDINALITY,STATE FROM YAO_ACTIVITY_INSTANCE WHERE ID = ?")) {
            pstmt.setLong(1, id);
            rs = pstmt.executeQuery();
            if (rs.next()) {
                map.put("id", rs.getLong(1));
                map.put("process_instance_id", rs.getLong(2));
                map.put("outer_instance_id", rs.getLong(3));
                map.put("activity_id", rs.getString(4));
                map.put("activity_name", rs.getString(5));
                map.put("loopCounter", rs.getInt(6));
                map.put("loopCardinality", rs.getInt(7));
                map.put("state", rs.getString(8));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * The SQL lists its placeholders as outer instance, loop counter, process instance, activity.
     * The binding indexes follow that order, not the parameter order. outerInstanceId and
     * processInstanceId are unboxed by setLong and must not be null.
     */
    public Map<String, Object> getActivityInstance(Long processInstanceId, Long outerInstanceId, String activityId, int loopCounter, String state) {
        Map<String, Object> map = new HashMap<>();
        ResultSet rs;
        String sql = "SELECT ID,PROCESS_INSTANCE_ID,OUTER_INSTANCE_ID,ACTIVITY_ID,ACTIVITY_NAME,LOOP_COUNTER,LOOP_CARDINALITY,STATE FROM YAO_ACTIVITY_INSTANCE WHERE OUTER_INSTANCE_ID = ? AND LOOP_COUNTER = ? AND PROCESS_INSTANCE_ID = ? AND ACTIVITY_ID = ?";
        if (state != null) {
            sql += " AND STATE LIKE ?";
        }
        try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setLong(1, outerInstanceId);
            pstmt.setInt(2, loopCounter);
            pstmt.setLong(3, processInstanceId);
            pstmt.setString(4, activityId);
            if (state != null) {
                pstmt.setString(5, state + "%");
            }
            rs = pstmt.executeQuery();
            if (rs.next()) {
                map.put("id", rs.getLong(1));
                map.put("process_instance_id", rs.getLong(2));
                map.put("outer_instance_id", rs.getLong(3));
                map.put("activity_id", rs.getString(4));
                map.put("activity_name", rs.getString(5));
                map.put("loopCounter", rs.getInt(6));
                map.put("loopCardinality", rs.getInt(7));
                map.put("state", rs.getString(8));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * Checks whether an Activity Instance of the given activity is in the given state.
     * 
     * @return true if such an Activity Instance exists, false otherwise.
     */
    public boolean checkActivityInstanceState(Long processInstanceId, String activityId, String state) {
        ResultSet rs;
        try (PreparedStatement pstmt = conn.prepareStatement(
                    "SELECT ID FROM YAO_ACTIVITY_INSTANCE WHERE PROCESS_INSTANCE_ID = ? AND ACTIVITY_ID = ? AND STATE = ?")) {
            pstmt.setLong(1, processInstanceId);
            pstmt.setString(2, activityId);
            pstmt.setString(3, state);
            rs = pstmt.executeQuery();
            if (rs.next()) {
                return true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 
     * Sets the loop cardinality on an Activity Instance.
     * 
     * @param id
     *            the id of the Activity Instance
     * @param loopCardinality
     *            the max count of loop
     */
    public void setActivityLoopCardinality(Long id, int loopCardinality) {
        try (PreparedStatement pstmt = conn.prepareStatement("UPDATE YAO_ACTIVITY_INSTANCE SET LOOP_CARDINALITY = ? WHERE ID = ?")) {
            pstmt.setInt(1, loopCardinality);
            pstmt.setLong(2, id);
            pstmt.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Gets the loop cardinality of an Activity Instance.
     * 
     * @return an int number of loop cardinality
     */
    public int getActivityLoopCardinality(Long id) {
        // Returns 0 when no row matches, the column is NULL, or the query fails.
        int loopCardinality = 0;
        try (PreparedStatement pstmt = conn.prepareStatement("SELECT LOOP_CARDINALITY FROM YAO_ACTIVITY_INSTANCE WHERE ID = ?")) {
            pstmt.setLong(1, id);
            ResultSet rs = pstmt.executeQuery();
            if (rs.next()) {
                loopCardinality = rs.getInt(1);

            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return loopCardinality;
    }

    /**
     * Updates the loop counter of an Activity Instance and of its data.
     */
    public void updateActivityLoopCounter(Long id, int loopCounter) {
        // The two updates keep the activity row and its data rows on the same loop counter;
        // the loop filter in getActivityInstanceData reads the data row's counter. They run as
        // separate statements. If the first throws, the second is skipped, and whether they
        // commit together depends on the connection's auto-commit setting.
        try (PreparedStatement pstmt = conn.prepareStatement("UPDATE YAO_ACTIVITY_INSTANCE SET LOOP_COUNTER = ? WHERE ID = ?");
                PreparedStatement dataPstmt = conn.prepareStatement("UPDATE YAO_ACTIVITY_INSTANCE_DATA SET LOOP_COUNTER = ? WHERE ACTIVITY_INSTANCE_ID = ?")) {
            pstmt.setInt(1, loopCounter);
            pstmt.setLong(2, id);
            pstmt.executeUpdate();
            dataPstmt.setInt(1, loopCounter);
            dataPstmt.setLong(2, id);
            dataPstmt.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Gets the loop counter of an Activity Instance.
     * 
     * @return an int number of loop counter
     */
    public int getActivityLoopCounter(Long id) {
        // Returns 0 when no row matches, the column is NULL, or the query fails.
        int loopCounter = 0;
        ResultSet rs;
        try (PreparedStatement pstmt = conn.prepareStatement("SELECT LOOP_COUNTER FROM YAO_ACTIVITY_INSTANCE WHERE ID = ?")) {
            pstmt.setLong(1, id);
            rs = pstmt.executeQuery();
            if (rs.next()) {
                loopCounter = rs.getInt(1);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return loopCounter;
    }

    /**
     * Sets the state of an Activity Instance.
     * 
     * @param id
     *            the id of the Activity Instance
     * @param state
     *            a String object of the new state
     */
    public void changeActivityInstanceState(Long id, String state) {
        String timeText = Constants.DF.format(new Date());
        try (PreparedStatement pstmt = conn.prepareStatement("UPDATE YAO_ACTIVITY_INSTANCE SET STATE = ?, STATE_TIME = ? WHERE ID = ?")) {
            pstmt.setString(1, state);
            pstmt.setString(2, timeText);
            pstmt.setLong(3, id);
            pstmt.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates an Activity Instance in the Process Instance.
     * 
     * @param processInstanceId
     *            the id of the BPMN Process Instance
     * @param outerInstanceId
     *            the Activity Instance ID of the outer loop instance
     * @param node
     *            the BPMN FlowNode
     * @param loopCounter
     *            the loopCounter of the Activity Instance
     * @param state
     *            a String object of the state of the Activity Instance to be created
     * @return the id of the created Activity Instance.
     */
    public Long createActivityInstance(Long processInstanceId, Long outerInstanceId, FlowNode node, int loopCounter, String state) {
        ResultSet rs;
        Long id = null;
        String timeText = Constants.DF.format(new Date());
        try (PreparedStatement pstmt = conn.prepareStatement(
                    "INSERT INTO YAO_ACTIVITY_INSTANCE(PROCESS_INSTANCE_ID,OUTER_INSTANCE_ID,ACTIVITY_ID,ACTIVITY_NAME,LOOP_COUNTER,STATE,STATE_TIME,CREATE_TIME) VALUES(?,?,?,?,?,?,?,?);", Statement.RETURN_GENERATED_KEYS)) {
            pstmt.setLong(1, processInstanceId);
            // outerInstanceId is unboxed by setLong, so it must not be null.
            pstmt.setLong(2, outerInstanceId);
            pstmt.setString(3, node.getId());
            pstmt.setString(4, node.getName());
            pstmt.setInt(5, loopCounter);
            pstmt.setString(6, state);
            pstmt.setString(7, timeText);
            pstmt.setString(8, timeText);
            pstmt.execute();
            rs = pstmt.getGeneratedKeys();
            if (rs.next()) {
                id = rs.getLong(1);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return id;
    }

    // Activity Instance Data
    /**
     * Create the data of an Activity Instance.
     * 
     * @param processInstanceId
     *            the id of the BPMN Process Instance
     * @param activityInstanceId
     *            the id of the Activity Instance.
     * @param loopCounter
     *            the loopCounter of the Activity Instance
     * @param elem
     *            a DataInput or DataOutput object
     */
    public void createActivityInstanceData(Long processInstanceId, Long activityInstanceId, int loopCounter, ItemAwareElement elem) {
        // Inserts a data row without a value. DATA_VALUE and DATA_XML_VALUE keep their column
        // defaults until an update writes one of them.
        try (PreparedStatement pstmt = conn.prepareStatement(
                    "INSERT INTO YAO_ACTIVITY_INSTANCE_DATA(PROCESS_INSTANCE_ID,ACTIVITY_INSTANCE_ID,LOOP_COUNTER,DATA_ID,DATA_NAME,DATA_TYPE) VALUES(?,?,?,?,?,?);")) {
            pstmt.setLong(1, processInstanceId);
            // Both ids are unboxed by setLong and must not be null.
            pstmt.setLong(2, activityInstanceId);
            pstmt.setInt(3, loopCounter);
            pstmt.setString(4, elem.getId());
            pstmt.setString(5, elem.getName());
            pstmt.setString(6, elem.getStructureRef());
            pstmt.execute();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void createActivityInstanceData(Long processInstanceId, Long activityInstanceId, ItemAwareElement elem, int loopCounter, Object value, boolean isXML, boolean isBytesValue) {
        try (PreparedStatement pstmt = conn.prepareStatement(
                    "INSERT INTO YAO_ACTIVITY_INSTANCE_DATA(PROCESS_INSTANCE_ID,ACTIVITY_INSTANCE_ID,LOOP_COUNTER,DATA_ID,DATA_NAME,DATA_TYPE,DATA_VALUE,DATA_XML_VALUE) VALUES(?,?,?,?,?,?,?,?);")) {
            pstmt.setLong(1, processInstanceId);
            pstmt.setLong(2, activityInstanceId);
            pstmt.setInt(3, loopCounter);
            pstmt.setString(4, elem.getId());
            pstmt.setString(5, elem.getName());
            pstmt.setString(6, elem.getStructureRef());
            // Exactly one value column is filled. With isXML the value goes to DATA_XML_VALUE
            // as bytes and DATA_VALUE is null. Otherwise its toString() goes to DATA_VALUE. The
            // readers use the same split, so the flag used here must match the flag used when
            // reading the value back.
            if (isXML) {
                pstmt.setString(7, null);
                // With isBytesValue the value must already be a byte[], or the cast throws
                // ClassCastException, which the SQLException handler does not catch. Without
                // isBytesValue, toString().getBytes() encodes with the platform default charset, so the
                // stored bytes depend on the JVM's setting.
                pstmt.setBytes(8, value == null ? null : (isBytesValue ? (byte[]) value : value.toString().getBytes()));
            } else {
                pstmt.setString(7, value == null ? null : value.toString());
                pstmt.setBytes(8, null);
            }
            pstmt.execute();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Gets the data of the Activity Instance by activity instance id.
     * 
     * @param activityInstanceId
     *            the id of the Activity Instance.
     * @param vars
     *            a map object of all DataInput and DataOutput Objects.
     * @return a List object of all data mappings
     */
    public List<Map<String, Object>> getActivityInstanceData(Long activityInstanceId, Map<String, XMLElement> vars) {
        List<Map<String, Object>> list = new ArrayList<>();
        ResultSet rs;
        try (PreparedStatement pstmt = conn.prepareStatement(
                    "SELECT DATA_ID,DATA_NAME,DATA_TYPE,DATA_VALUE,DATA_XML_VALUE FROM YAO_ACTIVITY_INSTANCE_DATA WHERE ACTIVITY_INSTANCE_ID = ?")) {
            pstmt.setLong(1, activityInstanceId);
            rs = pstmt.executeQuery();
            while (rs.next()) {
                Map<String, Object> map = new HashMap<>();
                // Rows whose DATA_ID is not a key of vars are skipped, so the result holds only
                // data the caller knows about.
                XMLElement elem = vars.get(rs.getString(1));
                if (elem == null) {
                    continue;
                }
                map.put("data_id", rs.getString(1));
                map.put("data_name", rs.getString(2));
                map.put("data_type", rs.getString(3));
                map.put("data_element", elem);
                // DATA_VALUE is read first. data_xml_value is added only when DATA_VALUE is null
                // and DATA_XML_VALUE is not. A row with both null yields data_value null and no
                // data_xml_value key.
                String text = rs.getString(4);
                map.put("data_value", text);
                if (text == null) {
                    byte[] bytes = rs.getBytes(5);
                    if (bytes != null) {
                        map.put("data_xml_value", new ByteArrayInputStream(bytes));
                    }
                }
                list.add(map);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Gets the data of the Activity Instance by process instance id and the flow node.
     * 
     * @param processInstanceId
     *            the id of the Process Instance.
     * @param loopCounter
     *            the loopCounter of the Activity Instance.
     * @param vars
     *            a map object of all DataInput and DataOutput Objects.
     * @return a List object of all data mappings
     */
    public List<Map<String, Object>> getActivityInstanceData(Long processInstanceId, Integer loopCounter, Map<String, XMLElement> vars,
            FlowNode node) {
        List<Map<String, Object>> list = new ArrayList<>();
        ResultSet rs;
        // Joins data rows to their activity instances by id. Without loopCounter, rows of
        // every iteration and of every instance of the node in this process instance are
        // returned. The loop filter applies to the data row's own LOOP_COUNTER.
        String sql = "SELECT AID.DATA_ID,AID.DATA_NAME,AID.DATA_TYPE,AID.DATA_VALUE,AID.DATA_XML_VALUE FROM YAO_ACTIVITY_INSTANCE_DATA AID, YAO_ACTIVITY_INSTANCE AI WHERE AID.ACTIVITY_INSTANCE_ID = AI.ID AND AI.PROCESS_INSTANCE_ID = ? AND AI.ACTIVITY_ID = ?";
        if (loopCounter != null) {
            sql += " AND AID.LOOP_COUNTER = ?";
        }
        try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setLong(1, processInstanceId);
            pstmt.setString(2, node.getId());
            if (loopCounter != null) {
                pstmt.setInt(3, loopCounter);
            }
            rs = pstmt.executeQuery();
            while (rs.next()) {
                Map<String, Object> map = new HashMap<>();
                XMLElement elem = vars.get(rs.getString(1));
                if (elem == null) {
                    continue;
                }
                map.put("data_id", rs.getString(1));
                map.put("data_name", rs.getString(2));
                map.put("data_type", rs.getString(3));
                map.put("data_element", elem);
                String text = rs.getString(4);
                map.put("data_value", text);
                if (text == null) {
                    byte[] bytes = rs.getBytes(5);
                    if (bytes != null) {
                        map.put("data_xml_value", new ByteArrayInputStream(bytes));
                    }
                }
                list.add(map);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Collects one value per loop iteration from rows stored against the outer instance id,
     * ordered by LOOP_COUNTER so the list follows the iterations. With isXML and not isBytes,
     * rows whose DATA_XML_VALUE is null are skipped, so positions shift: counters 0, 1 and 2 with
     * a null at 1 give a list of two streams, for counters 0 and 2. With isBytes the null stays in
     * the list and positions match the rows.
     */
    public List<Object> getActivityInnerInstancesData(Long outerInstanceId, String dataId, boolean isXML, boolean isBytes) {
        List<Object> list = new ArrayList<>();
        ResultSet rs;
        // Only the column name is chosen by the flag and concatenated. The ids are still bound
        // as parameters.
        String sql = "SELECT ";
        if (isXML) {
            sql += "DATA_XML_VALUE";
        } else {
            sql += "DATA_VALUE";
        }
        sql +=
                " FROM YAO_ACTIVITY_INSTANCE_DATA WHERE ACTIVITY_INSTANCE_ID = ? AND DATA_ID = ? ORDER BY LOOP_COUNTER";
        try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setLong(1, outerInstanceId);
            pstmt.setString(2, dataId);
            rs = pstmt.executeQuery();
            while (rs.next()) {
                if (isXML) {
                    byte[] bytes = rs.getBytes(1);
                    if (isBytes) {
                        list.add(bytes);
                    } else if (bytes != null) {
                        list.add(new ByteArrayInputStream(bytes));
                    }
                } else {
                    list.add(rs.getString(1));
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Gets the data of an Activity Instance by two id and a variable name.
     * 
     * @param activityInstanceId
     *            the id of the Activity Instance
     * @param loopCounter
     *            the loopCounter of the Activity Instance
     * @param dataId
     *            the id of the data
     * @return a Object instance of the target object
     */
    public Object getActivityInstanceData(Long activityInstanceId, Integer loopCounter, String dataId, boolean isXML, boolean isBytes) {
        // Without loopCounter no ORDER BY applies. With several iterations stored, the row
        // returned is whichever the database yields first.
        Object value = null;
        ResultSet rs;
        String sql = "SELECT ";
        if (isXML) {
            sql += "DATA_XML_VALUE";
        } else {
            sql += "DATA_VALUE";
        }
        sql += " FROM YAO_ACTIVITY_INSTANCE_DATA WHERE ACTIVITY_INSTANCE_ID = ? AND DATA_ID = ?";
        if (loopCounter != null) {
            sql += " AND LOOP_COUNTER = ?";
        }
        try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setLong(1, activityInstanceId);
            pstmt.setString(2, dataId);
            if (loopCounter != null) {
                pstmt.setInt(3, loopCounter);
            }
            rs = pstmt.executeQuery();
            if (rs.next()) {
                // Result types: a String, or null, from DATA_VALUE. With isXML, a byte[] that
                // may be null when isBytes is set; otherwise a stream, or null for a null column.
                if (!isXML) {
                    value = rs.getString(1);
                } else {
                    byte[] bytes = rs.getBytes(1);
                    if (isBytes) {
                        value = bytes;
                    } else if (bytes != null) {
                        value = new ByteArrayInputStream(bytes);
                    }

                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return value;
    }

    // Sub Process Instance Data
    /**
     * Creates the data of a sub BPMN Process Instance.
     * 
     * @param processInstanceId
     *            the id of the BPMN Process Instance
     * @param subProcessInstanceId
     *            the id of the sub BPMN Process Instance
     * @param loopCounter
     *            the loopCounter of the sub BPMN Process Instance
     * @param elem
     *            a DataInput or DataOutput object
     */
    public void createProcessInstanceData(Long processInstanceId, Long subProcessInstanceId, int loopCounter, ItemAwareElement elem) {
        // Inserts a data row without a value, like the activity-data overload. A later update
        // fills one of the value columns.
        try (PreparedStatement pstmt = conn.prepareStatement(
                    "INSERT INTO YAO_PROCESS_INSTANCE_DATA(PROCESS_INSTANCE_ID,SUB_PROCESS_INSTANCE_ID,LOOP_COUNTER,DATA_ID,DATA_NAME,DATA_TYPE) VALUES(?,?,?,?,?,?);")) {
            pstmt.setLong(1, processInstanceId);
            pstmt.setLong(2, subProcessInstanceId);
            pstmt.setInt(3, loopCounter);
            pstmt.setString(4, elem.getId());
            pstmt.setString(5, elem.getName());
            pstmt.setString(6, elem.getStructureRef());
            pstmt.execute();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same single-column storage rule and byte conversion as the activity-data overload with a
     * value.
     */
    public void createProcessInstanceData(Long processInstanceId, Long subProcessInstanceId, int loopCounter, ItemAwareElement elem,
            Object value, boolean isXML, boolean isBytesValue) {
        try (PreparedStatement pstmt = conn.prepareStatement(
                    "INSERT INTO YAO_PROCESS_INSTANCE_DATA(PROCESS_INSTANCE_ID,SUB_PROCESS_INSTANCE_ID,LOOP_COUNTER,DATA_ID,DATA_NAME,DATA_TYPE,DATA_VALUE,DATA_XML_VALUE) VALUES(?,?,?,?,?,?,?,?);")) {
            pstmt.setLong(1, processInstanceId);
            pstmt.setLong(2, subProcessInstanceId);
            pstmt.setInt(3, loopCounter);
            pstmt.setString(4, elem.getId());
            pstmt.setString(5, elem.getName());
            pstmt.setString(6, elem.getStructureRef());
            if (isXML) {
                pstmt.setString(7, null);
                pstmt.setBytes(8, value == null ? null : (isBytesValue ? (byte[]) value : value.toString().getBytes()));
            } else {
                pstmt.setString(7, value == null ? null : value.toString());
                pstmt.setBytes(8, null);
            }
            pstmt.execute();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same ordering and null-skipping rule as getActivityInnerInstancesData: one entry per loop
     * counter of the sub instance, ascending.
     */
    public List<Object> getSubProcessInstancesData(Long processInstanceId, Long subProcessInstanceId, String dataId, boolean isXML,
            boolean isBytes) {
        List<Object> list = new ArrayList<>();
        ResultSet rs;
        String sql = "SELECT ";
        if (isXML) {
            sql += "DATA_XML_VALUE";
        } else {
            sql += "DATA_VALUE";
        }
        sql +=
                " FROM YAO_PROCESS_INSTANCE_DATA WHERE PROCESS_INSTANCE_ID = ? AND SUB_PROCESS_INSTANCE_ID = ? AND DATA_ID = ? ORDER BY LOOP_COUNTER";
        try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setLong(1, processInstanceId);
            pstmt.setLong(2, subProcessInstanceId);
            pstmt.setString(3, dataId);
            rs = pstmt.executeQuery();
            while (rs.next()) {
                if (isXML) {
                    byte[] bytes = rs.getBytes(1);
                    if (isBytes) {
                        list.add(bytes);
                    } else if (bytes != null) {
                        list.add(new ByteArrayInputStream(bytes));
                    }
                } else {
                    list.add(rs.getString(1));
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Gets all data of a BPMN Process Instance.
     * 
     * @param vars
     *            a map object of all DataInput and DataOutput Objects.
     * @param processInstanceId
     *            the id of the BPMN Process Instance
     * @return a List object of all data mappings
     */
    public List<Map<String, Object>> getProcessInstanceData(Map<String, XMLElement> vars, Long processInstanceId) {
        List<Map<String, Object>> list = new ArrayList<>();
        ResultSet rs;
        try (PreparedStatement pstmt = conn.prepareStatement(
                    "SELECT DATA_ID,DATA_NAME,DATA_TYPE,DATA_VALUE,DATA_XML_VALUE FROM YAO_PROCESS_INSTANCE_DATA WHERE PROCESS_INSTANCE_ID = ?")) {
            pstmt.setLong(1, processInstanceId);
            rs = pstmt.executeQuery();
            while (rs.next()) {
                Map<String, Object> map = new HashMap<>();
                // Same rules as getActivityInstanceData: unknown data ids are skipped, and the
                // byte column is exposed only when DATA_VALUE is null.
                XMLElement elem = vars.get(rs.getString(1));
                if (elem == null) {
                    continue;
                }
                map.put("data_id", rs.getString(1));
                map.put("data_name", rs.getString(2));
                map.put("data_type", rs.getString(3));
                map.put("data_element", elem);
                String text = rs.getString(4);
                map.put("data_value", text);
                if (text == null) {
                    byte[] bytes = rs.getBytes(5);
                    if (bytes != null) {
                        map.put("data_xml_value", new ByteArrayInputStream(bytes));
                    }
                }
                list.add(map);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Gets a data of a BPMN Process Instance by its process instance id, sub instance id, loop counter and data id.
     * 
     * @param processInstanceId
     *            the id of the BPMN Process Instance
     * @param subProcessInstanceId
     *            the id of a the sub BPMN Process Instance
     * @param loopCounter
     *            the loopCounter of the sub BPMN Process Instance
     * @param dataId
     *            the id of the data object
     * @return an object of the data
     */
    public Object getProcessInstanceData(Long processInstanceId, Long subProcessInstanceId, Integer loopCounter, String dataId, boolean isXML,
            boolean isBytes) {
        Object value = null;
        ResultSet rs;
        String sql = "SELECT ";
        if (isXML) {
            sql += "DATA_XML_VALUE";
        } else {
            sql += "DATA_VALUE";
        }
        sql += " FROM YAO_PROCESS_INSTANCE_DATA WHERE PROCESS_INSTANCE_ID = ? AND DATA_ID = ?";
        // The sub instance and loop counter filters are added only when both are non-null.
        // Passing just one of them ignores both, and the first matching row is returned in
        // whatever order the database yields.
        if (subProcessInstanceId != null && loopCounter != null) {
            sql += " AND SUB_PROCESS_INSTANCE_ID = ? AND LOOP_COUNTER = ?";
        }
        try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setLong(1, processInstanceId);
            pstmt.setString(2, dataId);
            if (subProcessInstanceId != null && loopCounter != null) {
                pstmt.setLong(3, subProcessInstanceId);
                pstmt.setInt(4, loopCounter);
            }
            rs = pstmt.executeQuery();
            if (rs.next()) {
                if (!isXML) {
                    value = rs.getString(1);
                } else {
                    byte[] bytes = rs.getBytes(1);
                    if (isBytes) {
                        value = bytes;
                    } else if (bytes != null) {
                        value = new ByteArrayInputStream(bytes);
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Updates a data item of a BPMN Process Instance
     * 
     * @param processInstanceId
     *            the id of the BPMN Process Instance
     * @param dataId
     *            the id of the data item
     * @param value
     *            the value of the data item
     */
    public void updateProcessInstanceData(Long processInstanceId, String dataId, Object value, boolean isXML, boolean isBytesValue) {
        // Writing one column always nulls the other, so a data row holds its value in exactly
        // one of DATA_VALUE or DATA_XML_VALUE. With isXML the statement reads "UPDATE
        // YAO_PROCESS_INSTANCE_DATA SET DATA_VALUE = null, DATA_XML_VALUE = ? WHERE
        // PROCESS_INSTANCE_ID = ? AND DATA_ID = ?". The filter has no sub instance or loop
        // counter, so every row of that data id in the process instance gets the same value.
        String sql = "UPDATE YAO_PROCESS_INSTANCE_DATA SET ";
        if (isXML) {
            sql += "DATA_VALUE = null, DATA_XML_VALUE";
        } else {
            sql += "DATA_XML_VALUE = null, DATA_VALUE";
        }
        sql += " = ? WHERE PROCESS_INSTANCE_ID = ? AND DATA_ID = ?";
        try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
            if (isXML) {
                pstmt.setBytes(1, value == null ? null : (isBytesValue ? (byte[]) value : value.toString().getBytes()));
            } else {
                pstmt.setString(1, value == null ? null : value.toString());
            }
            pstmt.setLong(2, processInstanceId);
            pstmt.setString(3, dataId);
            pstmt.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates an Activity Instance's data item
     * 
     * @param activityInstanceId
     *            the id of the Activity Instance
     * @param dataId
     *            the id of the data item
     * @param value
     *            the value of the data item
     */
    public void updateActivityInstanceData(Long activityInstanceId, String dataId, Object value, boolean isXML, boolean isBytesValue) {
        // Same single-column rule as updateProcessInstanceData. The filter has no loop
        // counter, so all rows of the data id under this activity instance, across every
        // iteration, receive the same value.
        String sql = "UPDATE YAO_ACTIVITY_INSTANCE_DATA SET ";
        if (isXML) {
            sql += "DATA_VALUE = null, DATA_XML_VALUE";
        } else {
            sql += "DATA_XML_VALUE = null, DATA_VALUE";
        }
        sql += " = ? WHERE ACTIVITY_INSTANCE_ID = ? AND DATA_ID = ?";
        try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
            if (isXML) {
                pstmt.setBytes(1, value == null ? null : (isBytesValue ? (byte[]) value : value.toString().getBytes()));
            } else {
                pstmt.setString(1, value == null ? null : value.toString());
            }
            pstmt.setLong(2, activityInstanceId);
            pstmt.setString(3, dataId);
            pstmt.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes an Activity Instance by id.
     */
    public void deleteActivityInstance(Long id) {
        // Deletes only the activity row. Its data rows are removed by
        // deleteActivityInstanceData.
        try (PreparedStatement pstmt = conn.prepareStatement("DELETE FROM YAO_ACTIVITY_INSTANCE WHERE ID = ?")) {
            pstmt.setLong(1, id);
            pstmt.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes data of an Activity Instance.
     */
    public void deleteActivityInstanceData(Long activityInstanceId) {
        try (PreparedStatement pstmt = conn.prepareStatement("DELETE FROM YAO_ACTIVITY_INSTANCE_DATA WHERE ACTIVITY_INSTANCE_ID = ?")) {
            pstmt.setLong(1, activityInstanceId);
            pstmt.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    // Work Items
    /**
     * Creates a Work Item; it is running if it has an actual owner, otherwise not running.
     * 
     * @param processInstanceId
     *            the id of the BPMN Process Instance
     * @param activityInstanceId
     *            the id of the Activity Instance
     * @param loopCounter
     *            the loopCounter of the Activity Instance
     * @param activityId
     *            the id of the activity
     * @return the id of the created Work Item.
     */
    public Long createWorkItem(Long processInstanceId, Long outerInstanceId, Long activityInstanceId, int loopCounter, String activityId, String name,
            String actualOwner, String actualOwnerName, String potentialOwner) {
        Long id = null;
        String timeText = Constants.DF.format(new Date());
        String state = "open.running";
        // A null actualOwner throws NullPointerException here before anything is written. An owner
        // string with no characters starts the item as open.notRunning; any other value starts it
        // as open.running.
        if (actualOwner.isEmpty()) {
            state = "open.notRunning";
        }
        try (PreparedStatement pstmt = conn.prepareStatement(
                    "INSERT INTO YAO_WORK_ITEM(PROCESS_INSTANCE_ID,OUTER_INSTANCE_ID,ACTIVITY_INSTANCE_ID,LOOP_COUNTER,ACTIVITY_ID,NAME,ACTUAL_OWNER,ACTUAL_OWNER_NAME,POTENTIAL_OWNER,STATE,STATE_TIME,CREATE_TIME) VALUES(?,?,?,?,?,?,?,?,?,?,?,?);", Statement.RETURN_GENERATED_KEYS)) {
            // The three id arguments are unboxed by setLong and must not be null.
            pstmt.setLong(1, processInstanceId);
            pstmt.setLong(2, outerInstanceId);
            pstmt.setLong(3, activityInstanceId);
            pstmt.setInt(4, loopCounter);
            pstmt.setString(5, activityId);
            pstmt.setString(6, name);
            pstmt.setString(7, actualOwner);
            pstmt.setString(8, actualOwnerName);
            pstmt.setString(9, potentialOwner);
            pstmt.setString(10, state);
            pstmt.setString(11, timeText);
            pstmt.setString(12, timeText);
            pstmt.execute();
            ResultSet rs = pstmt.getGeneratedKeys();
            if (rs.next()) {
                id = rs.getLong(1);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * Gets the list of Work Item Owners.
     * 
     * @param state
     *            the state value of the Work Item Owners which are to be selected
     * @return a List object of all Owners
     */
    public List<Map<String, String>> getWorkItemOwners(String state, String userCode) {
        List<Map<String, String>> list = new ArrayList<>();
        ResultSet rs;
        // With userCode null, only items whose ACTUAL_OWNER is non-empty are listed. Rows
        // where the column is NULL drop out too, since NULL != '' is not true in SQL. DISTINCT
        // works on the owner and name pair, so one owner stored under two names appears twice.
        String sql =
                "SELECT DISTINCT ACTUAL_OWNER,ACTUAL_OWNER_NAME FROM YAO_WORK_ITEM WHERE ACTUAL_OWNER ";
        if (userCode != null) {
            sql += "= ?";
        } else {
            sql += "!= ''";
        }
        sql += " AND STATE ";
        // A given state must match exactly here. A null state means any state starting with
        // open.
        if (state != null) {
            sql += "= ?";
        } else {
            sql += "LIKE 'open%'";
        }
        try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
            // Placeholders are optional, so the index advances only for those actually appended,
            // in the same order. With userCode and state both set they bind at 1 and 2. With only
            // state set it binds at 1.
            int index = 1;
            if (userCode != null) {
                pstmt.setString(index++, userCode);
            }
            if (state != null) {
                pstmt.setString(index, state);
            }
            rs = pstmt.executeQuery();
            while (rs.next()) {
                Map<String, String> map = new HashMap<>();
                map.put("owner", rs.getString(1));
                map.put("name", rs.getString(2));
                list.add(map);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Gets the list of Work Items.
     * 
     * @param state
     *            the state value of the Work Items which are to be selected
     * @param userCode
     *            the actual onwer of the work item
     * @return a List object of all the Work Items
     */
    public List<Map<String, Object>> getWorkList(String state, String userCode) {
        List<Map<String, Object>> list = new ArrayList<>();
        ResultSet rs;
        // The state must match exactly here, and a null state means any open state. The state
        // placeholder is appended before the owner, so the index binds them in that order.
        String sql =
                "SELECT ID,PROCESS_INSTANCE_ID,OUTER_INSTANCE_ID,ACTIVITY_INSTANCE_ID,LOOP_COUNTER,ACTIVITY_ID,NAME,ACTUAL_OWNER,ACTUAL_OWNER_NAME,POTENTIAL_OWNER,STATE,STATE_TIME,CREATE_TIME FROM YAO_WORK_ITEM WHERE STATE ";
        if (state != null) {
            sql += "= ?";
        } else {
            sql += "LIKE 'open%'";
        }
        if (userCode != null) {
            sql +=
                    " AND ACTUAL_OWNER = ?";
        }
        try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
            int index = 1;
            if (state != null) {
                pstmt.setString(index++, state);
            }
            if (userCode != null) {
                pstmt.setString(index, userCode);
            }
            rs = pstmt.executeQuery();
            while (rs.next()) {
                Map<String, Object> map = new HashMap<>();
                map.put("id", rs.getLong(1));
                map.put("process_instance_id", rs.getLong(2));
                map.put("outer_instance_id", rs.getLong(3));
                map.put("activity_instance_id", rs.getLong(4));
                map.put("loopCounter", rs.getInt(5));
                map.put("activity_id", rs.getString(6));
                map.put("name", rs.getString(7));
                map.put("owner", rs.getString(8));
                map.put("ownerName", rs.getString(9));
                map.put("potentialOwner", rs.getString(10));
                map.put("state", rs.getString(11));
                // STATE_TIME is returned under update_time. The keys owner and ownerName carry
                // ACTUAL_OWNER and ACTUAL_OWNER_NAME.
                map.put("update_time", rs.getString(12));
                map.put("create_time", rs.getString(13));
                list.add(map);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Gets the list of Work Items.
     * 
     * @param processInstanceId
     *            the process instance id of the work
     * 
     * @param state
     *            the state value of the Work Items which are to be selected
     * @return a List object of all the work items
     */
    public List<Map<String, Object>> getWorkList(Long processInstanceId, String state) {
        List<Map<String, Object>> list = new ArrayList<>();
        ResultSet rs;
        String sql =
                "SELECT ID,PROCESS_INSTANCE_ID,OUTER_INSTANCE_ID,ACTIVITY_INSTANCE_ID,LOOP_COUNTER,ACTIVITY_ID,NAME,ACTUAL_OWNER,ACTUAL_OWNER_NAME,POTENTIAL_OWNER,STATE,STATE_TIME,CREATE_TIME FROM YAO_WORK_ITEM WHERE PROCESS_INSTANCE_ID = ?";
        // This overload treats state as a prefix, unlike the user-based getWorkList, where it
        // must match exactly.
        if (state != null) {
            sql += " AND STATE LIKE ?";
        }
        try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setLong(1, processInstanceId);
            if (state != null) {
                pstmt.setString(2, state + "%");
            }
            rs = pstmt.executeQuery();
            while (rs.next()) {
                Map<String, Object> map = new HashMap<>();
                map.put("id", rs.getLong(1));
                map.put("process_instance_id", rs.getLong(2));
                map.put("outer_instance_id", rs.getLong(3));
                map.put("activity_instance_id", rs.getLong(4));
                map.put("loopCounter", rs.getInt(5));
                map.put("activity_id", rs.getString(6));
                map.put("name", rs.getString(7));
                map.put("owner", rs.getString(8));
                map.put("ownerName", rs.getString(9));
                map.put("potentialOwner", rs.getString(10));
                map.put("state", rs.getString(11));
                map.put("update_time", rs.getString(12));
                map.put("create_time", rs.getString(13));
                list.add(map);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Sets the state of a Work Item.
     * 
     * @param id
     *            the id of the Work Item
     * @param state
     *            a String object of the new state
     */
    public void changeWorkItemState(Long id, String state) {
        String timeText = Constants.DF.format(new Date());
        try (PreparedStatement pstmt = conn.prepareStatement("UPDATE YAO_WORK_ITEM SET STATE = ?, STATE_TIME = ? WHERE ID = ?")) {
            pstmt.setString(1, state);
            pstmt.setString(2, timeText);
            pstmt.setLong(3, id);
            pstmt.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes a Work Item.
     * 
     * @param id
     *            the id of the Work Item which is to be deleted
     */
    public void deleteWorkItem(Long id) {
        try (PreparedStatement pstmt = conn.prepareStatement("DELETE FROM YAO_WORK_ITEM WHERE ID = ?")) {
            pstmt.setLong(1, id);
            pstmt.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    // Users
    /**
     * Get a User from engine database.
     * 
     * @param userCode
     *            the code of the user
     * @return a Map object containing the user code and user name of this user
     */
    public Map<String, Object> getUser(String userCode) {
        // Returns an empty map when the user code is unknown or the query fails.
        Map<String, Object> map = new HashMap<>();
        ResultSet rs;
        try (PreparedStatement pstmt = conn.prepareStatement("SELECT USER_CODE, USER_NAME FROM YAO_USER WHERE USER_CODE = ?")) {
            pstmt.setString(1, userCode);
            rs = pstmt.executeQuery();
            if (rs.next()) {
                map.put("userCode", rs.getString(1));
                map.put("userName", rs.getString(2));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return map;
    }
}
