/*
 * Integration checks for DbUtil against a live MariaDB database named by system properties. setUp
 * registers a plain DbConnection, sets the f_ column prefix, and rebuilds two tables and two
 * procedures with fixed rows before every test, so tests do not see each other's changes. Pojo
 * fields map to prefixed columns (name to f_name), and fields starting with an underscore hold
 * cascaded child rows. DbConnectionFactory holds the connection source that every DbUtil call
 * uses.
 */
package com.ralnelix.platform.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnelix.platform.common.KeyValue;
import com.ralnelix.platform.common.Pojo;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/**
 * Runs DbUtil against MariaDB; the connection is set by -Ddb.url, -Ddb.user and -Ddb.password.
 */
public class DbUtilTest {

	/**
	 * Field names are the column names without f_; salary is a Double while the column is DECIMAL.
	 */
	public static class Person extends Pojo {
		private static final long serialVersionUID = 1L;
		private Integer id;
		private String name;
		private Date born;
		private Double salary;
		public Integer getId() { return id; }
		public void setId(Integer id) { this.id = id; }
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public Date getBorn() { return born; }
		public void setBorn(Date born) { this.born = born; }
		public Double getSalary() { return salary; }
		public void setSalary(Double salary) { this.salary = salary; }
	}

	public static class City extends Pojo {
		private Integer id;
		private String name;
		/**
		 * Not a column; executeCascadeQuery4Pojo fills it from the second query.
		 */
		private Person _person;
		public Integer getId() { return id; }
		public void setId(Integer id) { this.id = id; }
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public Person get_person() { return _person; }
		public void set_person(Person _person) { this._person = _person; }
	}

	public static class Owner extends Pojo {
		private Integer id;
		/**
		 * A list-typed underscore field receives every child row for its parent.
		 */
		private List<City> _listCity;
		public Integer getId() { return id; }
		public void setId(Integer id) { this.id = id; }
		public List<City> get_listCity() { return _listCity; }
		public void set_listCity(List<City> _listCity) { this._listCity = _listCity; }
	}

	/**
	 * The defaults apply when a property is absent.
	 */
	static Map<String, String> dbParameters() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("driver", "org.mariadb.jdbc.Driver");
		map.put("url", System.getProperty("db.url", "jdbc:mariadb://localhost:3306/test"));
		map.put("user", System.getProperty("db.user", "root"));
		map.put("password", System.getProperty("db.password", ""));
		return map;
	}

	/**
	 * Every DbUtil call after this uses conn, until the next call to use.
	 */
	private static DbConnection use(DbConnection conn) {
		conn.setParameters(dbParameters());
		DbConnectionFactory.setConnection(conn);
		return conn;
	}

	/**
	 * Returns a resizable list rather than Arrays.asList's fixed-size view.
	 */
	private static List<Object> values(Object... values) {
		return new ArrayList<Object>(Arrays.asList(values));
	}

	@Before
	public void setUp() throws SQLException {
		use(new DbConnection());
		DbUtil.setFieldPrefix("f_");
		// Dropping and recreating resets AUTO_INCREMENT, so each test starts with persons 1 and 2
		// and cities 1 to 3, where person 1 owns the first two cities.
		DbUtil.executeBatchUpdate(Arrays.asList("DROP TABLE IF EXISTS t_person", "DROP TABLE IF EXISTS t_city",
				"CREATE TABLE t_person(f_id INT AUTO_INCREMENT PRIMARY KEY, f_name VARCHAR(50), f_born DATETIME, f_salary DECIMAL(10,2))",
				"CREATE TABLE t_city(f_id INT AUTO_INCREMENT PRIMARY KEY, f_personId INT, f_name VARCHAR(50) NOT NULL)",
				"DROP PROCEDURE IF EXISTS p_add", "DROP PROCEDURE IF EXISTS p_del",
				"CREATE PROCEDURE p_add(OUT r VARCHAR(20), IN n VARCHAR(50)) BEGIN INSERT INTO t_person(f_name) VALUES(n); SELECT COUNT(*) INTO r FROM t_person; END",
				"CREATE PROCEDURE p_del(IN n VARCHAR(50)) DELETE FROM t_person WHERE f_name = n",
				"INSERT INTO t_person(f_name, f_born, f_salary) VALUES('Ann', '2001-02-03 04:05:06', 1234.50), ('Bob', NULL, NULL)",
				"INSERT INTO t_city(f_personId, f_name) VALUES(1, 'Rome'), (1, 'Oslo'), (2, 'Lima')"));
	}

	@Test
	public void connections() throws SQLException {
		DbConnection plain = use(new DbConnection());
		Connection c1 = plain.getConnection();
		Connection c2 = plain.getConnection();
		// The plain DbConnection opens a new connection on every request, and closeConnection
		// really closes it.
		assertNotSame(c1, c2);
		plain.closeConnection(c1);
		plain.closeConnection(c2);
		assertTrue(c1.isClosed());

		// DbConnection180 keeps one connection: the factory returns the same object each time, and
		// closeConnection leaves it open.
		DbConnection kept = use(new DbConnection180());
		Connection conn = DbConnectionFactory.getConnection();
		// The driver returns COUNT(*) as a Long.
		assertEquals(2L, DbUtil.executeScalar("SELECT COUNT(*) FROM t_person"));
		assertSame(conn, DbConnectionFactory.getConnection());
		assertFalse(conn.isClosed());
		assertEquals("Ann", DbUtil.executeScalar("SELECT f_name FROM t_person WHERE f_id = ?", values(1)));
		kept.closeConnection(conn);
		assertSame(conn, DbConnectionFactory.getConnection());

		// A failed batch on the kept connection leaves nothing, and later work is committed.
		try {
			// The second statement calls a procedure that does not exist, so the batch fails and
			// the insert before it is rolled back.
			DbUtil.executeBatchUpdate(Arrays.asList("INSERT INTO t_person(f_name) VALUES(?)", "{call nosuch(?)}"),
					Arrays.asList(values("Ed"), values(1)));
			fail();
		} catch (SQLException expected) {
		}
		// These run on the same kept connection after the failed batch and must be committed on
		// their own.
		DbUtil.executeInsert("INSERT INTO t_person(f_name) VALUES(?)", values("Cy"));
		DbUtil.executeUpdate("UPDATE t_person SET f_salary = 99 WHERE f_id = 1");
		// Reading through a fresh plain connection shows the later writes were committed and the
		// rolled-back name is absent.
		conn.close();
		use(new DbConnection());
		assertEquals(Arrays.asList("Ann", "Bob", "Cy"), DbUtil.executeQuery4Value("SELECT f_name FROM t_person ORDER BY f_id", String.class));
		// DECIMAL reads back as BigDecimal with two decimals.
		assertEquals(new BigDecimal("99.00"), DbUtil.executeScalar("SELECT f_salary FROM t_person WHERE f_id = 1"));
	}

	@Test
	public void queries() throws SQLException {
		// Without a value list the SQL runs as written.
		assertTrue(DbUtil.hasRecord("SELECT * FROM t_person WHERE f_name = 'Ann'"));
		assertFalse(DbUtil.hasRecord("SELECT * FROM t_person WHERE f_name = ?", values("Zoe")));
		assertEquals(new BigDecimal("1234.50"), DbUtil.executeScalar("SELECT f_salary FROM t_person WHERE f_id = ?", values(1)));
		List<Person> all = DbUtil.executeQuery("SELECT * FROM t_person ORDER BY f_id", Person.class);
		assertEquals(2, all.size());
		Person ann = all.get(0);
		assertEquals(Integer.valueOf(1), ann.getId());
		assertEquals("Ann", ann.getName());
		// DATETIME fills the Date property, seconds included.
		assertEquals("2001-02-03 04:05:06", Pojo.formatDatetime(ann.getBorn()));
		// The DECIMAL value 1234.50 lands in the Double field as 1234.5.
		assertEquals(Double.valueOf(1234.5), ann.getSalary());
		assertNull(all.get(1).getBorn());
		Person bob = DbUtil.executeQuery4Pojo("SELECT * FROM t_person WHERE f_name = ?", values("Bob"), Person.class);
		assertEquals(Integer.valueOf(2), bob.getId());
		// No matching row gives null, not an exception.
		assertNull(DbUtil.executeQuery4Pojo("SELECT * FROM t_person WHERE f_id = 9", Person.class));
		// Only f_id is selected; the other Person properties stay unset.
		assertEquals(1, DbUtil.executeQuery("SELECT f_id FROM t_person WHERE f_id > ?", values(1), Person.class).size());

		List<KeyValue<String, String>> kv = DbUtil.executeQuery4KeyValue("SELECT f_id, f_name FROM t_person ORDER BY f_id");
		// Without type classes, both key and value come back as strings.
		assertEquals("1", kv.get(0).getKey());
		assertEquals("Ann", kv.get(0).getValue());
		List<KeyValue<Integer, String>> kv2 = DbUtil.executeQuery4KeyValue("SELECT f_id, f_name FROM t_person WHERE f_id > ?",
				values(1), Integer.class, String.class);
		assertEquals(Integer.valueOf(2), kv2.get(0).getKey());
		// A key-value query with only one column returns null.
		assertNull(DbUtil.executeQuery4KeyValue("SELECT f_id FROM t_person"));

		assertEquals(Arrays.asList(1, 2), DbUtil.executeQuery4Value("SELECT f_id FROM t_person ORDER BY f_id", Integer.class));
		assertEquals(Arrays.asList("Bob"), DbUtil.executeQuery4Value("SELECT f_name FROM t_person WHERE f_id = ?", values(2), String.class));
		// A single-value query with two columns also returns null.
		assertNull(DbUtil.executeQuery4Value("SELECT f_id, f_name FROM t_person", Integer.class));
	}

	@Test
	public void cascadeQueries() throws SQLException {
		// The child query's placeholder is bound to the parent row's id, so city 1 joins to its
		// person.
		City rome = DbUtil.executeCascadeQuery4Pojo("SELECT * FROM t_city WHERE f_id = 1",
				"SELECT p.* FROM t_person p JOIN t_city c ON c.f_personId = p.f_id WHERE c.f_id = ?", City.class, Person.class);
		assertEquals("Rome", rome.getName());
		assertEquals("Ann", rome.get_person().getName());

		// The city query runs once per person with that person's id; person 1 gets two cities, in
		// f_id order.
		List<Owner> owners = DbUtil.executeCascadeQuery("SELECT * FROM t_person ORDER BY f_id",
				"SELECT * FROM t_city WHERE f_personId = ? ORDER BY f_id", Owner.class, City.class);
		assertEquals(2, owners.get(0).get_listCity().size());
		assertEquals("Oslo", owners.get(0).get_listCity().get(1).getName());
		assertEquals("Lima", owners.get(1).get_listCity().get(0).getName());
	}

	@Test
	public void changes() throws SQLException {
		// Returns the affected row count.
		assertEquals(1, DbUtil.executeUpdate("UPDATE t_person SET f_salary = 10 WHERE f_id = 2"));
		// Person 1 already had a salary and person 2 just got one, so two rows change.
		assertEquals(2, DbUtil.executeUpdate("UPDATE t_person SET f_salary = ? WHERE f_salary IS NOT NULL", values(20)));
		// executeInsert returns the generated key, 3 for the third person.
		assertEquals(3, DbUtil.executeInsert("INSERT INTO t_person(f_name) VALUES(?)", values("Cy")));

		assertEquals(1, DbUtil.executeBatchUpdate(Arrays.asList("UPDATE t_person SET f_name = 'Al' WHERE f_id = 1"))[0]);
		try {
			// The second insert breaks NOT NULL on f_name, so the whole batch rolls back and the
			// city count stays 3.
			DbUtil.executeBatchUpdate(Arrays.asList("INSERT INTO t_city(f_name) VALUES('Kiev')", "INSERT INTO t_city(f_name) VALUES(NULL)"));
			fail();
		} catch (SQLException expected) {
		}
		assertEquals(3L, DbUtil.executeScalar("SELECT COUNT(*) FROM t_city"));

		// Value lists pair in order with the statements that have placeholders (the first update,
		// the p_add call and the COUNT query); statements without placeholders take none.
		int[] ret = DbUtil.executeBatchUpdate(Arrays.asList("UPDATE t_person SET f_name = ? WHERE f_id = ?",
				"UPDATE t_person SET f_salary = 1", "{call p_add(?, ?)}", "SELECT COUNT(*) FROM t_person WHERE f_salary = ?",
				"SELECT MAX(f_id) FROM t_city WHERE f_id < 0"), Arrays.asList(values("Bo", 2), values("Di"), values(1)));
		// 1 row renamed; 3 salaries set; p_add returns its OUT count 4 after adding a row; COUNT
		// gives 3, since the new row has no salary; a SELECT whose scalar is NULL gives -1.
		assertEquals("[1, 3, 4, 3, -1]", Arrays.toString(ret));
		try {
			// The same NOT NULL failure through a bound null; again no row is kept.
			DbUtil.executeBatchUpdate(Arrays.asList("INSERT INTO t_city(f_name) VALUES(?)", "INSERT INTO t_city(f_name) VALUES(?)"),
					Arrays.asList(values("Kiev"), values((Object) null)));
			fail();
		} catch (SQLException expected) {
		}
		assertEquals(3L, DbUtil.executeScalar("SELECT COUNT(*) FROM t_city"));
	}

	@Test
	public void procedures() throws SQLException {
		// The given value binds after the leading OUT parameter, and the OUT value comes back as a
		// string: 3 after a third row is added.
		assertEquals("3", DbUtil.executeProcedure("p_add(?, ?)", values("Dan")));
		// With no values the call gives an empty string, and, as the final list shows, it adds no
		// row.
		assertEquals("", DbUtil.executeProcedure("p_add(?, ?)", values()));
		DbUtil.executePureProcedure("p_del(?)", values("Ann"));
		// As the final assertion shows, neither named row is removed by this call.
		DbUtil.executePureProcedure("p_del(?)", values("Bob", "Dan"));
		assertEquals(Arrays.asList("Bob", "Dan"), DbUtil.executeQuery4Value("SELECT f_name FROM t_person ORDER BY f_id", String.class));
	}

	@Test
	public void pojoToListFeedsUpdate() throws SQLException, java.text.ParseException {
		Person p = new Person();
		p.setName("Gus");
		p.setBorn(new java.text.SimpleDateFormat("yyyy-MM-dd").parse("1999-12-31"));
		p.setSalary(7.0);
		// toList gives values in field order (id, name, born, salary), matching the column list;
		// the null id lets AUTO_INCREMENT assign one.
		DbUtil.executeUpdate("INSERT INTO t_person(f_id, f_name, f_born, f_salary) VALUES(?, ?, ?, ?)", p.toList());
		Person gus = DbUtil.executeQuery4Pojo("SELECT * FROM t_person WHERE f_name = 'Gus'", Person.class);
		// A date-only value survives the round trip through DATETIME.
		assertEquals("1999-12-31", Pojo.formatDate(gus.getBorn()));
		assertEquals(Double.valueOf(7.0), gus.getSalary());
	}
}
