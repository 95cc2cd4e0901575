/*
 * Drops each ending HTTP session's entry from the ResponseCache instance pool, keyed by session
 * id; session creation does nothing.
 */
package info.dordador.web;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.log4j.Logger;

public class ResponseCacheSessionListener
implements HttpSessionListener
{

	private Logger logger = Logger.getLogger(getClass());

	@Override
	public void sessionCreated(HttpSessionEvent event)
	{
	}

	/**
	 * Usunięcie wpisu z puli wystąpień cachera przy zakończeniu sesji.
	 */
	@Override
	public void sessionDestroyed(HttpSessionEvent event)
	{
		logger.info("session ended: " + event.getSession().getId());
		// The session id must match the key used when the pool entry was added.
		ResponseCache.removeInstanceFromPool(event.getSession().getId());
	}

}
