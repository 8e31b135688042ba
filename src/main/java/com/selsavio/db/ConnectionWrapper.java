/*
 * Wraps a driver connection so the program can see which connections are still open and where each
 * one was opened. The constructor records the wrapper in the shared openConnections map together
 * with a Throwable holding the stack at that moment, and close removes it. Statements from the
 * three createStatement overloads are wrapped in StatementWrapper and kept in openStatements until
 * noteStatementDidClose drops them. Prepared and callable statements come straight from the driver
 * and are not tracked. Every other call goes directly to the target, which holds all transaction
 * and session state.
 */
package com.selsavio.db;

import com.google.common.base.Preconditions;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executor;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Delegates every call to the wrapped connection. Open wrappers are listed in openConnections
 * (with where they were opened) until they are closed, and the plain statements they create are
 * wrapped so that their SQL is traced.
 */
public class ConnectionWrapper implements Connection {
	/**
	 * Used only by close, to warn about statements left open.
	 */
	private static final Logger log = Logger.getLogger(ConnectionWrapper.class);

	/**
	 * Every connection wrapper not yet closed, mapped to the stack trace of its opening. Lock on
	 * the map itself to read it.
	 */
	public static final Map<ConnectionWrapper, Throwable> openConnections = new IdentityHashMap<ConnectionWrapper, Throwable>();

	/**
	 * The driver connection; it is never null after construction and is never replaced.
	 */
	private final Connection target;
	/**
	 * Identity-based, so two wrappers never merge even if equals said they were equal. Every
	 * access in this class locks the set itself.
	 */
	private final Set<StatementWrapper> openStatements = Collections.newSetFromMap(new IdentityHashMap<StatementWrapper, Boolean>());

	public ConnectionWrapper(@NotNull Connection target) {
		// The check runs before registration, so a null target throws NullPointerException and
		// never reaches openConnections.
		this.target = Preconditions.checkNotNull(target);
		synchronized (openConnections) {
			// The Throwable is never thrown. It only captures the stack at construction, so
			// whoever reads openConnections can print where each open connection was created.
			openConnections.put(this, new Throwable("Connection opened here"));
		}
	}

	/**
	 * Called by a statement of this connection once it has been closed.
	 */
	public void noteStatementDidClose(@NotNull StatementWrapper statement) {
		// Removing a statement that is not in the set does nothing, so repeated or late reports
		// are harmless.
		synchronized (openStatements) {
			openStatements.remove(statement);
		}
	}

	@NotNull
	private Statement wrap(@NotNull Statement statement) {
		// Reached only after the driver has returned a statement; if createStatement throws,
		// nothing enters openStatements.
		StatementWrapper wrapper = new StatementWrapper(this, statement);
		synchronized (openStatements) {
			// Added under the same lock that noteStatementDidClose and close use on this set.
			openStatements.add(wrapper);
		}
		return wrapper;
	}

	@Override
	public Statement createStatement() throws SQLException {
		// Per JDBC, result sets of this overload are forward-only and read-only.
		return wrap(target.createStatement());
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		// Type and concurrency go to the driver unchanged; the statement is tracked just like one
		// from the no-argument overload.
		return wrap(target.createStatement(resultSetType, resultSetConcurrency));
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		return wrap(target.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability));
	}

	/**
	 * Statements of this connection still open are reported; the connection leaves
	 * openConnections even when closing the target throws.
	 */
	@Override
	public void close() throws SQLException {
		try {
			synchronized (openStatements) {
				// Leftover statements are only counted here, not closed by the wrapper. For
				// example, two leftovers log "2 statement(s) still open when closing " followed by
				// this wrapper's toString.
				if (!openStatements.isEmpty()) {
					log.warn(openStatements.size() + " statement(s) still open when closing " + this);
				}
				// Cleared before the target closes, so later noteStatementDidClose calls from
				// those statements find nothing to remove.
				openStatements.clear();
			}
			target.close();
		} finally {
			synchronized (openConnections) {
				openConnections.remove(this);
			}
		}
	}

	@Override
	public void abort(Executor executor) throws SQLException {
		target.abort(executor);
	}

	@Override
	public void clearWarnings() throws SQLException {
		target.clearWarnings();
	}

	@Override
	public void commit() throws SQLException {
		// Commits on the target, which is also the connection behind every statement created here,
		// wrapped or not.
		target.commit();
	}

	@Override
	public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		return target.createArrayOf(typeName, elements);
	}

	@Override
	public Blob createBlob() throws SQLException {
		return target.createBlob();
	}

	@Override
	public Clob createClob() throws SQLException {
		return target.createClob();
	}

	@Override
	public NClob createNClob() throws SQLException {
		return target.createNClob();
	}

	@Override
	public SQLXML createSQLXML() throws SQLException {
		return target.createSQLXML();
	}

	@Override
	public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
		return target.createStruct(typeName, attributes);
	}

	@Override
	public boolean getAutoCommit() throws SQLException {
		return target.getAutoCommit();
	}

	@Override
	public String getCatalog() throws SQLException {
		return target.getCatalog();
	}

	@Override
	public Properties getClientInfo() throws SQLException {
		return target.getClientInfo();
	}

	@Override
	public String getClientInfo(String name) throws SQLException {
		return target.getClientInfo(name);
	}

	@Override
	public int getHoldability() throws SQLException {
		return target.getHoldability();
	}

	@Override
	public DatabaseMetaData getMetaData() throws SQLException {
		return target.getMetaData();
	}

	@Override
	public int getNetworkTimeout() throws SQLException {
		return target.getNetworkTimeout();
	}

	@Override
	public String getSchema() throws SQLException {
		return target.getSchema();
	}

	@Override
	public int getTransactionIsolation() throws SQLException {
		return target.getTransactionIsolation();
	}

	@Override
	public Map<String, Class<?>> getTypeMap() throws SQLException {
		return target.getTypeMap();
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		return target.getWarnings();
	}

	@Override
	public boolean isClosed() throws SQLException {
		return target.isClosed();
	}

	@Override
	public boolean isReadOnly() throws SQLException {
		return target.isReadOnly();
	}

	@Override
	public boolean isValid(int timeout) throws SQLException {
		return target.isValid(timeout);
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		// Asks the target, so the wrapper's own class is not considered.
		return target.isWrapperFor(iface);
	}

	@Override
	public String nativeSQL(String sql) throws SQLException {
		return target.nativeSQL(sql);
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		// Callable statements are returned as the driver built them, without a StatementWrapper,
		// so they never enter openStatements.
		return target.prepareCall(sql, resultSetType, resultSetConcurrency);
	}

	@Override
	public CallableStatement prepareCall(String sql) throws SQLException {
		return target.prepareCall(sql);
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		return target.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
		// This and the other overloads with extra arguments pass the caller's choices through
		// unchanged. Only the one-argument overload adds RETURN_GENERATED_KEYS.
		return target.prepareStatement(sql, columnNames);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
		// Here the caller decides on generated keys; Statement.NO_GENERATED_KEYS turns them off.
		return target.prepareStatement(sql, autoGeneratedKeys);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		return target.prepareStatement(sql, resultSetType, resultSetConcurrency);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
		return target.prepareStatement(sql, columnIndexes);
	}

	@Override
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		// The program reads generated keys after its inserts, which the driver hands out only
		// where they were asked for.
		return target.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		return target.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	@Override
	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		// Savepoints come unwrapped from the target's setSavepoint, so passing one back here hands
		// the driver its own object.
		target.releaseSavepoint(savepoint);
	}

	@Override
	public void rollback() throws SQLException {
		target.rollback();
	}

	@Override
	public void rollback(Savepoint savepoint) throws SQLException {
		target.rollback(savepoint);
	}

	@Override
	public void setAutoCommit(boolean autoCommit) throws SQLException {
		// Per JDBC, changing the mode in the middle of a transaction commits that transaction at
		// once.
		target.setAutoCommit(autoCommit);
	}

	@Override
	public void setCatalog(String catalog) throws SQLException {
		target.setCatalog(catalog);
	}

	@Override
	public void setClientInfo(Properties properties) throws SQLClientInfoException {
		// Declares SQLClientInfoException as the interface does, so a failure can report which
		// properties were not set.
		target.setClientInfo(properties);
	}

	@Override
	public void setClientInfo(String name, String value) throws SQLClientInfoException {
		target.setClientInfo(name, value);
	}

	@Override
	public void setHoldability(int holdability) throws SQLException {
		target.setHoldability(holdability);
	}

	@Override
	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
		// The timeout is in milliseconds; per JDBC, 0 means no limit.
		target.setNetworkTimeout(executor, milliseconds);
	}

	@Override
	public void setReadOnly(boolean readOnly) throws SQLException {
		target.setReadOnly(readOnly);
	}

	@Override
	public Savepoint setSavepoint() throws SQLException {
		// Per JDBC this needs auto-commit off; otherwise the driver throws.
		return target.setSavepoint();
	}

	@Override
	public Savepoint setSavepoint(String name) throws SQLException {
		return target.setSavepoint(name);
	}

	@Override
	public void setSchema(String schema) throws SQLException {
		target.setSchema(schema);
	}

	@Override
	public void setTransactionIsolation(int level) throws SQLException {
		target.setTransactionIsolation(level);
	}

	@Override
	public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
		target.setTypeMap(map);
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		// The search starts at the target, so it cannot return this wrapper.
		return target.unwrap(iface);
	}

}
