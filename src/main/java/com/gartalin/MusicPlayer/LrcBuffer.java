/*
 * Loads timed lyrics from an LRC-style text source and serves a seven-line window of them for a
 * playback time. LrcGetList searches three directories for a file that matches the track, SetPath
 * reads a given file and SetBuffer reads a string, and each of these feeds MakeLrcList.
 * MakeLrcList keeps the first four lines as header text and turns each timestamp into an item in
 * LrcList. GetLrcBody then maps a time plus the user offset to an index into that list and fills
 * the shared LrcBody array, caching by CurIndex. When no file is found, message 18 with arg1 set
 * to 1 is posted to the handler given at construction.
 */
package com.gartalin.MusicPlayer;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

public class LrcBuffer {

    private static final String TAG = "LrcBuffer";
    private static final boolean DEBUG = false;

    /**
     * Lines shown on each side of the current one, so LrcBody holds HARFMAX*2+1 = 7 rows.
     */
    public static final int HARFMAX=3;
    private static final int MAX =(HARFMAX*2+1);
    /**
     * Placeholder for blank rows and for lyric lines that have no text.
     */
    private static final String EMPTY=". . . . . . . . . . .";

    /**
     * One timed line: timeExpr is its start in milliseconds and stays -1 until it is parsed.
     */
    public class LrcItem {
        int timeExpr=-1;
        String content=null;
    }

    /**
     * Text of the first four lines of the source, taken between the first ':' and the last ']'.
     */
    private String[] LrcHeader = new String[HARFMAX+1];
    /**
     * The window that GetLrcBody returns; the same array is refilled and handed out on each call.
     */
    private String[] LrcBody = new String[MAX];

    /**
     * Index found by the last GetLrcBody call; -1 forces the next call to rebuild the window.
     */
    private int CurIndex;
    /**
     * Added to the playback time before lookup, so an offset of +500 at 10000 ms picks lines as if
     * the time were 10500 ms.
     */
    private int offsetMS;           //歌词微调以"ms"为单位

    private List<LrcItem> LrcList ;
    /**
     * Scratch item that QuickSort swaps values through.
     */
    private LrcItem swapItem;
    private Handler mHandler;

    public LrcBuffer(Handler h) {
        LrcList = new Vector<LrcItem >(0);
        swapItem = new LrcItem();
        mHandler = h;
    }

    /**
     * Builds eight name patterns and passes them to Common.FindFirstFile for path: title patterns
     * come before track patterns, and exact names come before names with text around them.
     */
    private String FindFile(String path,String keyworkTitle, String keyworkTrackname) {
        String key[] = {
            (keyworkTitle+".lrc"),
            (keyworkTitle+".*.lrc"),
            (".*"+keyworkTitle+".lrc"),
            (keyworkTrackname+".lrc"),
            (keyworkTrackname+".*.lrc"),
            (".*"+keyworkTrackname+".lrc"),
            (".*"+keyworkTitle+".*.lrc"),
            (".*"+keyworkTrackname+".*.lrc"),
        };
        return Common.FindFirstFile(path,key,true);
    }

    public void LrcGetList(String path,String Artist,String title,String track) {
        CurIndex=-1;
        Release();
        if (path==null) return;
        // Only a three-character extension counts: "/music/a.mp3" becomes "/music", while a path
        // whose last dot sits elsewhere is treated as a directory.
        if (path.lastIndexOf('.')==(path.length()-4)) {
            // path names a file, keep only its directory
            path=path.substring(0, path.lastIndexOf('/'));
        }
        // Drops everything from the first dot of the title, but a title that starts with a dot is
        // kept whole.
        int dot=title.indexOf('.');
        if (dot>0) {
            title=title.substring(0, dot);
        }
        String fullName=track;
        // The track name drops its extension at the last dot; a null track stays null.
        if (fullName!=null && fullName.lastIndexOf('.')>=0) {
            track=fullName.substring(0, fullName.lastIndexOf('.'));
        }
        String name=FindFile(path, title, track);
        String dir=path;
        if (name==null) {
            dir=path+"/Lyrics/";
            name=FindFile(dir, title, track);
            if (name==null) {
                dir = MusicPlayerActivity.MusicDef.DataDirctory+"/Lyrics/";
                name=FindFile(dir, title, track);
            }
        }
        if (name!=null) {
            Log.v(TAG,"Fit lyric File : "+name);
            BufferedReader br=Common.GetReader(name);
            MakeLrcList(br);
        } else {
            // Removing any pending 18 first leaves at most one request queued; arg1 set to 1 tells
            // the handler that no file was found.
            Message msg = mHandler.obtainMessage(18);
            msg.arg1 = 1;
            mHandler.removeMessages(msg.what);
            mHandler.sendMessageDelayed(msg, 10);
        }
    }

    public void SetBuffer(String buf) {
        if (buf==null) return;
        BufferedReader br=Common.GetReaderFromStr(buf);
        MakeLrcList(br);
    }

    public void SetPath(String Path) {
        if (Path==null) return;
        BufferedReader br=Common.GetReader(Path);
        MakeLrcList(br);
    }

    public void Release() {
        if (LrcList!=null) {
            for(int i=0;i<LrcList.size();i++)
                LrcList.get(i).content=null;
            LrcList.clear();
        }
    }

    public int GetIndex() {
        return CurIndex;
    }

    public void setOffAccelerate() {
        offsetMS +=500;
    }

    public void setOffDecelerate() {
        offsetMS -=500;
    }

    public int getOffCelerate() {
        return offsetMS;
    }

    public String[] GetLrcBody(long timeExpr) {
        // Returns null when there are no items.
        if (LrcList==null||LrcList.size()<=0) return null;
        int i,j;
        timeExpr +=offsetMS;

        int ListSize=LrcList.size();
        // i ends at the first item not before the adjusted time, which is the count of items
        // already started; past the last line it equals ListSize.
        for(i=0;i<ListSize;i++) {
            if(timeExpr>LrcList.get(i).timeExpr)
            {
                continue;
            } else {
                break;
            }
        }

        // Same index as last time, so the window is unchanged.
        if (i==CurIndex) return LrcBody;

        for(j=0;j<LrcBody.length;j++) {
            LrcBody[j]=EMPTY;
        }

        // Near the start the window is padded with header text; from i = 5 on it slides through
        // the list.
        if (i<=LrcHeader.length) {
            // Before the first line: four header rows, then the first lyric at row 4.
            if (i==0) {
                for(j=0;j<LrcHeader.length;j++) {
                    LrcBody[j]=LrcHeader[j];
                }
                LrcBody[j]=LrcList.get(0).content;
            } else {
                // Only LrcHeader[3] can fit here, and only while i is 1 to 3, so row 0 holds that
                // header and the list follows from row 1; at i = 4 the list starts at row 0.
                for(j=0;(j<(HARFMAX-(i>1?(i-1):0))&&(j+HARFMAX)<LrcHeader.length);j++)
                {
                    LrcBody[j]=LrcHeader[j+HARFMAX];
                }
                for(int k=0;(k+j)<LrcBody.length&&k<ListSize;k++) {
                    LrcBody[j+k]=LrcList.get(k).content;
                }
            }
        } else {
            // Puts item i-1, the line now playing, at the middle row 3: at i = 10, rows 0-6 get
            // items 6-12. Rows past the end of the list keep EMPTY.
            int start=i-(HARFMAX+1);
            for(j=start;j<(start+LrcBody.length)&&j<ListSize;j++) {
                LrcBody[j-start]=LrcList.get(j).content;
            }
        }

        CurIndex=i;
        return LrcBody;
    }

    private void AddItem(LrcItem tm) {
        LrcList.add(tm);
    }

    public int GetItemCount() {
        return (LrcList==null)?-1:LrcList.size();
    }

    public void printfall() {
        for(int i=0;i<LrcHeader.length;i++) Log.v(TAG,LrcHeader[i]);
    }

    /**
     * Resets the index and the offset before parsing, so a new source always rebuilds the window
     * and drops the earlier user offset. A null reader leaves everything as it was.
     */
    private void MakeLrcList(BufferedReader br) {
        if (br==null) return;
        Release();
        CurIndex=-1;
        offsetMS=0;
        int i,t;
        int ms,min;
        int Pos_a=0;
        int Pos_b=0;
        boolean IsQuickSort=false;
        String Str;
        try {
            //read header
            for(i=0;i<LrcHeader.length;i++) {
                Str=br.readLine();
                if (Str==null) break;
                Pos_a=Str.indexOf(':')+1;
                Pos_b=Str.lastIndexOf(']');
                if(Pos_a>=0&&Pos_b>0){
                    LrcHeader[i]=Str.substring(Pos_a, Pos_b);
                }
            }

            //Read Text
            while(true){
                Str=br.readLine();
                if (Str==null) break;
                Pos_a=Str.indexOf('[')+1;
                Pos_b=Str.lastIndexOf(']');
                // Needs a ']' after the first '[' and a ':' somewhere in the line; sTmp is then
                // everything between the first '[' and the last ']'.
                if (Pos_a>=0&&Pos_b>Pos_a) {
                    if (Str.indexOf(':')<0) continue;
                    //Get time expr
                    String sTmp = Str.substring(Pos_a,Pos_b);
                    int timeA=Pos_a;
                    t=1;
                    // Counts timestamps by the further '[' in sTmp: "[01:05.20][02:10.00]Hi" gives
                    // sTmp "01:05.20][02:10.00" and t = 2. A line with several stamps adds its
                    // items out of order, so it flags sorting.
                    while(true){
                        timeA=sTmp.indexOf('[',timeA+1);
                        if ((timeA<=0)||(timeA>=Pos_b)) break;
                        t++;
                        IsQuickSort=true;
                    }
                    for(i=0;i<t;i++) {
                        if (sTmp==null) continue;
                        ms=0;
                        LrcItem tmp=new LrcItem();
                        // Fields are read at fixed positions: minutes at 0-1, seconds at 3-4,
                        // hundredths at 6-7. "01:05.20" gives 60000+5000+200 = 65200 ms, and so
                        // does "01:05.2".
                        String strTmp = sTmp.substring(0,2);
                        if (strTmp==null) {
                           continue;
                        } else {
                            // Tags such as "[ar:Name]" fail this digit test and add nothing.
                            if (strTmp.matches("\\d*")) {
                                min = 60000*Integer.parseInt(strTmp);
                            } else {
                                continue;
                            }
                        }
                        strTmp = sTmp.substring(3,5);
                        if (strTmp==null) {
                           continue;
                        } else {
                            if (strTmp.matches("\\d*")) {
                                ms = 1000*Integer.parseInt(strTmp);
                            } else {
                                continue;
                            }
                        }
                        tmp.timeExpr=min+ms;
                        if (sTmp.length()>5 && sTmp.charAt(5)=='.') {
                            strTmp = (sTmp+"0").substring(6,8);
                            if (strTmp!=null && strTmp.matches("\\d*")) {
                                tmp.timeExpr+=10*Integer.parseInt(strTmp);
                            }
                        }
                        // Each stamp of the line gets the same text, the part after the last ']'.
                        tmp.content=Str.substring(Pos_b+1);
                        if ((tmp.content==null)||tmp.content.equals("")||(tmp.content.length()<1)) {
                            tmp.content=EMPTY;
                        }
                        AddItem(tmp);

                        if((i+1)<=t){
                            //get next time expr
                            timeA=sTmp.indexOf('[')+1;
                            if ((timeA>1)&&(timeA<Pos_b)) {
                                sTmp=sTmp.substring(timeA);
                            }
                        }
                    }
                    continue;
                }
            }
            // Lines with one stamp each are kept in file order; sorting runs only when some line
            // had several.
            if (IsQuickSort) {
                int size = LrcList.size();
                Log.v(TAG,"QuickSort Lyrics");
                LrcList = QuickSort(LrcList,0,size-1);
            }
            Common.ReleaseAll();
        }catch(IOException e){
            e.printStackTrace();
        }
    }

    /**
     * Sorts the list in place by timeExpr in Hoare style, around the value of the middle item,
     * then recurses on the two sides; it returns the same list, or null when the list is empty.
     */
    public List<LrcItem> QuickSort(List<LrcItem> list,int left,int right){
        int i=left,j=right;
        if (list==null || list.size()<1) return null;
        int middle=list.get((left + right) / 2).timeExpr; //确定中间参考点
        do{
            while((list.get(i).timeExpr<middle) && i<right) i++; //从左扫描大于中间时间点
            while((list.get(j).timeExpr>middle)&&(j>left))   j--; //从右扫描小于中间时间点
            if(i<=j){ //如果有两个条目i<j，交换
                // Fields are swapped through swapItem, so the LrcItem objects stay where they are
                // and only their values move.
                swapItem.timeExpr = list.get(i).timeExpr;
                swapItem.content = list.get(i).content;
                list.get(i).timeExpr = list.get(j).timeExpr;
                list.get(i).content = list.get(j).content;
                list.get(j).timeExpr = swapItem.timeExpr;
                list.get(j).content = swapItem.content;

                i++;
                j--;
            }
        }while(i<j);           //如果两边扫描的下标交错，完成一次排序
        if(left<j) 		QuickSort(list, left, j);
        if(right>i)		QuickSort(list, i, right);
        return list;
    }

}
