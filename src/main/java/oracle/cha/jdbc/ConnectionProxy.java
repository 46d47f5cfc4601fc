/*
 * Wraps a Connection in a dynamic proxy whose handler forwards each call to the current real
 * connection. When a call fails with SQLRecoverableException or
 * SQLNonTransientConnectionException, the handler closes the old connection and takes a bare one
 * from ConnectionFactory. It then replays the remembered set... calls and retries the failed call
 * once. invoke is synchronized, so only one call at a time touches conn or the settings map.
 */
package oracle.cha.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLRecoverableException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A connection that recovers after the link is lost: it takes a new connection from the factory,
 * replays the set... calls made through it and runs the failed call again.
 */
public class ConnectionProxy implements InvocationHandler
{
  private static final Logger logger = Logger
      .getLogger(ConnectionProxy.class.getName());

  private record Setting(Method method, Object[] args)
  {
  }

  /**
   * Not final: reconnecting replaces it.
   */
  private Connection conn;
  /**
   * LinkedHashMap replays the settings in the order they were first made.
   */
  private final Map<String, Setting> settings = new LinkedHashMap<>();

  public static Connection newInstance(Connection conn)
  {
    return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(),
        new Class<?>[] { Connection.class }, new ConnectionProxy(conn));
  }

  private ConnectionProxy(Connection conn)
  {
    this.conn = conn;
  }

  @Override
  public synchronized Object invoke(Object proxy, Method method, Object[] args)
      throws Throwable
  {
    Object result;

    try
    {
      result = call(method, args);
    } catch (SQLRecoverableException | SQLNonTransientConnectionException e)
    {
      logger.info("link to mgmtdb lost, reconnecting: " + e);

      try
      {
        conn.close();
      } catch (SQLException closeException)
      {
        logger.log(Level.FINE, closeException.toString(), closeException);
      }

      conn = ConnectionFactory.getInstance().getBareConnection();

      for (Setting setting : settings.values())
      {
        call(setting.method(), setting.args());
      }

      result = call(method, args);
    }

    // A setting is recorded only after its call succeeds. For example, setAutoCommit(false) is
    // keyed "setAutoCommit" and setClientInfo("OCSID.MODULE", v) is keyed
    // "setClientInfoOCSID.MODULE". A later call with the same key replaces the value but keeps its
    // place in the replay order.
    if (method.getName().startsWith("set"))
    {
      // setClientInfo(name, value) is remembered once for each name.
      settings.put(method.getName()
          + (args.length == 2 && args[0] instanceof String ? args[0] : ""),
          new Setting(method, args));
    }

    return result;
  }

  private Object call(Method method, Object[] args) throws Throwable
  {
    try
    {
      return method.invoke(conn, args);
    } catch (InvocationTargetException e)
    {
      // Unwrapping lets the caller see the SQLException itself, and lets the catch in invoke match
      // its type.
      throw e.getCause();
    }
  }
}
