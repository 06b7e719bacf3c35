/* Stand-in for TeamCity's open API: only the members that the solstaRunner plug-in and its host example call. */
package jetbrains.buildServer.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Hands each event to every listener that was added. */
public class EventDispatcher<T> {
  private final List<T> listeners = new CopyOnWriteArrayList<T>();
  private final T multicaster;

  public EventDispatcher(Class<T> listenerClass) {
    multicaster = listenerClass.cast(Proxy.newProxyInstance(listenerClass.getClassLoader(), new Class<?>[] {listenerClass},
        (proxy, method, args) -> {
          if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
          for (T listener : listeners) {
            try {
              method.invoke(listener, args);
            } catch (InvocationTargetException e) {
              throw e.getCause();
            }
          }
          return null;
        }));
  }

  public void addListener(T listener) { listeners.add(listener); }

  /** Calling a listener method on this object calls it on every listener. */
  public T getMulticaster() { return multicaster; }
}
