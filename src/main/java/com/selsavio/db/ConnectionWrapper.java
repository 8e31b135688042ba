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
	private static final Logger log = Logger.getLogger(ConnectionWrapper.class);

	/**
	 * Every connection wrapper not yet closed, mapped to the stack trace of its opening. Lock on
	 * the map itself to read it.
	 */
	public static final Map<ConnectionWrapper, Throwable> openConnections = new IdentityHashMap<ConnectionWrapper, Throwable>();

	private final Connection target;
	private final Set<StatementWrapper> openStatements = Collections.newSetFromMap(new IdentityHashMap<StatementWrapper, Boolean>());

	public ConnectionWrapper(@NotNull Connection target) {
		this.target = Preconditions.checkNotNull(target);
		synchronized (openConnections) {
			openConnections.put(this, new Throwable("Connection opened here"));
		}
	}

	/**
	 * Called by a statement of this connection once it has been closed.
	 */
	public void noteStatementDidClose(@NotNull StatementWrapper statement) {
		synchronized (openStatements) {
			openStatements.remove(statement);
		}
	}

	@NotNull
	private Statement wrap(@NotNull Statement statement) {
		StatementWrapper wrapper = new StatementWrapper(this, statement);
		synchronized (openStatements) {
			openStatements.add(wrapper);
		}
		return wrapper;
	}

	@Override
	public Statement createStatement() throws SQLException {
		return wrap(target.createStatement());
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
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
				if (!openStatements.isEmpty()) {
					log.warn(openStatements.size() + " statement(s) still open when closing " + this);
				}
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
	public void abort(Executor arg0) throws SQLException {
		target.abort(arg0);
	}

	@Override
	public void clearWarnings() throws SQLException {
		target.clearWarnings();
	}

	@Override
	public void commit() throws SQLException {
		target.commit();
	}

	@Override
	public Array createArrayOf(String arg0, Object[] arg1) throws SQLException {
		return target.createArrayOf(arg0, arg1);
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
	public Struct createStruct(String arg0, Object[] arg1) throws SQLException {
		return target.createStruct(arg0, arg1);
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
	public String getClientInfo(String arg0) throws SQLException {
		return target.getClientInfo(arg0);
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
	public boolean isValid(int arg0) throws SQLException {
		return target.isValid(arg0);
	}

	@Override
	public boolean isWrapperFor(Class<?> arg0) throws SQLException {
		return target.isWrapperFor(arg0);
	}

	@Override
	public String nativeSQL(String arg0) throws SQLException {
		return target.nativeSQL(arg0);
	}

	@Override
	public CallableStatement prepareCall(String arg0, int arg1, int arg2) throws SQLException {
		return target.prepareCall(arg0, arg1, arg2);
	}

	@Override
	public CallableStatement prepareCall(String arg0) throws SQLException {
		return target.prepareCall(arg0);
	}

	@Override
	public CallableStatement prepareCall(String arg0, int arg1, int arg2, int arg3) throws SQLException {
		return target.prepareCall(arg0, arg1, arg2, arg3);
	}

	@Override
	public PreparedStatement prepareStatement(String arg0, String[] arg1) throws SQLException {
		return target.prepareStatement(arg0, arg1);
	}

	@Override
	public PreparedStatement prepareStatement(String arg0, int arg1) throws SQLException {
		return target.prepareStatement(arg0, arg1);
	}

	@Override
	public PreparedStatement prepareStatement(String arg0, int arg1, int arg2) throws SQLException {
		return target.prepareStatement(arg0, arg1, arg2);
	}

	@Override
	public PreparedStatement prepareStatement(String arg0, int[] arg1) throws SQLException {
		return target.prepareStatement(arg0, arg1);
	}

	@Override
	public PreparedStatement prepareStatement(String arg0) throws SQLException {
		// The program reads generated keys after its inserts, which the driver hands out only
		// where they were asked for.
		return target.prepareStatement(arg0, Statement.RETURN_GENERATED_KEYS);
	}

	@Override
	public PreparedStatement prepareStatement(String arg0, int arg1, int arg2, int arg3) throws SQLException {
		return target.prepareStatement(arg0, arg1, arg2, arg3);
	}

	@Override
	public void releaseSavepoint(Savepoint arg0) throws SQLException {
		target.releaseSavepoint(arg0);
	}

	@Override
	public void rollback() throws SQLException {
		target.rollback();
	}

	@Override
	public void rollback(Savepoint arg0) throws SQLException {
		target.rollback(arg0);
	}

	@Override
	public void setAutoCommit(boolean arg0) throws SQLException {
		target.setAutoCommit(arg0);
	}

	@Override
	public void setCatalog(String arg0) throws SQLException {
		target.setCatalog(arg0);
	}

	@Override
	public void setClientInfo(Properties arg0) throws SQLClientInfoException {
		target.setClientInfo(arg0);
	}

	@Override
	public void setClientInfo(String arg0, String arg1) throws SQLClientInfoException {
		target.setClientInfo(arg0, arg1);
	}

	@Override
	public void setHoldability(int arg0) throws SQLException {
		target.setHoldability(arg0);
	}

	@Override
	public void setNetworkTimeout(Executor arg0, int arg1) throws SQLException {
		target.setNetworkTimeout(arg0, arg1);
	}

	@Override
	public void setReadOnly(boolean arg0) throws SQLException {
		target.setReadOnly(arg0);
	}

	@Override
	public Savepoint setSavepoint() throws SQLException {
		return target.setSavepoint();
	}

	@Override
	public Savepoint setSavepoint(String arg0) throws SQLException {
		return target.setSavepoint(arg0);
	}

	@Override
	public void setSchema(String arg0) throws SQLException {
		target.setSchema(arg0);
	}

	@Override
	public void setTransactionIsolation(int arg0) throws SQLException {
		target.setTransactionIsolation(arg0);
	}

	@Override
	public void setTypeMap(Map<String, Class<?>> arg0) throws SQLException {
		target.setTypeMap(arg0);
	}

	@Override
	public <T> T unwrap(Class<T> arg0) throws SQLException {
		return target.unwrap(arg0);
	}

}
