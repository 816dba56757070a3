/*
 * Downloads a file over HTTP into /sdcard/ on a background thread, in one of two modes chosen by
 * b_check_version. One mode fetches a web page and scrapes the latest version string from it. The
 * other downloads the file at file_url. The worker thread posts codes to a Handler: 0 at start, 1
 * after each chunk and 2 when done. The Handler throttles percentage broadcasts or, in a version
 * check, parses the saved page. The thread then sets b_completed and broadcasts CHECK_COMPLETE or
 * DOWN_COMPLETE. start_update reuses the context stored by check_version, so check_version must be
 * called first.
 */
package com.beldevik.compupal;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.client.ClientProtocolException;

public class Update {
	
	public Context m_context;
	
	public static final String COMPUPAL_BROADCAST_CHECK_COMPLETE = "COMPUPAL_BROADCAST_CHECK_COMPLETE";
	public static final String COMPUPAL_BROADCAST_DOWN_PERCENT = "COMPUPAL_BROADCAST_DOWN_PERCENT";
	public static final String COMPUPAL_BROADCAST_DOWN_COMPLETE = "COMPUPAL_BROADCAST_DOWN_COMPLETE";
	public static final String PERCENT = "PERCENT";
	/**
	 * Base of the page that check_version fetches; version_filename is appended to it.
	 */
	public final String server_path = "http://zhushou.360.cn/detail/index/soft_id/2843934/";
	
	public final String version_filename = "index.html";
	
	/**
	 * Byte counts written by the download thread and read by the handler to compute percentages.
	 */
	int downLoadFileSize, fileSize;
	String fileEx, fileNa;
	String filename;
	
	public boolean b_check_version;
	public boolean b_stop_flag;
	public String file_version;
	public String file_url;
	public String file_download_path;
	public long last_update_percent;
	
	/**
	 * Bound to the thread that constructs Update, so messages from the download thread are
	 * processed there.
	 */
	private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
          if (!Thread.currentThread().isInterrupted()) {
            switch (msg.what) {
            case 0:
            case 1:
            	// Progress applies only to update downloads with a known length; getContentLength
            	// returns -1 when the length is unknown, which skips it. Example: 51200 of 204800
            	// bytes gives 25.
            	if(!b_check_version && fileSize > 0) {
	            	int percent = (int)((long)downLoadFileSize * 100 / fileSize);
	            	// 100% is never broadcast here, since DOWN_COMPLETE marks the end. Other
	            	// percentages go out at most once per 50 ms.
	            	if(percent!=100) {
	            		long time_ms = Public.get_1970_ms();
	            		if((time_ms-last_update_percent)>50) {
	            			last_update_percent = time_ms;
	            			Intent intent = new Intent(Update.COMPUPAL_BROADCAST_DOWN_PERCENT);
	            			intent.putExtra(Update.PERCENT, percent);
	            			m_context.sendBroadcast(intent);
	            		}
	            	}
            	}
              break;
            case 2:
              // In a version check the saved page is scanned for the version string.
              if(b_check_version) {
            	  String path = "/sdcard/" + version_filename;
            	  readFileByLines(path);
              }
              break;

            case -1:
              String error = msg.getData().getString("error");
              Log.e("", error);
              break;
            }
  
          }
          super.handleMessage(msg);
        }
    };
	
    public Update() {
    	// Starts as completed, so is_downloading reports false before any download.
    	b_completed = true;
    }
    
	public boolean b_completed;
    
    public boolean is_downloading() {
    	return(!b_completed);
    }

	/**
	 * Resets the result fields and stores ctx, which the handler and worker thread later use for
	 * broadcasts.
	 */
	public void check_version(Context ctx) {
		
		m_context = ctx;
		
		b_completed = false;
		b_check_version = true;
		b_stop_flag = false;
		file_version = "";
		file_url = "";

		last_update_percent = 0;
		
		String url = String.format("%s%s", server_path, version_filename);
		start_download(url);
	}

	public void start_update() {
		
		b_completed = false;
		b_check_version = false;
		b_stop_flag = false;
		file_download_path = "";

		last_update_percent = 0;
		
		String url = String.format("%s", file_url);
		start_download(url);
	}

	/**
	 * Runs down_file on a new thread. Exceptions are only printed and the completion broadcast is
	 * sent either way, so receivers must inspect the result fields.
	 */
	private void start_download(final String url) {
		new Thread() {
			public void run() {
				
				try {
					down_file(url, "/sdcard/");
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				b_completed = true;
				
				if(b_check_version) {
					Intent intent = new Intent(Update.COMPUPAL_BROADCAST_CHECK_COMPLETE);
					m_context.sendBroadcast(intent);
				} else {
					Intent intent = new Intent(Update.COMPUPAL_BROADCAST_DOWN_COMPLETE);
					m_context.sendBroadcast(intent);
				}
			}
		}.start();
	}

	/**
	 * Takes file_version from the first line that holds either marker tag: the text between the
	 * tag and its end marker. If the end marker is missing, up to 4 characters after the tag are
	 * used. If no line matches, file_version is left unchanged.
	 */
	private void readFileByLines(String fileName) {
		File file = new File(fileName);
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			String tempString = null;
			int start_pos, end_pos;
			while ((tempString = reader.readLine()) != null) {
				String start_tag = "<td><strong>版本：</strong>";
				String end_tag = "<!--versioncode:";
				start_pos = tempString.indexOf(start_tag);
				if (start_pos >= 0) {
					start_pos += start_tag.length();
					end_pos = tempString.indexOf(end_tag, start_pos);
					if (end_pos < 0)
						end_pos = Math.min(start_pos + 4, tempString.length());
					file_version = tempString.substring(start_pos, end_pos);
					break;
				} else {			
					start_tag = "<li>版本：";
					end_tag = "</li>";
					start_pos = tempString.indexOf(start_tag);
					if (start_pos >= 0) {
						start_pos += start_tag.length();
						end_pos = tempString.indexOf(end_tag, start_pos);
						if (end_pos < 0)
							end_pos = Math.min(start_pos + 4, tempString.length());
						file_version = tempString.substring(start_pos, end_pos);
						break;
					}
				}
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e1) {
				}
			}
		}
	}

	private void down_file(String url, String path) throws IOException {

		// Saves under path plus the URL's last segment; for example, a URL ending in /index.html
		// becomes /sdcard/index.html.
		filename = url.substring(url.lastIndexOf("/") + 1);
		
		URL myURL = new URL(url);
		URLConnection conn = myURL.openConnection();
		// Connection attempts give up after 10000 ms.
		conn.setConnectTimeout(10000);
		conn.connect();

		InputStream is = conn.getInputStream();
		if (is == null) {
			throw new RuntimeException("stream is null!");
		}
		fileSize = conn.getContentLength();

		file_download_path = path + filename;
		FileOutputStream fos = new FileOutputStream(file_download_path);
		
		byte buf[] = new byte[1024];
		downLoadFileSize = 0;
		sendMsg(0);
		// Reads in 1 KB chunks and posts message 1 after each. b_stop_flag ends the loop early and
		// leaves a partial file.
		do {
			int numread = is.read(buf);
			if (numread == -1) {
				break;
			}
			fos.write(buf, 0, numread);
			downLoadFileSize += numread;
			sendMsg(1);
			if (b_stop_flag)
				break;
		} while (true);
		fos.close();

		// Message 2 is posted only after the output stream is closed, so the handler parses a
		// fully written file.
		sendMsg(2);

		try {
			is.close();
		} catch (Exception ex) {
			Log.e("tag", "error: " + ex.getMessage(), ex);
		}

	}

	/**
	 * Posts the flag as the message's what code to the handler.
	 */
	private void sendMsg(int flag) {
		Message msg = new Message();
		msg.what = flag;
		handler.sendMessage(msg);
	}
}
