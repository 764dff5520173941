/*
 * Finds files in a directory whose lowercased names match a regular expression, and opens line
 * readers over either a file or an in-memory string. The reader, its decoder and the underlying
 * stream are kept in static fields. GetReader and GetReaderFromStr with non-null content first run
 * ReleaseAll, which closes the previous chain. A reader handed out earlier therefore stops working
 * after the next such call.
 */
package com.gartalin.MusicPlayer;

import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class Common{
	private static final String TAG ="Common";
	private static FileInputStream stream=null;
	private static BufferedReader reader = null;
	private static InputStreamReader input =null;
	private static ByteArrayInputStream StrStream=null;
	
	/**
	 * Closes whatever reader, decoder and streams are held. A single try wraps all of them, so an
	 * IOException from one close is printed and the closes after it are skipped.
	 */
	public static void ReleaseAll()
	{
		try
		{
			if( null != reader )
			{
				reader.close();
				stream = null;
			}
			if( null != input )
			{
				input.close();
				input = null;
			}
			if( null != stream )
			{
				stream.close();
				stream = null;
			}
			if (StrStream!=null)
			{
				StrStream.close();
				StrStream=null;
			}
		}catch( IOException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the name of the first regular file, in listFiles order, whose lowercased name
	 * matches keyWord as a whole-string regular expression; with FullPath true it returns the
	 * absolute path instead. It returns null if nothing matches or the path is not a directory.
	 * Because keyWord is lowercased too, "song.*\\.lrc" also hits "Song1.LRC".
	 */
	public static String FindFirstFile(String Path, String keyWord, boolean FullPath)
	{
		String HitFileStr=null;
		// One trailing slash is dropped, e.g. "/sdcard/lrc/" becomes "/sdcard/lrc".
		Path=Path.substring(0, Path.charAt(Path.length()-1)=='/' ?Path.length()-1 :Path.length() );
		File data=new File(Path);
		File[] child;
		
		if (null != data && data.isDirectory() )
		{
			child=data.listFiles();
			keyWord=keyWord.toLowerCase();
			try{
				for (int i=0; i<child.length; ++i) {
					String lowerCaseStr=child[i].getName().toLowerCase();
					if (lowerCaseStr.matches(keyWord) && child[i].isFile()) {
						HitFileStr=(FullPath==false?child[i].getName():child[i].getAbsolutePath());
						break;
					}
					child[i]=null;
				}
			}catch(Exception e){
				Log.v(TAG,"FindFirstFile exception"+e);	
			}
		}
		return HitFileStr;	
	}
	
	/**
	 * Tries the patterns in array order and stops at the first pattern that matches any regular
	 * file, so pattern order sets priority. For example, with {"a.*", "b.*"} a directory holding
	 * b1 and a1 yields a1, even if b1 is listed first.
	 */
	public static String FindFirstFile(String Path, String[] keyWords, boolean FullPath)
	{
		String HitFileStr=null;
		File data=new File(Path);
		File[] child;
		
		if (null != data && data.isDirectory() )
		{
			child=data.listFiles();
			// The null check on child stops the search when the directory listing is null.
			for (int j=0; j<keyWords.length && null!=child; ++j)
			{
				String keyWord;
				keyWord=keyWords[j];
				keyWord=keyWord.toLowerCase();
				try{
					for (int i=0; i<child.length; ++i) {
						String lowerCaseStr=child[i].getName().toLowerCase();
						if (null != lowerCaseStr  && lowerCaseStr.matches(keyWord) && child[i].isFile()) {
							HitFileStr=(FullPath==false?child[i].getName():child[i].getAbsolutePath());
							break;
						}
					}
				}catch(Exception e){
					Log.v(TAG,"FindFirstFile exception"+e);
				}
				if( null != HitFileStr )
				{
					break;
				}
			}
		}
		return HitFileStr;		
	}

	/**
	 * Opens path as a line reader and returns the shared static one. It returns null when path is
	 * null, is not a regular file, or an IOException occurs. The previous reader is released even
	 * when null is then returned.
	 */
	public static BufferedReader GetReader(String path)
	{
		try
		{
			BufferedReader Reader=null;
			ReleaseAll();
			if (null!= path)
			{
				File file = new File(path);
				if( null != file && file.isFile())
				{
					stream=new FileInputStream(file);
					if( null != stream )
					{
						byte buffer[] = new byte[3];
						String Endcode="GB2312";
						// The first three bytes are compared with UTF_8_HEAD. On a match the file
						// is read as UTF-8 after them, otherwise as GB2312 from its start.
						stream.read(buffer);
						if (buffer[0]==MusicPlayerActivity.UTF_8_HEAD[0] && buffer[1]==MusicPlayerActivity.UTF_8_HEAD[1] && buffer[2]==MusicPlayerActivity.UTF_8_HEAD[2])
							Endcode="UTF-8";
						else
							stream.getChannel().position(0);
						Log.v(TAG, "lrc Endcode= "+Endcode);						  
						input = new InputStreamReader(stream,Endcode);
						reader = new BufferedReader(input);
						Reader = reader;
					}
				}
			}
			return Reader;
		}catch( IOException e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	
	
	/**
	 * A null content returns null without releasing the reader held from an earlier call. Any
	 * exception is printed and also yields null.
	 */
	public static BufferedReader GetReaderFromStr(String content) {
		try{	
			BufferedReader Reader=null;
			if (null!=content){
				ReleaseAll();
				// The text goes through as UTF-8 bytes and is decoded as UTF-8.
				StrStream=new ByteArrayInputStream(content.getBytes("UTF-8"));
				if (StrStream !=null){
					input=new InputStreamReader(StrStream,"UTF-8");
					reader = new BufferedReader(input);
					Reader = reader;
					return Reader;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
		
	}
}
