/*
 * Checks that ending one session drops that session's ResponseCache from the shared pool while
 * other sessions keep theirs.
 */
package info.dordador.web;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;

import org.junit.Test;

public class ResponseCacheSessionListenerTest {

	/**
	 * Builds a session proxy that answers getId with id and returns null from every other method.
	 */
	private static HttpSession session(final String id) {
		return (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(),
				new Class<?>[] { HttpSession.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						return "getId".equals(method.getName()) ? id : null;
					}
				});
	}

	@Test
	public void endedSessionLosesOnlyItsOwnCache() {
		ResponseCache ended = ResponseCache.getInstance("s1");
		ResponseCache other = ResponseCache.getInstance("s2");

		new ResponseCacheSessionListener().sessionDestroyed(new HttpSessionEvent(session("s1")));

		// getInstance after removal creates a new instance for s1, while s2 still gets the same
		// one.
		assertNotSame(ended, ResponseCache.getInstance("s1"));
		assertSame(other, ResponseCache.getInstance("s2"));
	}
}
