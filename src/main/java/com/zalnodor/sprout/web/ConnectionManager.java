/*
 * Holds one process-wide HTTP connection pool and hands out Apache HttpClient instances that share
 * it. The first getInstance call builds the parameters and a scheme registry that knows only plain
 * http on port 80, then wraps them in a thread-safe pooled manager. Each getConnection call then
 * creates a new DefaultHttpClient over that same manager and those parameters, so connections are
 * reused across clients.
 */
package com.zalnodor.sprout.web;

import org.apache.http.HttpVersion;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class ConnectionManager {
	private static ConnectionManager mInstance;
	
	private HttpParams mHttpParams;
	private ClientConnectionManager mConnManager;
	
	private ConnectionManager()	{
		mHttpParams = new BasicHttpParams();
		
		// Caps the pool at 100 connections in total across all routes.
		ConnManagerParams.setMaxTotalConnections(mHttpParams, 100);
		HttpProtocolParams.setVersion(mHttpParams, HttpVersion.HTTP_1_1);
		
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		// Only the http scheme is registered, so this manager has no scheme for https URLs.
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		
		mConnManager = new ThreadSafeClientConnManager(mHttpParams, schemeRegistry);		
	}
	
	public static ConnectionManager getInstance() {
		if (mInstance == null) {
			mInstance = new ConnectionManager();
		}
		
		return mInstance;
	}
	
	private DefaultHttpClient getInstanceConnection() {
		return new DefaultHttpClient(mConnManager, mHttpParams); 
	}
	
	/**
	 * Each call returns a new client object, and only the pool and parameters underneath are
	 * shared.
	 */
	public static DefaultHttpClient getConnection() {
		return getInstance().getInstanceConnection();
	}
}
