/*
 * Keeps an ordered list of song entries for a list view, alongside a separate counter that has to
 * stay equal to the list size.
 */
package com.gartalin.MusicPlayer;

import android.graphics.Bitmap;

import java.util.List;
import java.util.Vector;

/*This is a class that is used to save the content of each list*/
public class ListContent {
	/**
	 * Kept in step with list by addItem, DelItem and RemoveAll; getItemCount reports 0 if the two
	 * ever differ.
	 */
	private int itemcount = 0;
	private List<Item> list = new Vector<Item>(0);
		
	public static class Item {
		Bitmap  icon;
		String  title;
		int     id;
		String  Album;
		String  time;
		String  Artist;
		String  Directory;
	}
	
	/*@index:The position of the item to delete*/
	public void DelItem(int index) {
		if (index < 0 || index >= list.size())
			return;
		list.remove(index);
		itemcount--;
	}

	/*@item:item that will be added to this list*/
	public int addItem(Item item) {
		list.add(item);
		itemcount++;
		return itemcount;
	}
/*Get an item of the list*/	
	public Item getItem(int location) {
		// An out-of-range location returns the first item instead of the requested one.
		return (location >= 0 && location < list.size()) ? list.get(location)
				: list.get(0);
	}
/*@location:position in the list
 * Get the id of the item at @location
 * */
	public int getItemSid(int location) {
		// Returns -1 for a location outside the list.
		return (location >= 0 && location < list.size()) ? list
			.get(location).id : -1;
	}
/*Get itemcount*/
	int getItemCount() {
		return (itemcount != list.size()) ? 0 : itemcount;
	}
	
	/*remove all the item*/
	void RemoveAll() {
		list.clear();
		itemcount = 0;
	}
}
