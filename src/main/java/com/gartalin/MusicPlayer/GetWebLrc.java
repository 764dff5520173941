/*
 * Looks up lyrics on a remote lyrics server in two background steps and reports each outcome to
 * the caller's Handler as Messages. SetGetWebLrc normalizes the artist and title, hex-encodes them
 * and starts a WorkerList thread. That thread fetches an XML list of candidates and parses it into
 * ListItem. Then either that thread (in automatic mode) or the caller through SetDownLoadId picks
 * an entry, and WorkerLrcFile downloads it with a code computed by CreateQianQianCode. The threads
 * share the p-prefixed fields, ListItem and the connecting flag, and ThreadExit sets exitAll so
 * loops and pending requests stop early.
 */
package com.gartalin.MusicPlayer;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import com.gartalin.libs.UbootEnv;

public class GetWebLrc {

	   /**
	    * Holds a search result as two parallel arrays of equal length: itemArr[i] is the display
	    * text "artist  _  title" and id[i] is that entry's server id.
	    */
	   class FillItem {
		   FillItem(int num) {
			   itemArr = new CharSequence[num];
			   id = new String[num];
		   }
		   CharSequence itemArr[];
		   String id[];
	   } 
		   
	   /**
	    * Set under this object's lock when a search starts and cleared by the worker itself when
	    * it finishes; tWorkerLrcFile follows the same pattern for downloads.
	    */
	   public Thread tWorkerList;
	   public Thread tWorkerLrcFile;
       private static final String TAG = "GetWebLrc";
       private Handler mHandler;
       private static final String LrcServer = "http://ttlrcct.qianqian.com";
       // the setting musicplayer_lrc_server, when set, names another server
       private static final String LrcServerSetting = "musicplayer_lrc_server";
       private static final String SearchLrcPath = "%s/dll/lyricsvr.dll?sh?Artist=%s&Title=%s&Flags=0"; 
       private static final String DownloadPath = "%s/dll/lyricsvr.dll?dl?Id=%s&Code=%s";
       private String Artist; 
       private String Title;
       /**
        * Hex-encoded search terms while a search is built, then overwritten with the plain artist
        * and title of the entry chosen for download; both workers read them.
        */
       private String pArtist; 
       private String pTitle;  
       private String Directory;
       private String pId;       
       /**
        * Set on each SetGetWebLrc call; together with the number of results they decide in
        * WorkerList whether to download, report failure or hand the list to the user.
        */
       private boolean auto_dl;
       private FillItem ListItem;
       private boolean Force;
       /**
        * True from the first SetGetWebLrc call until SetNo_had_Get clears it; callers read it
        * through Is_had_Get.
        */
       private boolean had_Get;
       /**
        * Set by ThreadExit and read through CanRun, so running loops and new requests stop; each
        * SetGetWebLrc call clears it again.
        */
       private boolean exitAll;

       /**
        * Separator between artist and title in list entries; SetDownLoadId splits on it to recover
        * both parts.
        */
       private static final String  CUT = "  _  ";
       /**
        * Responses shorter than this count as empty: the search needs more than 64 characters, the
        * download at least 64.
        */
       private static final int MIN_CONTENT = 64;
       private static final long TWO_POW_32 = (1L << 32);
       private static final long TWO_POW_31 = (1L << 31);
       
       public GetWebLrc(Handler parentHandle) {
       
       	  mHandler = parentHandle;
          exitAll = false;
	    }
       
       public void SetDirectory(String DataDirctory) {
       	  Directory = DataDirctory;
       }

       /**
        * Normalizes a name for comparison by deleting spaces, apostrophes, underscores, hyphens
        * and dots and lower-casing, e.g. "Mr. Big-Band" becomes "mrbigband"; null passes through.
        */
       private String rePlace(String str) { 
      	   if(null == str) return null;
	       String dst=str.replaceAll(" ","").replaceAll("'", "").replaceAll("_","").replaceAll("-", "").replaceAll("\\.","");
	       return dst.toLowerCase();
       }
       
       public boolean Is_had_Get() {
         return had_Get;
       }
       
       /**
        * Clears had_Get and always returns false, since the value of the assignment is what is
        * returned.
        */
       public boolean SetNo_had_Get() {
         return (had_Get = false);
       }
       
    /************************************************* 
    Function:       SetGetWebLrc 
    Description:    starts a lyrics search for the given song
    Input:           Artist    
    				 Title 
    				 auto_Download
    				 force_get 
    Return:         none
    *************************************************/       
       public void SetGetWebLrc(String Artist,String Title,boolean autoDownload,boolean force) {
       	  // The flags and had_Get are updated before the null check, so a call with a null title
       	  // still changes them but starts nothing.
       	  auto_dl = autoDownload;
       	  Force  = force;
       	  had_Get = true;
       	  exitAll = false;

       	  if(null == Title) {
       	   Log.v(TAG,"Title = null");
       	   return;
       	  }

       	  // A null artist is searched as an empty string.
       	  if(null == Artist) Artist = ""; 
       	  Artist = rePlace(Artist);

       	  // Drops a four-character extension such as ".mp3": "song.mp3" becomes "song"; titles of
       	  // four characters or fewer are kept as they are.
       	  int len = Title.length();
       	  if (len > 4 && Title.charAt(len - 4) == '.') 
       	  Title = Title.substring(0, len - 4);
       	  
       	  Title = rePlace(Title);  	  
          // A search runs only when the normalized artist or title differs from the previous call,
          // so repeating the same song does not query the server again.
          if (!Artist.equals(this.Artist) || !Title.equals(this.Title)) {
           this.Artist = Artist;
           this.Title  = Title;
          // Search terms go into the URL as hex of UTF-16LE code units, not as the normalized text
          // itself.
          this.pArtist = StringToHexString(this.Artist);
          this.pTitle  = StringToHexString(this.Title);
           synchronized (this) {
            tWorkerList = new Thread(new WorkerList());    	      
    		tWorkerList.start();
           }
         }
       }
       
      public String GetArtist() {
         return Artist;
      }
       
      public String GetTitle() {
         return Title;   
      }
      
    /************************************************* 
    Function:       SetDownLoadId 
    Description:    selects an entry of the search result
    Input:           index    
    				 download
    Return:         none
    *************************************************/        	
      public void SetDownLoadId(int index,boolean download) {
    	    // An index outside either array leaves the current selection unchanged and starts no
    	    // download.
    	    if(null == ListItem || null == ListItem.id 
    	    	|| index < 0 || index >= ListItem.id.length) return;
    	    
    	    if(null == ListItem.itemArr 
    	    	|| ListItem.itemArr.length <= index) return;

		    pId = ListItem.id[index];
		    // Splits the entry text at CUT: "abc  _  xyz" gives pArtist "abc" and pTitle "xyz".
		    // Without the separator pTitle stays null, and WorkerLrcFile then returns without
		    // downloading.
		    pArtist = ListItem.itemArr[index].toString();
		    pTitle = null;

		    if (null != pArtist) {

		      int n = pArtist.indexOf(CUT);
		      if (n >= 0) {
		        pTitle = pArtist.substring(n + CUT.length(), pArtist.length());
		        pArtist = pArtist.substring(0, n);
		      }
		    }

		    // With download false the selection is only stored in pId, pArtist and pTitle for a
		    // later download.
		    if (download && pId != null) {
		     synchronized (this) {
		      tWorkerLrcFile = new Thread(new WorkerLrcFile());    	      
      		  tWorkerLrcFile.start();
		     }
		    }     
      }
      
      /**
       * Clears the result list and sets exitAll, then waits up to 100 ms on this object's monitor;
       * wait releases the lock, so workers can take it meanwhile. Running threads are not
       * interrupted; they stop at their next CanRun check.
       */
      public void ThreadExit() {
         synchronized (this) {
           ListItem = null;
           exitAll = true;           
            try {
               wait(100);
            } catch (InterruptedException e) {
           
               e.printStackTrace();
            }
         }
      }
      
      /**
       * An empty value of the setting selects the built-in default server.
       */
      private static String Server() {
        String server = UbootEnv.getEnv(LrcServerSetting);
        return server.isEmpty() ? LrcServer : server;
      }

      private boolean CanRun() {
        return (!exitAll);
      } 

      //String type to hexString
     String StringToHexString(String s) {
          if(null == s) return null;

		  int s_len = s.length();
		  if (s_len <= 0) return "";

		    StringBuilder sb = new StringBuilder(s_len*2); 
		    String ds;
		    for (int i = 0; i < s_len; i++) {
		      ds = Integer.toHexString(0xFF & s.charAt(i));
		      // Pads a single hex digit to two; for '0' the appended zero gives the same "00" as
		      // prepending would.
		      if (ds.length() == 1) {
		        if (ds.charAt(0) == '0') ds += "0";
		        else ds = "0" + ds;
		      }

		      sb.append(ds);
		      ds = Integer.toHexString((0xFF00 & s.charAt(i)) >>> 8);
		      if (ds.length() == 1) {
		        if (ds.charAt(0) == '0') ds += "0";
		        else ds = "0" + ds;
		      }
		      sb.append(ds);
		    }
   		    return sb.toString().toUpperCase();
		}
		
       //String type to UTF-8 hexString
	   String StringToUTF8String(String s) {
          if(null == s) return null;

		  int s_len = s.length();
		  if (s_len <= 0) return null;

		  byte b[] = s.getBytes();
		  StringBuilder s1 = new StringBuilder(s_len*2); 
		  for (int i = 0; i < b.length; i ++) {
		  	  s1.append(Integer.toHexString((b[i] & 0xF0) >>> 4)); 
	    	  s1.append(Integer.toHexString(b[i] & 0xF)); 
	      }
  	     
  	      return s1.toString();
      } 
        
      /**
       * Maps an int to its value read as unsigned 32-bit: a negative int gains 2^32, so -1 gives
       * 4294967295, while a non-negative int comes back unchanged.
       */
      static long Conv(int i) {
        long l = i % TWO_POW_32;

        if (i >= 0 && l > TWO_POW_31) l -= TWO_POW_32;

        if (i < 0 && l < TWO_POW_31) l += TWO_POW_32;

        return l;
      }
      
    /************************************************* 
    Function:       CreateQianQianCode 
    Description:    computes the verification code for a lyrics download
    Input:           singer    
    				 title
    				 Id
    Return:         string
    *************************************************/      
	  String CreateQianQianCode(String singer, String title, String Id)
	  {
		// Computes a decimal signed 32-bit code from the entry's artist, title and numeric id,
		// which WorkerLrcFile puts in the Code parameter of the download URL. A non-numeric Id
		// makes Integer.valueOf throw NumberFormatException.
		if(null == singer || null == title || null == Id) return null;

		  int lrcId = Integer.valueOf(Id); 
		  String codeStr = singer + title;  
		  String utf8Str = StringToUTF8String(codeStr);
		  if(null == utf8Str) return null; 

		  // Turns the hex string back into byte values 0 to 255; each is later read as signed, so
		  // 0xE4 counts as -28.
		  int length = utf8Str.length() / 2;
		  int song[] = new int[length];
		  for(int k = 0; k < length; k++) {
		      song[k] = Integer.parseInt(utf8Str.substring(k * 2, k * 2 + 2), 16);
		  }
		  
		  // Builds t3 by rearranging the id's bytes, replacing a zero byte with the complement of
		  // another. For Id 258 (0x102): t1 is 0x01, the third byte is zero so the first slot gets
		  // ~0x01 & 0xff = 0xFE, then 0x02 and 0x01 follow, and the zero top byte becomes ~0x102 &
		  // 0xff = 0xFD, giving 0x02FE01FD.
		  int t1 = (lrcId & 0xff00) >> 8;
		  int t3;
		  if ((lrcId & 0xff0000) == 0) t3 = ~t1 & 0xff;
		  else t3 = (lrcId & 0xff0000) >> 16 & 0xff;

		  t3 = (t3 | (lrcId & 0xff) << 8) << 8;
		  t3 = (t3 | t1 & 0xff) << 8;
		  if ((lrcId & 0xff000000) == 0) t3 |= ~lrcId & 0xff;
		  else t3 |= lrcId >> 24 & 0xff;

		  int t2 = 0;
		  // Hashes the bytes from last to first; by operator precedence the shift s is (k % 2) +
		  // 4, i.e. 4 at even and 5 at odd indexes, and each step sets t2 to c + t2 + (t2 << s).
		  for(int k = length - 1; k >= 0; k--) {
		       int c = song[k];
		       if(c >= 128) {
			      c -= 256;
			   }
			   t1 = c + t2 & ~0;
			   t2 = t2 << k % 2 + 4 & ~0;
			   t2 = t1 + t2 & ~0;
		  }
		  
		  t1 = 0;
		  // The second hash runs from first to last with shift s = (k % 2) + 3, and each step sets
		  // t1 to (t1 << s) + t1 + c; both hashes wrap silently on int overflow.
		  for(int k = 0; k <= length - 1; k++) {
		      int c = song[k];
		      if(c >= 128) {
			       c -= 256;
			   }
		      int t4 = c + t1 & ~0;
		      t1 = (t1 << k % 2 + 3 & ~0) + t4 & ~0;
		  }

		  // Mixes the two hashes with t3 and the id; sums and products wrap in 32-bit int
		  // arithmetic before Conv sees them, and the final int is returned in decimal, possibly
		  // negative.
		  int t5 = (int)Conv(t2 ^ t3);
		  t5 = (int)Conv((t1 | lrcId) + t5);
		  t5 = (int)Conv((t1 | t3) * t5);
		  t5 = (int)Conv((t2 ^ lrcId) * t5);

		  long t6 = t5;
		  if(t6 > TWO_POW_31) {
		     t5 = (int) (t6 - TWO_POW_32);
		  } 
		  return(""+t5);
      }   
  
      /**
       * Fetches a page with an HTTP GET and returns its body. Returns null when the status is not
       * 200, when exitAll is set, or when another request still holds the connecting flag after
       * 101 polls of 30 ms (about 3 s).
       */
      private String OpenHttpConnectionPage(String urlstring) throws IOException {
      	
      	  String ret_string= null;
          int con_times = 100;
          
          while (connecting) {
          	 if(con_times-- >= 0){
          	  try {
                 synchronized (this) {	              
                   wait(30);
                 }
               } catch (InterruptedException e) { 
                 
                e.printStackTrace();
               }
             } else {
                return null;
             }
          }
          
          // Marks a request as in progress; other callers wait in the loop above while it is set.
          connecting = true;
          // The URLConnection is opened only to check the scheme; a non-HTTP URL throws
          // IOException before any request is made.
          URLConnection conn = new URL(urlstring).openConnection();
          
          if(!(conn instanceof HttpURLConnection)) {
          	
          	  throw new IOException("Not an HTTP connection");
          }
          
          try {
             if(CanRun()){
             
               Log.e(TAG, urlstring);
               HttpClient hc = null;
               HttpGet get = null;
               HttpResponse rp = null;
           
               // Connect and read timeouts are both 5000 ms.
               int timeoutConnection = 5000;
               final int timeoutSocket = timeoutConnection;

               HttpParams httpParameters = new BasicHttpParams();
	           HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
               HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			   hc = new DefaultHttpClient(httpParameters); 

               hc.getParams().setParameter("http.useragent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1)");
               get = new HttpGet(urlstring);
               rp=hc.execute(get);

               if(rp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                  ret_string = EntityUtils.toString(rp.getEntity());
               }
               // A new client is built per call, so its connection manager is shut down after each
               // request.
               hc.getConnectionManager().shutdown();
             }
          } catch (Exception e) { 
             // Any failure, including a timeout, clears the flag and is rethrown as a generic
             // IOException.
             connecting = false;
             throw new IOException("Error connecting");

          }   
          connecting = false;
          return ret_string;
      }      

      
     /**
      * Downloads the lyrics for the stored selection and posts the text as obj of message 17; an
      * empty, short or failed reply posts message 18 after 20 ms instead.
      */
     private class WorkerLrcFile implements Runnable 
     {
      	
     	@Override
     	public void run(){   
     	
     		if(null == pId || null == pTitle) return;
     		String ret_string = null; 
			// Uses pArtist and pTitle as SetDownLoadId split them from the entry text, not the
			// normalized search terms.
			String qqCodeStr = CreateQianQianCode(pArtist, pTitle, pId); 
			String DownUrl = String.format(DownloadPath, Server(), pId,qqCodeStr);
			                                          			                                          
			try {
               ret_string = OpenHttpConnectionPage(DownUrl);

            } catch (IOException e) {
          
          	  e.printStackTrace();
            }	
            
            if(null != ret_string && ret_string.length() >= MIN_CONTENT) {
             // lyrics file downloaded
             Message msg = mHandler.obtainMessage(17);
    	     msg.obj = ret_string;
    	     // Removing pending messages of the same kind first leaves at most one queued result
    	     // of each kind.
    	     mHandler.removeMessages(msg.what);
		     mHandler.sendMessage(msg); 
		     synchronized (this) {
              tWorkerLrcFile = null;
             }
            } 
            else {
             // no lyrics file
             Message msg = mHandler.obtainMessage(18);
		     mHandler.removeMessages(msg.what);
    	     mHandler.sendMessageDelayed(msg, 20);
            }
        }    
    }     
 
 
    /**
     * Runs the search: fetches the XML candidate list, stores it in ListItem and posts it as
     * message 14. It then either downloads automatically, reports failure with message 18 after
     * 100 ms, or posts message 15 after 50 ms with arg1 holding Force.
     */
    private class WorkerList implements Runnable 
    {

    	@Override
    	public void run()
    	{          
    		   boolean bRet = false;
    		   int len = 0;
               String Lrclist = String.format(SearchLrcPath, Server(), pArtist, pTitle);	
               String ret_string = null;  
               
		       try {
                   // Cleared before the request so a failed search reports a null list.
                   ListItem = null;

                   ret_string = OpenHttpConnectionPage(Lrclist);
                   if(null != ret_string && ret_string.length() > MIN_CONTENT) {
                     DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
                     // do not expand entities declared by the response
                     dbfactory.setExpandEntityReferences(false);
		             DocumentBuilder db = dbfactory.newDocumentBuilder();
			         InputStream in = new ByteArrayInputStream(ret_string.getBytes());
			         Element docEle = db.parse(in).getDocumentElement(); 
			         NodeList nl = docEle.getElementsByTagName("lrc");
			         FillItem LstItem = null;
			         
			         len = nl.getLength();
			         LstItem = new FillItem(len);
			         // Each lrc element's artist, title and id attributes fill one slot; the loop
			         // also overwrites pArtist, pTitle and pId, so they end up holding the last
			         // entry.
			         for (int i = 0; i < len && CanRun(); i++) {
			            Element Node = (Element) nl.item(i);
			            if(null == Node)
			              continue;

			                pArtist = Node.getAttribute("artist");
			                pTitle = Node.getAttribute("title");
			                pId = Node.getAttribute("id");
			            LstItem.itemArr[i] = pArtist + CUT + pTitle;
			            LstItem.id[i] = pId;
                     }

                     in.close();
                     db.reset();

                     // A reply without lrc elements leaves ListItem null and bRet false.
                     if(len > 0) {
                      ListItem = LstItem;
                      bRet = true;
                     }
                   }
                   
		       } catch (IOException e) {
                   e.printStackTrace();
                   bRet = false;
                   
           	   } catch (ParserConfigurationException e) {
                   e.printStackTrace();
                   bRet = false;
                   
            	} catch (SAXException e) {
              		e.printStackTrace();
                   bRet = false;

                } 
                
                // search result list
                Message msg = mHandler.obtainMessage(14);
    		    mHandler.removeMessages(msg.what);
    		    msg.obj = (null != ListItem) ? ListItem.itemArr  : null;
    		    mHandler.sendMessage(msg);
    		    
    		    // Force always sends the list to the user; otherwise an empty result or automatic
    		    // mode takes this branch, where a failed search reports failure and a successful
    		    // one picks an entry.
    		    if (!Force && (auto_dl || len <= 0 )) 
        		{     
    		      	if(!bRet) {
		       	      msg = mHandler.obtainMessage(18);
                      mHandler.removeMessages(msg.what);
    	              mHandler.sendMessageDelayed(msg, 100);
    	         	} else if((auto_dl || Force) && null != ListItem) {
    	              int lenght = ListItem.id.length;
    	         	  // Picks the last entry whose normalized text contains the normalized artist,
    	         	  // scanning from the end; with no match i ends at -1 and entry 0 is used. For
    	         	  // entries "abc  _  x" and "def  _  y" and artist "abc", index 1 ("defy")
    	         	  // fails and index 0 ("abcx") matches.
    	         	  String expr = ".*"+Pattern.quote(GetArtist())+".*";
    	          	  int i = lenght-1;
    	             
    	              for (; i>= 0 && CanRun(); i--) {  
		    	          if(rePlace(ListItem.itemArr[i].toString()).matches(expr)) {
		    	           break;
		    	          }
    	              }
    	            	   
    	              // Passing auto_dl as download starts WorkerLrcFile for the chosen entry.
    	              SetDownLoadId((i < 0 ) ? 0 : i,auto_dl);
    	         	}
    		    } else {
                  // search finished, the user chooses from the list
                  msg = mHandler.obtainMessage(15);                                       
    	          msg.arg1 = (Force ? 1 : 0);
    		      mHandler.removeMessages(msg.what);
    	          mHandler.sendMessageDelayed(msg, 50);
    	         }
                 
                 // Clears the thread reference under the same lock SetGetWebLrc uses to set it.
                 synchronized (this) {
                 	tWorkerList = null;
                 }
    	   }   	      	              	  		
    }


    /**
     * True while OpenHttpConnectionPage has a request in progress; both workers share it.
     */
    private boolean connecting;
             
}
