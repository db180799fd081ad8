/*
 * Test base that rebuilds the database before every test. It offers helpers to log a user in, to
 * change data with SQL, and to list the ids of tasks that match criteria. The scope field holds
 * the TaskScopeUtils instance fetched after the reload.
 */
package com.adventnet.servicedesk.tasks;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import org.junit.Before;

/** Loads the users, sites, requests, projects and tasks of data.sql before each test. */
public abstract class DatabaseTest {
	protected TaskScopeUtils scope;

	@Before
	public void loadData() throws Exception {
		try (Statement statement = DataAccess.getConnection().createStatement()) {
			// Dropping everything first keeps one test's inserts and updates from leaking into the
			// next. The schema script has to run before the data script that fills it.
			statement.execute("DROP ALL OBJECTS");
			statement.execute("RUNSCRIPT FROM 'classpath:schema.sql'");
			statement.execute("RUNSCRIPT FROM 'classpath:data.sql'");
		}
		scope = TaskScopeUtils.getInstance();
	}

	protected static void login(long userId) throws Exception {
		// The credential takes the user's roles as they are stored at this moment, so a role
		// inserted during a test counts only after a later login.
		AuthUtil.setUserCredential(new Credential(userId, ServiceDeskUtil.getInstance().getRolesForUser(userId)));
	}

	protected static void update(String sql, Object... params) throws Exception {
		try (PreparedStatement statement = DataAccess.getConnection().prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				// JDBC parameters are numbered from 1, hence i + 1.
				statement.setObject(i + 1, params[i]);
			}
			statement.executeUpdate();
		}
	}

	/** The ids of the tasks that match the criteria, in a query joined to their requests and projects. */
	protected static List<Long> tasks(Criteria criteria) throws Exception {
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("TaskDetails"));
		query.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
		for (String table : new String[] {"WorkOrderToTaskDetails", "TaskToProjects"}) {
			// Both joins let the criteria refer to request and project columns. A task that a join
			// repeats still appears once, because ids collects the results into a set.
			query.addJoin(new Join("TaskDetails", table, new String[] {"TASKID"}, new String[] {"TASKID"}, 1));
		}
		query.setCriteria(criteria);
		return ids(query, "TaskDetails", "TASKID");
	}

	protected static List<Long> ids(SelectQuery query, String tableName, String columnName) throws Exception {
		// A TreeSet drops duplicate ids and sorts them in ascending order, so tests can compare
		// the result against an ordered List.of.
		TreeSet<Long> ids = new TreeSet<Long>();
		Iterator rows = DataAccessUtil.getInstance().get(query).getRows(tableName);
		while (rows.hasNext()) {
			ids.add(((Row) rows.next()).getLong(columnName));
		}
		return new ArrayList<Long>(ids);
	}
}
