/*
 * Checks ReportDataDao on the Robolectric application: find gives the earliest-saved record of a
 * type with status 0, and getAll filters by status. With -1, getAll lists every record in save
 * order, while status 1 leaves out the record whose content is null. deleteUncerrectData removes
 * the status-0 record.
 */
package com.zendetro.ubap.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ReportDataDaoTest {

	/**
	 * JUnit builds a new test instance, and so a new DAO, for each test method.
	 */
	private final ReportDataDao dao = new ReportDataDao(RuntimeEnvironment.getApplication());

	/**
	 * Saves one record with the given fields. The pause lets the order checks on find and
	 * getAll(-1) see each record as saved after the one before it.
	 */
	private void save(String id, int type, String content, int status) throws InterruptedException {
		ReportData reportData = new ReportData();
		reportData.setId(id);
		reportData.setType(type);
		reportData.setContent(content);
		reportData.setStatus(status);
		dao.save(reportData);
		Thread.sleep(5); // distinct save times
	}

	private static List<String> ids(List<ReportData> reports) {
		List<String> ids = new ArrayList<String>();
		for (ReportData report : reports)
			ids.add(report.getId());
		return ids;
	}

	@Test
	public void findGivesTheOldestOpenRecordOfTheType() throws Exception {
		// An empty store answers find with null, not an exception.
		assertNull(dao.find(2));
		save("old", 2, "{}", 0);
		save("new", 2, "{}", 0);
		save("done", 2, "{}", 1);
		save("other", 3, "{}", 0);
		// 'done' has status 1 and 'other' has type 3, so only 'old' and 'new' qualify, and the
		// first saved of them wins.
		assertEquals("old", dao.find(2).getId());
		dao.delete("old");
		assertEquals("new", dao.find(2).getId());
		assertEquals(0, dao.find(2).getStatus());
		assertEquals(2, dao.find(2).getType());
	}

	@Test
	public void getAllFiltersByStatusAndLeavesOutEmptyContentUnlessAll() throws Exception {
		save("open", 1, "{}", 0);
		save("ready", 0, "{\"a\":1}", 1);
		save("empty", 3, null, 1);
		assertEquals(List.of("ready"), ids(dao.getAll(1)));
		assertEquals("{\"a\":1}", dao.getAll(1).get(0).getContent());
		assertEquals(List.of("open"), ids(dao.getAll(0)));
		assertEquals(List.of("open", "ready", "empty"), ids(dao.getAll(-1)));
		// Removes 'open', the only status-0 record; the status-1 records stay whether their
		// content is set or null.
		dao.deleteUncerrectData();
		assertEquals(List.of("ready", "empty"), ids(dao.getAll(-1)));
	}
}
