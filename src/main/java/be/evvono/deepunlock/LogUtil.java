/*
 * Collects status text for the Android log and an on-screen console, writes per-session JSON log
 * files and an error file under a "deepunlock" folder on external storage, and moves pattern and
 * log data to and from remote servers. log and timelog append to a bounded in-memory buffer and
 * post it to the Handler's thread for display. filelog writes lines to the session file that
 * createLogFile opens and closeLogFile ends. errorlog copies stack traces to a file only after
 * createErrorFile has opened one. Downloads and uploads run on their own threads and report
 * progress through timelog. The system property deepunlock.server, such as http://localhost:8080,
 * points both at another server.
 */
package be.evvono.deepunlock;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;
import java.util.Scanner;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class LogUtil
{
	// Output
	private Handler handler;
	/**
	 * Receives the whole buffer text on each update; consoleView is scrolled to the bottom so the
	 * newest line stays visible.
	 */
	private TextView outputView;
	private ScrollView consoleView;
	private String tag = "Deep Unlock";
	/**
	 * A StringBuffer, because log is also reached from the download and upload threads.
	 */
	private StringBuffer output = new StringBuffer();
	
	// File
	private String logFileName;
	/**
	 * Null means no session file is open: createLogFile opens one only when null, and filelog
	 * silently drops lines while null.
	 */
	private PrintWriter logFileWriter;
	/**
	 * Stays null until createErrorFile succeeds, so errorlog reaches only stderr until then.
	 */
	private PrintWriter errorFileWriter;
	
	/**
	 * Any of the three may be null; updateView then skips the screen update, but text is still
	 * buffered and sent to the Android log.
	 */
	public LogUtil(Handler handler, TextView outputView, ScrollView consoleView)
	{
		this.handler = handler;
		this.outputView = outputView;
		this.consoleView = consoleView;
	}
	
	/**
	 * Calculates MD5 hash.
	 * @param text String
	 * @return String
	 */
	public static String getMD5HashString(String text)
	{
	    // The digest is turned into a positive BigInteger and printed in base 16, which drops
	    // leading zeros; the loop pads back to 32 hex digits, e.g. a digest whose first byte is
	    // 0x0a yields 31 digits and gets one "0" prepended.
	    MessageDigest mdEnc = null;
	    try
	    {
	        mdEnc = MessageDigest.getInstance("MD5");
	    }
	    catch (NoSuchAlgorithmException e)
	    {
	        e.printStackTrace();
	    }
	    byte[] bytes = text.getBytes();
	    mdEnc.update(bytes, 0, bytes.length);
	    String md5 = new BigInteger(1, mdEnc.digest()).toString(16);
	    while (md5.length() < 32)
	        md5 = "0" + md5;
	    return md5;
	}
	
	public static String convertStreamToString(java.io.InputStream is) throws Exception
	{
	    // Each line is re-joined with "\n", so CRLF endings become LF and the result always ends
	    // with a newline when the input has any text.
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    StringBuilder sb = new StringBuilder();
	    String line = null;
	    while ((line = reader.readLine()) != null)
	        sb.append(line).append("\n");
	    reader.close();
	    return sb.toString();
	}
	
	public static String getStringFromFile (String filePath) throws Exception
	{
		File fl = new File(filePath);
	    FileInputStream fin = new FileInputStream(fl);
	    String ret = convertStreamToString(fin);
	    fin.close();
	    return ret;
	}
	
	/**
	 * Opens deepunlock.log with append off, so its earlier contents are discarded; later calls do
	 * nothing while a writer is already open.
	 */
	public void createErrorFile()
	{
		if (errorFileWriter == null)
		{
			new File(Environment.getExternalStorageDirectory(),"deepunlock").mkdirs();
			File logFile = new File(Environment.getExternalStorageDirectory(),"deepunlock"+File.separator+"deepunlock.log");
			try
			{
				errorFileWriter = new PrintWriter(new FileWriter(logFile,false));
			}
			catch (Exception e)
			{
				e.printStackTrace();
				errorFileWriter = null;
			}
		}
	}
	
	/**
	 * Overwrites trainpattern.log with the single integer offset; failures go to errorlog.
	 */
	public void createTrainPatternFile(int offset)
	{
		new File(Environment.getExternalStorageDirectory(),"deepunlock").mkdirs();
		File logFile = new File(Environment.getExternalStorageDirectory(),"deepunlock"+File.separator+"trainpattern.log");
		try
		{
			PrintWriter logFileWriter = new PrintWriter(new FileWriter(logFile,false));
			logFileWriter.println(offset);
			logFileWriter.flush();
			logFileWriter.close();
		}
		catch (Exception e)
		{
			errorlog(e);
		}
	}
	
	/**
	 * Returns 0 when the file is missing or its first token is not an integer, so a fresh install
	 * starts at offset 0.
	 */
	public int readTrainPatternOffsetFile()
	{
		int offset = 0;
		try
		{
			File logFile = new File(Environment.getExternalStorageDirectory(),"deepunlock"+File.separator+"trainpattern.log");
			Scanner sc = new Scanner(logFile);
			if (sc.hasNextInt())
			{
				offset = sc.nextInt();
			}
			sc.close();
		}
		catch (Exception e)
		{
			//Do nothing
		}
		return offset;
	}
	
	/**
	 * Same as the train-pattern writer but for testpattern.log.
	 */
	public void createTestPatternFile(int offset)
	{
		new File(Environment.getExternalStorageDirectory(),"deepunlock").mkdirs();
		File logFile = new File(Environment.getExternalStorageDirectory(),"deepunlock"+File.separator+"testpattern.log");
		try
		{
			PrintWriter logFileWriter = new PrintWriter(new FileWriter(logFile,false));
			logFileWriter.println(offset);
			logFileWriter.flush();
			logFileWriter.close();
		}
		catch (Exception e)
		{
			errorlog(e);
		}
	}
	
	/**
	 * Falls back to 0 in the same cases as readTrainPatternOffsetFile.
	 */
	public int readTestPatternOffsetFile()
	{
		int offset = 0;
		try
		{
			File logFile = new File(Environment.getExternalStorageDirectory(),"deepunlock"+File.separator+"testpattern.log");
			Scanner sc = new Scanner(logFile);
			if (sc.hasNextInt())
			{
				offset = sc.nextInt();
			}
			sc.close();
		}
		catch (Exception e)
		{
			//Do nothing
		}
		return offset;
	}
	
	/**
	 * Each line of testpatterns.txt is one comma-separated list, e.g. "1,4,7,8" becomes [1, 4, 7,
	 * 8]. A blank line or non-numeric element throws inside the inner try, which ends reading but
	 * still returns the patterns parsed before it.
	 */
	public ArrayList<ArrayList<Integer>> readTestPatternFile()
	{
		ArrayList<ArrayList<Integer>> patterns = new ArrayList<ArrayList<Integer>>();
		try
		{
			File logFile = new File(Environment.getExternalStorageDirectory(),"deepunlock"+File.separator+"testpatterns.txt");
			// The reader closes also when a line fails to parse.
			try (BufferedReader reader = new BufferedReader(new FileReader(logFile)))
			{
		        String line = null;
		        while ((line = reader.readLine()) != null)
		        {
		        	String[] elements = line.trim().split(",");
		        	ArrayList<Integer> pattern = new ArrayList<Integer>();
		        	for (int i=0; i < elements.length; i++)
		        	{
		        		pattern.add(Integer.parseInt(elements[i]));
		        	}
		        	patterns.add(pattern);
		        }
			}
			catch (Exception e)
			{
				timelog("Error reading testpatterns.txt!");
				errorlog(e);
			}
		}
		catch (Exception e)
		{
			timelog("Error reading testpatterns.txt!");
			errorlog(e);
			// Only this outer path returns null instead of a list.
			patterns = null;
		}
		return patterns;
	}
	
	/**
	 * The file name is "train_" or "test_", then year, month, day, hour, minute, second with
	 * two-digit fields, then "_" and the uuid, then ".json". Month gets +1 because Calendar.MONTH
	 * counts from 0. The writer appends, so a name that already exists is extended, and a call
	 * while a file is open keeps the old file and name.
	 */
	@SuppressLint("DefaultLocale")
	public void createLogFile(String uuid, boolean isTrain)
	{
		if (logFileWriter == null)
		{
			new File(Environment.getExternalStorageDirectory(),"deepunlock").mkdirs();
			Calendar cal = Calendar.getInstance();
			int year = cal.get(Calendar.YEAR);
			int month = cal.get(Calendar.MONTH)+1;
			int day = cal.get(Calendar.DAY_OF_MONTH);
			int hours = cal.get(Calendar.HOUR_OF_DAY);
			int minutes = cal.get(Calendar.MINUTE);
			int seconds = cal.get(Calendar.SECOND);
			
			String datetimeStr = String.format("%d%02d%02d%02d%02d%02d_%s",year,month,day,hours,minutes,seconds,uuid);
			String status = "test_";
			if (isTrain)
				status = "train_";
			logFileName = status+datetimeStr+".json";
			timelog("Creating log: "+logFileName);
			File logFile = new File(Environment.getExternalStorageDirectory(),"deepunlock"+File.separator+logFileName);
			try
			{
				logFileWriter = new PrintWriter(new FileWriter(logFile,true));
			}
			catch (Exception e)
			{
				errorlog(e);
				logFileWriter = null;
			}
		}
	}
	
	/**
	 * Synchronizes on the same writer filelog locks, so a line is not written while the file is
	 * closing; resetting to null lets the next createLogFile start a new file.
	 */
	public void closeLogFile()
	{
		if (logFileWriter != null)
		{
			timelog("Closing log: "+logFileName);
			synchronized (logFileWriter)
			{
				try
				{
					logFileWriter.flush();
					logFileWriter.close();
				}
				catch (Exception e)
				{
					errorlog(e);
				}
				logFileWriter = null;
			}
		}
	}
	
	/**
	 * Removes every .json file in the folder, not only the current session's; listFiles returns
	 * null if the folder cannot be listed, which the check below handles.
	 */
	public void deleteLogFile()
	{
		try
		{
			File path = new File(Environment.getExternalStorageDirectory(),"deepunlock");
			path.mkdirs();
			File[] files = path.listFiles(new FilenameFilter()
			{
				@Override
			    public boolean accept(File dir, String name)
				{
			        return name.endsWith(".json");
			    }
			});
			if (files != null)
			{
				for (File file : files)
				{
					timelog("Deleting "+file.getName()+" ...");
					file.delete();
				}
			}
		}
		catch (Exception e)
		{
			errorlog(e);
		}
	}
	
	/**
	 * Runs on a new thread. It downloads the pattern list, compares its MD5 with the one stored
	 * last time, and rewrites the local file in shuffled line order only when the hash differs.
	 */
	public void downloadTestPatternListFile()
	{
		Thread downloader = new Thread()
		{
			@Override
		    public void run()
			{
				// A missing .md5 file leaves md5 null, so any successful download counts as new.
				String md5 = null;
				try
				{
					md5 = LogUtil.getStringFromFile(Environment.getExternalStorageDirectory()+File.separator+"deepunlock"+File.separator+"testpatterns.txt.md5");
					if (md5 != null)
						md5 = md5.replace("\n","").replace("\r","");
				}
				catch (Exception e) {}
				
				new File(Environment.getExternalStorageDirectory(),"deepunlock").mkdirs();
				timelog("Downloading test patterns file ...");
				
				HttpURLConnection urlConnection = null;
				StringBuilder patternsText = new StringBuilder();
				// Stays 0 if the connection fails before a response code is read, which leads to
				// the status-code message below.
				int httpStatusCode = 0;
				try
				{
				  URL url = new URL(System.getProperty("deepunlock.server", "https://patterns.example")+"/deepunlock/testpatterns.txt");
				  urlConnection = (HttpURLConnection) url.openConnection();
				  httpStatusCode = urlConnection.getResponseCode();
				  InputStreamReader streamReader = new InputStreamReader(urlConnection.getInputStream());
				  // Reads one char at a time through InputStreamReader, which decodes with the
				  // platform default charset.
				  int data = streamReader.read();
				  while (data != -1)
				  {
				    char current = (char) data;
				    data = streamReader.read();
				    patternsText.append(current);
				  }
				}
				catch (Exception e)
				{
					timelog("Failed to download test patterns file!");
					errorlog(e);
				}
				finally
				{
				  if (urlConnection != null)
				  {
				    urlConnection.disconnect();
				  }
				}
				
				if (httpStatusCode == 200)
				{
					timelog("Checking for new test patterns ...");
					String patternsStr = patternsText.toString();
					// Hashed before shuffling, so the stored MD5 matches the server's text; an
					// unchanged server file is then recognized even though the local copy is in
					// another order.
					String newMd5 = LogUtil.getMD5HashString(patternsStr);
					if (newMd5 != null)
						newMd5 = newMd5.replace("\n","").replace("\r","");
					if (newMd5.equals(md5))
						timelog("No updates found.");
					else
					{
						timelog("Updating test patterns file ...");
						File patternsFile = new File(Environment.getExternalStorageDirectory(),"deepunlock"+File.separator+"testpatterns.txt");
						File patternsMd5File = new File(Environment.getExternalStorageDirectory(),"deepunlock"+File.separator+"testpatterns.txt.md5");
						try
						{
							// Swaps each position with a random index seeded from the clock, so
							// order differs on every update; CRs are removed and every line is
							// written with "\n".
							String[] elts = patternsStr.replace("\r","").split("\n");
							Random rnd = new Random(System.currentTimeMillis());
							for (int i=0; i < elts.length; i++)
							{
								int index = rnd.nextInt(elts.length);
								String tmp = elts[i];
								elts[i] = elts[index];
								elts[index] = tmp;
							}
							StringBuilder builder = new StringBuilder();
							for (int i=0; i < elts.length; i++)
							{
								builder.append(elts[i]+"\n");
							}
							patternsStr = builder.toString();
							// The patterns file is written before the MD5 file, so if writing
							// patterns throws, the old hash remains and the next run tries again.
							PrintWriter patternsFileWriter = new PrintWriter(new FileWriter(patternsFile,false));
							patternsFileWriter.print(patternsStr);
							patternsFileWriter.flush();
							patternsFileWriter.close();
							PrintWriter patternsMd5FileWriter = new PrintWriter(new FileWriter(patternsMd5File,false));
							patternsMd5FileWriter.print(newMd5);
							patternsMd5FileWriter.flush();
							patternsMd5FileWriter.close();
							timelog("Finished updating.");
						}
						catch (Exception e)
						{
							timelog("Failed to update test patterns file!");
							e.printStackTrace();
						}
					}
				}
				else
				{
					timelog("HTTP status code "+httpStatusCode+" returned while downloading test patterns file!");
				}
		    }
		};
		downloader.start();
	}
	
	/**
	 * Closes the session file first so its buffered lines are flushed before it is read and sent,
	 * then uploads every .json file on a new thread.
	 */
	public void uploadLogFile()
	{
		closeLogFile();
		Thread uploader = new Thread()
		{
			@Override
		    public void run()
			{
				try
				{
					int fileCount = 0;
					File path = new File(Environment.getExternalStorageDirectory(),"deepunlock");
					path.mkdirs();
					File[] files = path.listFiles(new FilenameFilter()
					{
						@Override
					    public boolean accept(File dir, String name)
						{
					        return name.endsWith(".json");
					    }
					});
					if (files != null)
					{
						for (File file : files)
						{
							timelog("Uploading "+file.getName()+" ...");
							// Lines are joined without separators, which leaves JSON content valid
							// because newlines are only whitespace there.
							BufferedReader reader = new BufferedReader(new FileReader(file));
					        String line = null;
					        StringBuffer buffer = new StringBuffer();
					        while ((line = reader.readLine()) != null)
					        {
					        	buffer.append(line);
					        }
					        reader.close();
							JSONObject json = new JSONObject(buffer.toString());
							// These calls sit outside the per-file try, so a file that is not JSON
							// or lacks "uuid" ends the whole loop and skips the completion
							// message.
							String uuid = json.getString("uuid");
							json.put("filename",file.getName());
							try
							{
								HttpClient httpClient = new DefaultHttpClient();
								HttpPost httpPost = new HttpPost(System.getProperty("deepunlock.server", "https://upload.example")+"/deepunlock/logfile/"+uuid);
								StringEntity entity = new StringEntity(json.toString());
								httpPost.setEntity(entity);
								httpPost.setHeader("Accept","application/json");
								httpPost.setHeader("Content-type","application/json");
								HttpResponse httpResponse = httpClient.execute(httpPost);
								StringBuilder builder = new StringBuilder();
								try
								{
									BufferedReader bfReader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
									String temp;
									while ((temp = bfReader.readLine()) != null)
									{
										builder.append(temp);
									}
								}
								catch (Exception e)
								{
									errorlog(e);
								}
								int statusCode = httpResponse.getStatusLine().getStatusCode();
								// Only a 200 reply deletes and counts the file; other statuses
								// leave it on disk for a later upload.
								if (statusCode == 200)
								{
									// The reply must be JSON with a "message" field; otherwise the
									// exception is caught per file and the file is kept.
									JSONObject resObj = new JSONObject(builder.toString());
									timelog(resObj.getString("message"));
									timelog("Deleting "+file.getName()+" ...");
									file.delete();
									fileCount++;
								}
								else
								{
									timelog("Status code: "+statusCode);
								}
							}
							catch (Exception e)
							{
								errorlog(e);
							}
						}
					}
					timelog("Uploading of "+fileCount+" files completed.");
				}
				catch (Exception e)
				{
					errorlog(e);
				}
		    }
		};
		uploader.start();
	}
	
	/**
	 * The text is copied before posting, so the Runnable shows the buffer as it was at this call
	 * even if log runs again first.
	 */
	public void updateView()
	{
		if (handler != null && outputView != null && consoleView != null)
		{
			final String text = output.toString();
			Runnable updateTask = new Runnable()
			{
				@Override
				public void run()
				{
					outputView.setText(text);
					consoleView.fullScroll(View.FOCUS_DOWN);
				}
			};
			handler.post(updateTask);
		}
	}
	
	public synchronized void log(String str)
	{
		Log.i(tag,str);
		output.append(str+"\n");
		// Once the buffer passes 8192 chars its first 4096 are dropped, e.g. 8200 chars shrink to
		// the last 4104.
		if (output.length() > 8192)
		{
			String rest = output.substring(4096);
			output.setLength(0);
			output.append(rest);
		}
		updateView();
	}
	
	public void timelog(String str)
	{
		Calendar cal = Calendar.getInstance();
		int hours = cal.get(Calendar.HOUR_OF_DAY);
		int minutes = cal.get(Calendar.MINUTE);
		int seconds = cal.get(Calendar.SECOND);
		// Prefixes the message with the local time as [HH:MM:SS].
		String timeStr = String.format("[%02d:%02d:%02d]",hours,minutes,seconds);
		log(timeStr+" "+str);
	}
	
	public void filelog(String str)
	{
		if (logFileWriter != null)
		{
			// Shares this lock with closeLogFile so println and flush finish before the writer is
			// closed.
			synchronized (logFileWriter)
			{
				try
				{
					logFileWriter.println(str);
					logFileWriter.flush();
				}
				catch (Exception e)
				{
					errorlog(e);
				}
			}
		}
	}
	
	/**
	 * Always prints to stderr; the copy into the error file needs createErrorFile to have
	 * succeeded.
	 */
	public void errorlog(Exception e)
	{
		e.printStackTrace();
		if (errorFileWriter != null)
		{
			synchronized (errorFileWriter)
			{
				try
				{
					e.printStackTrace(errorFileWriter);
					errorFileWriter.flush();
				}
				catch (Exception e1)
				{
					// If writing to the file fails, the original exception is printed to stderr
					// once more.
					e.printStackTrace();
				}
			}
		}
	}
}
