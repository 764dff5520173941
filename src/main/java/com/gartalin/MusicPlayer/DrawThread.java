/*
 * Runs a drawing loop on the activity's surface that either animates a five-frame CD or renders a
 * block of lyric lines. Other threads steer it through the synchronized setters, which change
 * direction, spin length, view mode and lyric content and call notify to wake the loop from its
 * waits. On start it loads the first frame, derives the lyric panel geometry from that frame's
 * size and posts message 5 with the frame rectangle; the other four frames are loaded at the end
 * of the first loop pass. Bitmaps, panel rectangle and outline paths are static, so they are built
 * once and shared by every instance.
 */
package com.gartalin.MusicPlayer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Message;

import com.gartalin.libs.UbootEnv;

/**
 * 
 * @Description
 * 绘制CD和歌词
 */
class DrawThread extends Thread
{
	private static final String TAG ="DrawThread";
	private boolean pause, exit;
	private MusicPlayerActivity pthis;
	private static Bitmap[] cd_bitmap = new Bitmap[5];
	private static int CDwidht=0,CDheight=0;
	private static Rect Lrc_rc=null;
	private static Path mOutPath,mInPath;
	
	private static final int RIGHT=1;
	private static final int LEFT=0;
	private int direct=RIGHT;		//当前方向，默认向右
	private int speed=MAX_DELAY;
	private int step=0,tmpStep=0;	
	private static final int MAX_DELAY=500;
	private static final int MIN_DELAY=100;
	private static final boolean ALWAYS_RIGHT=true;
	private static final String Black_CD="musicplayer_black_cd";
	private boolean black_cd = true;
	
	private boolean viewLrc;
	public static final int LRC_SIZE=15;
	private static final int LrcRC_EG=20;
	
	private boolean freshLrc;
	private String[] LrcBody;
	private boolean LrcErr;
	private int	LrcCurIndex;
	
	
	/**
	 * True only once all five frames are decoded; because the array is static, this stays true for
	 * later thread instances.
	 */
	public static boolean Initialized()
	{
		boolean bRet = true;
		for( int i =0; i < cd_bitmap.length; ++i )
		{
			bRet &= (cd_bitmap[i] != null );
		}
		return bRet;
	}
	protected DrawThread(MusicPlayerActivity o)
	{
		pthis = o;
		// The value "no" selects the cd frames; any other value keeps the ha frames.
		if(UbootEnv.getEnv(Black_CD).equals("no")){
			black_cd = false;
		}
	}

	/**
	 * Clears pause as well, so a paused loop leaves its polling wait. The notify wakes a thread
	 * blocked in an indefinite lyric wait so it can see exit.
	 */
	protected void doStop() 
	{
		synchronized (this) 
		{
			pause = false;
			exit = true;
			this.notify();
		}
	}

	protected  Rect GetLrc_rc() 
	{
		return Lrc_rc;
	}
	
	protected void doSuspend() 
	{
		synchronized (this) 
		{
			pause = true;
		}
	}

	protected void doResume() 
	{
		synchronized (this) 
		{
			pause = false;
			this.notify();
		}
	}
	
	/**
	 * Starts a spin that plays frames from last to first. tmpStep restarts at 1 and grows by 5 per
	 * frame while below time_ms, and each frame waits tmpStep ms, so time_ms 20 gives waits of 1,
	 * 6, 11 and 16 ms before the idle phase. speed is reset so the idle phase starts slow again.
	 */
	protected void doDirectLeft(int time_ms)
	{
		synchronized(this)
		{
			direct=LEFT;
			step=time_ms;
			tmpStep=1;
			speed=MAX_DELAY;
		}
	}
	
	/**
	 * Same as doDirectLeft, but the frames play from first to last.
	 */
	protected void doDirectRight(int time_ms)
	{
		synchronized(this)
		{
			direct=RIGHT;
			step=time_ms;
			tmpStep=1;			
			speed=MAX_DELAY;
		}
	}
	
	/**
	 * Setting freshLrc makes the next lyric pass repaint the whole panel.
	 */
	protected void SetLrcView( boolean bView)
	{
		synchronized(this)
		{
			viewLrc = bView;
			freshLrc = true;
			speed=MAX_DELAY;
			this.notify();
		}
	}
	
	/**
	 * Updates the index without a redraw; a following SetLrcBody with this same index is then
	 * ignored.
	 */
	protected void SetLrcBodyCurIndex( int LrcIndex)
	{
		synchronized(this)
		{
			LrcCurIndex = LrcIndex;
		}
	}
	
	/**
	 * New lines are taken only when the index differs from the current one; otherwise the passed
	 * array is dropped and nothing is redrawn.
	 */
	protected void SetLrcBody( String[] LrcStr, int LrcIndex)
	{
		synchronized(this)
		{
			if( LrcCurIndex != LrcIndex )
			{
				LrcCurIndex = LrcIndex;
				freshLrc = true;
				LrcBody = LrcStr;
				this.notify();
			}
		}
	}
	
	protected void SetLrcErr( boolean bErr)
	{
		synchronized(this)
		{
			LrcErr = bErr;
			freshLrc = true;
			// An error clears the lines so the drawing pass shows the empty-lyrics text instead.
			LrcBody = LrcErr ? null : LrcBody ;
			this.notify();
		}
	}
	
	/**
	 * A time of 0 waits until a notify arrives, following Object.wait.
	 */
	private final void thisWait( int time )
	{
		synchronized(this)
		{
			try 
			{
				wait( time );
			} catch ( InterruptedException e ) {
				e.printStackTrace();
			}
		}
	}
	
	public void run() 
	{
		Canvas c = null;
		// Only the first frame is loaded up front. For a 300x400 frame the panel is
		// (20,115,280,260): the outer path traces it and the inner path runs 2 px inside. The
		// rectangle is then shrunk by 20 px per side to (40,135,260,240), the area the text uses.
		if ( null == cd_bitmap[0] )
	    {
			cd_bitmap[0] = BitmapFactory.decodeResource(pthis.res, black_cd ? R.drawable.ha000 : R.drawable.cd000 );
			CDwidht= cd_bitmap[0].getWidth();
			CDheight= cd_bitmap[0].getHeight();
			Lrc_rc = new Rect(LrcRC_EG,35+80,
					CDwidht-LrcRC_EG,CDheight-140);
			mOutPath = new Path();
			mInPath = new Path();
			mOutPath.moveTo(Lrc_rc.left, Lrc_rc.top);
			mOutPath.lineTo(Lrc_rc.right, Lrc_rc.top);
			mOutPath.lineTo(Lrc_rc.right, Lrc_rc.bottom);
			mOutPath.lineTo(Lrc_rc.left, Lrc_rc.bottom);
			mOutPath.lineTo(Lrc_rc.left, Lrc_rc.top);
			mOutPath.close();
			
			mInPath.moveTo(Lrc_rc.left+2, Lrc_rc.top+2);
			mInPath.lineTo(Lrc_rc.right-2, Lrc_rc.top+2);
			mInPath.lineTo(Lrc_rc.right-2, Lrc_rc.bottom-2);
			mInPath.lineTo(Lrc_rc.left+2, Lrc_rc.bottom-2);
			mInPath.lineTo(Lrc_rc.left+2, Lrc_rc.top+2);
			mInPath.close();
				
			Lrc_rc.left += 20;
			Lrc_rc.right -= 20;
			Lrc_rc.top += 20;
			Lrc_rc.bottom -= 20;
	    }
		Rect rc = null;
		if( null != cd_bitmap[0] )
			rc = new Rect(0,0,CDwidht,CDheight);
		// Message 5 carries the frame rectangle, or null if the first frame could not be decoded.
		Message msg = pthis.mHandler.obtainMessage(5);
		msg.arg1 = 0;
		msg.obj = rc;
		pthis.mHandler.sendMessage( msg );

		thisWait( 100 );
		
		while (!exit) 
		{			
			int num =0;	
			// Each pass of the inner loop walks the frames once, from index 0 for RIGHT or from
			// the last index for LEFT.
			if(direct==LEFT)
				num=cd_bitmap.length-1;
			do
			{				
				Paint mPaint = new Paint();
				if( viewLrc )
				{
					if( freshLrc )
					{
						c = pthis.mSurfaceHolder.lockCanvas(null);
						
						// continue jumps to the loop condition with num unchanged, so the same
						// panel or frame is retried after 100 ms.
						if( null == c )
						{
							thisWait( 100 );
							continue;
						}
						freshLrc = false;
						mPaint.setTextAlign(Paint.Align.LEFT);
						c.drawColor(pthis.res.getColor(R.color.bkclolor));
					
						mPaint.setAntiAlias(true);
						mPaint.setStyle(Paint.Style.STROKE);
						mPaint.setColor(pthis.res.getColor(R.color.lrcbkout));
						c.drawPath(mOutPath, mPaint);
						
						mPaint.setColor(pthis.res.getColor(R.color.lrcbkin));
						
						c.drawPath(mInPath, mPaint); 
						
						mPaint.setColor(pthis.res.getColor(R.color.lrccolor));
						int textSize = LRC_SIZE;
						mPaint.setTextSize(textSize);
						// LrcBody[LrcBuffer.HARFMAX] must exist, so the array needs at least four
						// entries. The line at length/2 is drawn 4 px larger in the focus color,
						// e.g. index 3 of seven lines.
						if( null != LrcBody && null!= LrcBody[LrcBuffer.HARFMAX] && LrcBody[LrcBuffer.HARFMAX].length() != 0 )
						{
							int mVertical_Center = LrcBody.length/2;
							for(int Line=0; Line < LrcBody.length; ++Line)
							{
								if(Line == mVertical_Center )
								{
									textSize = LRC_SIZE+4;
									mPaint.setTextSize(textSize);
									mPaint.setColor(pthis.res.getColor(R.color.lrcfocuscolor));
								}else if(Line == mVertical_Center+1 )
								{
									textSize = LRC_SIZE;
									mPaint.setTextSize(textSize);
									mPaint.setColor(pthis.res.getColor(R.color.lrccolor));
								}
								
								String tmpStr = LrcBody[Line];
								if( null != tmpStr )
								{
									float nameX = mPaint.measureText(tmpStr);
									// Shrinks the font by 1 px until the line is narrower than the
									// panel, then centers it horizontally; lines sit 30 px apart,
									// starting 15 px below the top.
									while (nameX >= (Lrc_rc.right - Lrc_rc.left) ){
										mPaint.setTextSize(--textSize);
						    			nameX = mPaint.measureText(tmpStr);
						    		}
									c.drawText(LrcBody[Line],(Lrc_rc.left)+(Lrc_rc.right-Lrc_rc.left-nameX)/2,Lrc_rc.top+(Line)*30+15,mPaint);
								}
							}
						}else
						{
							String tmpStr=null;
							if( LrcErr )
							{
								mPaint.setColor(Color.RED);
								tmpStr = pthis.getString(R.string.lrcempty);
							}else
							{
								mPaint.setColor(Color.WHITE);
								tmpStr = pthis.getString(R.string.lrcloading);
							}
							float nameX = mPaint.measureText(tmpStr);
							c.drawText(tmpStr,(Lrc_rc.left)+(Lrc_rc.right-Lrc_rc.left-nameX)/2,Lrc_rc.top+(Lrc_rc.bottom-Lrc_rc.top)/2,mPaint);
						}
						pthis.mSurfaceHolder.unlockCanvasAndPost(c);
						// Blocks until a setter calls notify, so the panel is repainted only when
						// its content or view changes.
						thisWait( 0 );
					}
				}else
				{
					// Only the CD rectangle is locked as the dirty area.
					c = pthis.mSurfaceHolder.lockCanvas(rc);
					if( null == c )
					{
						thisWait( 100 );
						continue;
					}
					
					c.drawColor(pthis.res.getColor(R.color.bkclolor));
					if( null != cd_bitmap[num] )
						c.drawBitmap(cd_bitmap[num], 0, 0, mPaint);
					
					pthis.mSurfaceHolder.unlockCanvasAndPost(c);

					// Spin phase: each frame waits tmpStep ms and tmpStep grows by 5, so the
					// animation slows down.
					if(tmpStep<step)
					{       // CD旋转				
							thisWait( tmpStep);
							tmpStep+=5;
					}else
					{       // 调整CD姿态，并再次进入待机
							// The value 101 marks that message 6 was already sent for this spin.
							// Pending 6 messages are removed first so only one is queued, and
							// direction returns to the default.
							if ( 101 != tmpStep )
							{ 
								tmpStep=101;
								Message msg1=pthis.mHandler.obtainMessage(6);
								pthis.mHandler.removeMessages(6);
								pthis.mHandler.sendMessage(msg1);
								direct = RIGHT;
							}							
														
							thisWait(speed);
							// Idle frames speed up. The delay drops by 50 while above 300, by 20
							// while above 250, then by 5 to the 100 ms floor, e.g. 500, 450, 400,
							// 350, 300, 280, 260, 240, 235.
							if (speed>300)
							{
								speed-=50;						
							}else if (speed>250)
							{
								speed-=20;
							}else
							{
								speed = speed>MIN_DELAY?(speed-5):MIN_DELAY;
							}
					}
					if (direct==LEFT)
						--num;
					else
						++num;
					
					
					// While paused, the thread polls every 100 ms after drawing a frame; c is
					// never null at this point.
					while( pause && null != c)
					{
						thisWait( 100 );
					}
				}
				// The remaining frames load after the first iteration, so the first frame appears
				// without waiting for them; until then a missing frame draws only the background.
				if ( null == cd_bitmap[1] )
			    {
					cd_bitmap[1] = BitmapFactory.decodeResource(pthis.res, black_cd ? R.drawable.ha001 : R.drawable.cd001 );
			    	cd_bitmap[2] = BitmapFactory.decodeResource(pthis.res, black_cd ? R.drawable.ha002 : R.drawable.cd002 );
			    	cd_bitmap[3] = BitmapFactory.decodeResource(pthis.res, black_cd ? R.drawable.ha003 : R.drawable.cd003 );
				    cd_bitmap[4] = BitmapFactory.decodeResource(pthis.res, black_cd ? R.drawable.ha004 : R.drawable.cd004 );		    	
			    }
			}while ( (num>=0 && num<cd_bitmap.length) && !exit);
		}                    
	}
}
