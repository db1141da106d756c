package org.dranovex.bpmn.engine;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.h2.tools.RunScript;
import org.junit.BeforeClass;
import org.dranovex.bpmn.engine.persistence.JdbcDao;
import org.dranovex.model.XMLElement;
import org.dranovex.model.bpmn.BPMNModelUtils;
import org.dranovex.model.bpmn.elements.core.common.FlowNode;
import org.dranovex.model.bpmn.elements.core.foundation.BaseElement;
import org.dranovex.model.bpmn.elements.core.infrastructure.Definitions;
import org.dranovex.model.bpmn.elements.process.BPMNProcess;
import org.dranovex.model.bpmn.elements.process.data.ItemAwareElement;

/**
 * Engine tests run on an in-memory H2 1.3.176 database built from the program's schema file, with
 * BPMN files saved into the repository table the way the editor's repository does.
 */
public abstract class EngineTestSupport {

    protected static final BPMEngine engine = BPMEngine.getEngine();
    protected static Connection conn;

    @BeforeClass
    public static void openDatabase() throws Exception {
        if (conn == null) {
            conn = DriverManager.getConnection("jdbc:h2:mem:engine;DB_CLOSE_DELAY=-1", "sa", "");
            try (InputStream in = EngineTestSupport.class.getResourceAsStream("/org/dranovex/asaf/schema.sql")) {
                RunScript.execute(conn, new InputStreamReader(in, StandardCharsets.UTF_8));
            }
            conn.createStatement().execute("INSERT INTO YAO_USER(USER_CODE, USER_NAME) VALUES('ann', 'Ann Lee')");
            JdbcDao.getDao().setConnection(conn);
        }
    }

    /** Saves the BPMN file as the head revision and returns its record from the engine's definition list. */
    protected static Map<String, Object> repositoryRecord(String resource, String defId) throws Exception {
        byte[] content;
        try (InputStream in = EngineTestSupport.class.getResourceAsStream("/" + resource)) {
            content = in.readAllBytes();
        }
        PreparedStatement insert = conn.prepareStatement("INSERT INTO YAO_DEFINITIONS(DEF_ID, DEF_NAME, NO_OF_PROCESSES, DEF_CONTENT, AUTHOR, COMMENT, CREATE_TIME, REVISION, HEAD) VALUES(?, '', 1, ?, 'test', '', '2026-01-01 00:00:00', 1, 1)");
        insert.setString(1, defId);
        insert.setBytes(2, content);
        insert.execute();
        for (Map<String, Object> record : engine.getRepositoryService().getBPMNDefinitionList()) {
            if (defId.equals(record.get("def_id"))) {
                return record;
            }
        }
        throw new AssertionError(defId + " is not in the definition list");
    }

    /** What the start dialog does on OK: deploy the record, create the instances and start them. */
    protected static List<Long> start(Map<String, Object> record, Definitions defs) throws InterruptedException {
        // A terminate deletes the instance's endpoint rows on a thread of its own. On the shared
        // connection that delete could fall between an insert below and the read of its new id.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("Stop Endpoints".equals(thread.getName())) {
                thread.join();
            }
        }
        record.put("id", engine.getRepositoryService().createDefinition(record));
        Map<Long, BPMNProcess> instances = engine.getProcessService().createProcessInstances(record, "admin", defs);
        for (Map.Entry<Long, BPMNProcess> entry : instances.entrySet()) {
            engine.getProcessService().startProcess(entry.getKey(), entry.getValue());
        }
        return new ArrayList<Long>(instances.keySet());
    }

    /** Starts a copy of the record with the definition it holds: the first instance's id. */
    protected static Long startOne(Map<String, Object> record) throws InterruptedException {
        Map<String, Object> rec = new HashMap<String, Object>(record);
        return start(rec, engine.getRepositoryService().getBPMNDefinition((byte[]) rec.get("def_content"))).get(0);
    }

    /** What the work item dialog does on Complete: completes the item, then its activity. */
    protected static void complete(Long pid, Map<String, Object> item) {
        engine.getWorklistService().completeWorkItem((Long) item.get("id"));
        Object[] bpmn = engine.getRepositoryService().getBPMNDefinitionByInstance(pid);
        FlowNode task = (FlowNode) BPMNModelUtils.getFlowElement(((Definitions) bpmn[1]).getProcess((String) bpmn[0]),
                (String) item.get("activity_id"));
        engine.getActivityService().completeActivity(pid, (Long) item.get("outer_instance_id"),
                (Long) item.get("activity_instance_id"), (Integer) item.get("loopCounter"), task);
    }

    /** Sets the initial value of a data object of the first starting process, as the start dialog does. */
    protected static void initData(Definitions defs, String id, Object value) {
        for (XMLElement data : defs.getStartingProcesses().get(0).getDataObjects()) {
            if (id.equals(((BaseElement) data).getId())) {
                ((ItemAwareElement) data).setData(value);
            }
        }
    }

    protected static String state(Long processInstanceId) {
        return (String) engine.getProcessService().getProcessInstance(processInstanceId).get("state");
    }

    protected static String text(Long processInstanceId, String dataId) {
        return (String) engine.getProcessService().getProcessInstanceData(processInstanceId, dataId, false);
    }

    protected static int count(String sql, Long processInstanceId) throws SQLException {
        PreparedStatement statement = conn.prepareStatement(sql);
        statement.setLong(1, processInstanceId);
        ResultSet rs = statement.executeQuery();
        rs.next();
        return rs.getInt(1);
    }
}
