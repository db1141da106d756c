/*
 * Starts BPMN definitions stored as repository records and checks where each run ends: instance
 * fields, stored data, the trace each path writes, log lines, and activity rows counted straight
 * from the tables. The run helper loads the flow record once, then on each call parses a fresh
 * Definitions from a copy of it, sets count and people, and starts it, so the value of count alone
 * picks the path. The last two tests use JdbcDao directly: one on a proxy that records the
 * statements it hands out, one on a database without the engine's tables.
 */
package org.dranovex.bpmn.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.dranovex.bpmn.engine.persistence.JdbcDao;
import org.dranovex.model.bpmn.elements.core.infrastructure.Definitions;

/**
 * Starting a definition from the repository and running it through gateways, a sub-process, a
 * loop, a multi-instance task and a call activity to its end.
 */
public class ProcessRunTest extends EngineTestSupport {

    /**
     * Loaded on the first call to run and then shared by every later call in this class.
     */
    private static Map<String, Object> record;

    private static List<Long> run(String count) throws Exception {
        if (record == null) {
            record = repositoryRecord("flow.bpmn", "flow");
        }
        // A shallow copy, so whatever start does to the map leaves the cached record as loaded;
        // the def_content array itself is still shared.
        Map<String, Object> rec = new HashMap<String, Object>(record);
        // Parsing the stored bytes anew on each call keeps data set by initData in one test out of
        // the next.
        Definitions defs = engine.getRepositoryService().getBPMNDefinition((byte[]) rec.get("def_content"));
        initData(defs, "count", count);
        // A two-item XML list; the greetings check in the second test expects Ann's greeting
        // before Bob's.
        initData(defs, "people", "<list><item>Ann</item><item>Bob</item></list>");
        return start(rec, defs);
    }

    @Test
    public void startsFromRepositoryRecordWithDataAndLogs() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Autoflush on, so each line the engine prints reaches the buffer before the assertions
        // read it.
        System.setOut(new PrintStream(log, true));
        List<Long> ids;
        try {
            // With the logger cleared, the assertions below expect the engine's log lines on
            // standard output.
            engine.setLogger(null);
            ids = run("12");
        } finally {
            // Restored in finally so a failing run does not leave later tests printing into the
            // buffer.
            System.setOut(out);
        }
        // only the main process starts; the callee runs when called
        assertEquals(1, ids.size());
        Long pid = ids.get(0);
        Map<String, Object> instance = engine.getProcessService().getProcessInstance(pid);
        assertEquals("main", instance.get("process_id"));
        assertEquals("admin", instance.get("owner"));
        assertEquals("12", text(pid, "count"));
        assertTrue(new String(
                (byte[]) engine.getProcessService().getProcessInstanceData(pid, "people", true)).contains("Bob"));
        // count > 10 takes the conditional flow, not the default one
        assertEquals("big", text(pid, "trace"));
        // On the conditional path the activity with id fork is never reached, so it has no
        // activity instance rows for this process.
        assertEquals(0, count("SELECT COUNT(*) FROM YAO_ACTIVITY_INSTANCE WHERE PROCESS_INSTANCE_ID = ? AND ACTIVITY_ID = 'fork'", pid));
        assertEquals("closed.completed", state(pid));
        String printed = log.toString();
        assertTrue(printed, printed.contains("Start Process: "));
        assertTrue(printed, printed.contains("Complete Activity: "));
        assertTrue(printed, printed.contains("Complete Process: "));
    }

    @Test
    public void runsGatewaysSubProcessLoopMultiInstanceAndCallToTheEnd() throws Exception {
        // Count 3 is not above 10, so this run takes the default flow.
        Long pid = run("3").get(0);
        // default flow, parallel split (A, then the sub-process), join, loop run three times
        assertEquals("ASLLL", text(pid, "trace"));
        String greetings = new String((byte[]) engine.getProcessService().getProcessInstanceData(pid, "greetings", true));
        // Both indexes must be found and in this order, so Ann's greeting comes before Bob's.
        assertTrue(greetings, greetings.indexOf("Hi Ann") > 0 && greetings.indexOf("Hi Bob") > greetings.indexOf("Hi Ann"));
        // the called process doubled its input and handed it back
        assertEquals("33", text(pid, "answer"));
        assertEquals("closed.completed", state(pid));
        assertTrue(engine.getActivityService().getActiveActivities(pid).isEmpty());
        String key = (String) engine.getProcessService().getProcessInstance(pid).get("global_key");
        List<Map<String, Object>> called = engine.getProcessService().getProcessInstances(key);
        // The main instance and the one the call activity started share this global key, so two
        // instances come back.
        assertEquals(2, called.size());
        for (Map<String, Object> instance : called) {
            assertEquals("closed.completed", instance.get("state"));
        }
    }

    @Test
    public void standardLoopInsideSubProcessStaysInItAndTheProcessCompletes() throws Exception {
        Long pid = startOne(repositoryRecord("subloop.bpmn", "subloop"));
        assertEquals("LLL", text(pid, "trace"));
        // Every loop activity instance must carry a non-zero outer instance id, meaning none of
        // its runs were recorded outside the sub-process.
        assertEquals(0, count("SELECT COUNT(*) FROM YAO_ACTIVITY_INSTANCE WHERE PROCESS_INSTANCE_ID = ? AND OUTER_INSTANCE_ID = 0 AND ACTIVITY_ID = 'loop'", pid));
        assertEquals("closed.completed", state(pid));
    }

    @Test
    public void instanceReportsItsCreateAndUpdateTimes() throws Exception {
        Long pid = run("3").get(0);
        // Writes the stored times directly; the check below shows that CREATE_TIME is reported as
        // create_time and STATE_TIME as update_time.
        PreparedStatement statement = conn.prepareStatement("UPDATE YAO_PROCESS_INSTANCE SET CREATE_TIME = '2026-01-01 00:00:00', STATE_TIME = '2026-01-02 00:00:00' WHERE ID = ?");
        statement.setLong(1, pid);
        statement.executeUpdate();
        Map<String, Object> instance = engine.getProcessService().getProcessInstance(pid);
        assertEquals("2026-01-01 00:00:00", instance.get("create_time"));
        assertEquals("2026-01-02 00:00:00", instance.get("update_time"));
    }

    @Test
    public void listingDefinitionsClosesItsStatement() throws Exception {
        List<Statement> statements = new ArrayList<Statement>();
        // Every call is forwarded to the shared test connection, and any Statement it returns,
        // prepared ones included, is recorded so it can be checked after the DAO is done.
        Connection watched = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Connection.class },
                (proxy, method, args) -> {
                    Object result = method.invoke(conn, args);
                    if (result instanceof Statement) {
                        statements.add((Statement) result);
                    }
                    return result;
                });
        new JdbcDao(watched).getBPMNDefinitionList();
        // Exactly one statement is opened for the listing, and it must be closed once the call
        // returns.
        assertEquals(1, statements.size());
        assertTrue(statements.get(0).isClosed());
    }

    @Test
    public void failedDeployOfADefinitionIsNotTakenForSuccess() throws Exception {
        Map<String, Object> record = repositoryRecord("flow.bpmn", "failing");
        // a database without the engine's tables
        try (Connection empty = DriverManager.getConnection("jdbc:h2:mem:")) {
            new JdbcDao(empty).createDefinition(record);
            // Reached only if createDefinition returned without throwing.
            fail("no id and no error");
        } catch (IllegalStateException e) {
            // The DAO must wrap the database failure in an IllegalStateException rather than
            // return as if it had succeeded.
            assertTrue(e.getCause() instanceof SQLException);
        }
    }
}
