/*
 * Started service that queues upload requests arriving as intents and posts them over HTTP from
 * one background thread. onStart turns each accepted intent into a logtask, appends it to a
 * concurrent queue and notifies _lock to wake the worker. The worker peeks at the head, POSTs it,
 * and removes it only on HTTP 200; a failed task stays at the head with its counter raised, so
 * tasks are sent strictly in arrival order. A terminate task, from a terminate intent or from
 * onDestroy, stops the worker when it reaches the head, after everything queued before it.
 */
package com.lorrelio.android.remotelogger;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.zip.GZIPOutputStream;

public class RemoteLoggerService extends Service {
	
	public static final int DATATYPE_NONE      = 0;
	public static final int DATATYPE_TEXT      = 1;
	public static final int DATATYPE_DATA      = 2;
	public static final int DATATYPE_TERMINATE = -1;
	
	public static final int COMPRESS_NONE = 0;
	public static final int COMPRESS_ZIP  = 1;
	
	/**
	 * Written by the main thread in onStart and onDestroy, read and polled by the worker thread.
	 */
	private ConcurrentLinkedQueue<logtask> loggers = new ConcurrentLinkedQueue<logtask>();
	private execute _execute = null;
	/**
	 * Used only as the monitor for wait/notify between onStart and the worker.
	 */
	private Boolean _lock = false;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	public void onCreate()
	{
		// One worker per service instance, started before any onStart call can queue work.
		_execute = new execute();
		_execute.start();
		
		super.onCreate();
	}
	
	public void onDestroy()
	{
		// The no-argument logtask has terminate set, so this queues a stop marker.
		logtask task = new logtask();
		loggers.add(task);
		
		super.onDestroy();
	}
	
	public void onStart(Intent intent, int startId)
	{
		// A sticky restart after the process was killed brings no intent.
		if (intent == null) return;
		String url           = intent.getStringExtra("url");
		byte [] dat          = intent.getByteArrayExtra("dat");
		int contenttype      = intent.getIntExtra("contenttype", DATATYPE_NONE);
		int compress         = intent.getIntExtra("compress", COMPRESS_NONE);
		
		// Intents with contenttype 0 or no data are ignored, except the terminate request.
		if ((contenttype == DATATYPE_TERMINATE) || ((contenttype != DATATYPE_NONE) && (dat != null) && (dat.length != 0)))
		{
			loggers.add(new logtask(contenttype, compress, url, dat));
			// The worker also wakes every 20 seconds on its own, so a notify sent before it starts
			// waiting delays the task rather than losing it.
			synchronized(_lock)
			{
				_lock.notify();
			}
		}
	}
	
	private class logtask
	{
		public int contenttype = DATATYPE_NONE;
		public int compress    = COMPRESS_NONE;
		public String url      = null;
		public byte[] dat      = null;
		public boolean terminate = true;
		/**
		 * Counts failed attempts for this task; checked by the worker to drop stuck tasks.
		 */
		private int sendcount = 0;
		
		public logtask()
		{
			contenttype = DATATYPE_NONE;
			compress    = COMPRESS_NONE;
			url         = null;
			dat         = null;
			terminate   = true;
			sendcount   = 0;
		}
		
		public logtask(int contenttype, int compress, String _url, byte[] _dat)
		{
			this.contenttype = contenttype;
			this.compress    = compress;
			url              = _url;
			dat              = _dat;
			terminate        = (contenttype == DATATYPE_TERMINATE);
			sendcount        = 0;
		}
		
		public int get_sendcount()
		{
			return sendcount;
		}
		public void inc_sendcount()
		{
			sendcount++;
		}
	}

	private class execute extends Thread
	{
		public execute()
		{ }
		
		@Override
		public void run()
		{
			while (true)
			{
				// Peek, not poll: the task stays queued until it succeeds or is dropped.
				logtask task = loggers.peek();
				
				try {
					synchronized(_lock)
					{
						while (task == null)
						{
							_lock.wait(20000);
							task = loggers.peek();
						}
					}
				} catch (Exception ex)
				{
					// An interrupted wait pauses 100 ms and restarts the loop from a fresh peek.
					ex.printStackTrace();
					
					try {
						Thread.sleep(100);
					} catch (Exception e)
					{
						e.printStackTrace();
					}
					
					continue;
				}
				
				if (task.terminate)
				{
					break;
				}
				
				// Counter values 0 to 5 each allow an attempt, so a task is tried six times; after
				// the sixth failure the count is 6 and it is discarded.
				if (task.get_sendcount() > 5)
				{
					loggers.poll();
					continue;
				}
				
				do
				{
					int nSendResult = -1;
					try
					{
						URL url = new URL(task.url); 
						
				        HttpURLConnection urlconn = (HttpURLConnection)url.openConnection();
				        urlconn.setDoInput(true);
				        urlconn.setDoOutput(true);
				        urlconn.setRequestMethod("POST");
				        urlconn.setUseCaches(false);
				        
				        urlconn.setRequestProperty("Content-Type", "application/octet-stream");
						// Text tasks replace the octet-stream content type and add a charset
						// header.
						if (task.contenttype == DATATYPE_TEXT)
						{
							urlconn.setRequestProperty("charset", "utf-8");
							urlconn.setRequestProperty("Content-Type", "text/plain");
						}
						
						if (task.compress == COMPRESS_ZIP)
						{
							urlconn.setRequestProperty("compress", "zip");
						}
						
				        OutputStream out = urlconn.getOutputStream();
				        if (task.compress == COMPRESS_ZIP)
				        {
				        	GZIPOutputStream gzip = new GZIPOutputStream(out);
				        	gzip.write(task.dat);
				        	// Closing the gzip stream writes the gzip trailer and also closes the
				        	// underlying connection stream.
				        	gzip.close();
				        }
				        else
				        {
				        	out.write(task.dat);
				        }
				        out.close();
				        
				       	urlconn.connect();
				       	
				       	nSendResult = urlconn.getResponseCode();
					}
					catch(Exception ex)
					{
						Log.e("remotelogger", "send remotelogger fail!");
						try {
						// After an exception the worker waits 10 seconds before the next attempt;
						// a non-200 response retries with no pause.
						Thread.sleep(10000);
						} catch (Exception e) {}
					}
					
					if (nSendResult == HttpURLConnection.HTTP_OK)
					{
						loggers.poll();
						break;
					}
					
					// do/while(false) runs the body once, so break on success skips this
					// increment.
					task.inc_sendcount();
				}while (false);
			}
			
		}
	}
	
}
