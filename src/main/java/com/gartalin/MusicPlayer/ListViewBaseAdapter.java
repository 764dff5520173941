/*
 * Shows a ListContent in a list view, one row per entry with its number, title, artist and album
 * line, duration, icon and a marker for the track now playing. Rows are recycled through a
 * ViewHolder kept in the view's tag. upDateCurPlayId asks the play service for the current track,
 * and getView compares each row against it.
 */
package com.gartalin.MusicPlayer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/*This is an adapter that shows a ListContent in a list view*/
public class ListViewBaseAdapter extends BaseAdapter {

	private ListContent mList;
	private LayoutInflater mInflater;
	
	private String ArtistStr;
	private String AlbumStr;
	
	/**
	 * Queue position of the current track while playing, otherwise its audio id; -1 when unknown.
	 * mIsNowPlaying tells which of the two it holds.
	 */
	private int CurPlayId = - 1;
	private boolean mIsNowPlaying;
	/*View holder*/
	private class ViewHolder {
		ImageView icon;
		TextView  Num;
		TextView  title;
		TextView  Artist;
		TextView  Time;
		ImageView playing;
	}
/*@ activity:
 * @list:   To construct a listview
 * */
	public ListViewBaseAdapter(Activity activity,ListContent list) {
	    
		mInflater = LayoutInflater.from(activity);
		SetList(activity,list);
	}
/*@activity:
 * @list:  
 * Set list to localList
 * */	 		
	public void SetList(Activity activity,ListContent list) {
	    
		mList = list;
		ArtistStr = activity.getString(R.string.artists_title);
		AlbumStr = activity.getString(R.string.albums_title);
		 // Refreshes the playing marker whenever a new list is set.
		 upDateCurPlayId();
	 
	}
/*To get the queue position or audio id of the current track*/
	public void upDateCurPlayId() {
		CurPlayId = -1;
		IMusicPlayService sService = MusicPlayInterface.sService;
  	    try {
  		    // Without a service CurPlayId stays -1 and mIsNowPlaying keeps its previous value.
  		    if (null == sService) { 
  		       return;
  		    }
			mIsNowPlaying = sService.isPlaying();
			/*Get current queue position, if it was playing*/
			if(mIsNowPlaying)
  		       CurPlayId = sService.getQueuePosition();
  		    else 
               CurPlayId = sService.getAudioId(); 
  	    } 
		catch (RemoteException ex) {

            }
	}

	@Override
	public int getCount() {
	    
		// Returns 0 when the list's counter and size disagree, so such a list shows no rows.
		return mList.getItemCount();
	}

	@Override
	public Object getItem(int position) {
	    
		return mList.getItem(position);
	}

	@Override
	public long getItemId(int position) {
	    
		// The row position serves as the id.
		return position;
	}

/*@position:position of the list
 * @convertView
 * @parent:
 * To set each view of the list*/
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    
	 ViewHolder holder;
	 
	 // Inflates and looks up child views only for a new row; a recycled row reuses the holder
	 // stored in its tag.
	 if(null == convertView) {
	 
		convertView = mInflater.inflate(R.layout.listview_item, null);
		
		holder = new ViewHolder();
	    holder.icon = convertView.findViewById(R.id.ImageView_Snapshot);
	    holder.Num = convertView.findViewById(R.id.TextView_Num);
	    holder.title = convertView.findViewById(R.id.TextView_Title);	
	    holder.Artist = convertView.findViewById(R.id.TextView_Author);
	    holder.Time = convertView.findViewById(R.id.TextView_Time);
	    holder.playing = convertView.findViewById(R.id.ImageView_playing);
	    
	    convertView.setTag(holder);
       } else {
      
       	 holder = (ViewHolder) convertView.getTag();
       }   
       
       // Rows are numbered from 1: position 0 shows "[1]".
       int num = position + 1;
       Bitmap icon = mList.getItem(position).icon;
       String Num = "[" + num +"]";
       String title = mList.getItem(position).title;
       String Artist = ArtistStr + ":" + mList.getItem(position).Artist 
	               + "  " + AlbumStr + ":" + mList.getItem(position).Album;  
       String Time = mList.getItem(position).time;

       holder.Num.setText(Num);
	   holder.title.setText(title);
	   holder.Artist.setText(Artist);
	   holder.Time.setText(Time);
	   holder.icon.setImageBitmap(icon);
	   //Set play icon
	   if (mIsNowPlaying && position == CurPlayId || !mIsNowPlaying && mList.getItem(position).id == CurPlayId)
           holder.playing.setVisibility(View.VISIBLE);
       else
           holder.playing.setVisibility(View.GONE);
	    
		return convertView;
	}

}
