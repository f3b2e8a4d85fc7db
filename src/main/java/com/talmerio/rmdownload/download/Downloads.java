/*
 * Keeps the active download tasks in a list, newest first, and reports each insertion and removal
 * by list position to one optional ChangeListener. Tasks are looked up either by index or by the
 * id each DownloadTask takes from its underlying download.
 */
package com.talmerio.rmdownload.download;

import java.util.ArrayList;

public class Downloads {
    private ArrayList<DownloadTask> downloads = new ArrayList<>();
    private Downloads.ChangeListener changeListener;

    Downloads(){}

    /**
     * Linear scan that returns true if any task has an equal audio id.
     */
    public boolean containsAudioId(String audioId){
        for(DownloadTask download : downloads){
            if (download.getAudioId().equals(audioId)){
                return true;
            }
        }
        return false;

    }
    public boolean isEmpty(){
        return downloads.isEmpty();
    }

    /**
     * Returns the first task with a matching id, or null when none matches.
     */
    public DownloadTask getById(int id){
        for(DownloadTask download : downloads){
            if (download.getId() == id){
                return download;
            }
        }

        return null;
    }

    public DownloadTask get(int index){
        return downloads.get(index);
    }

    public void add(DownloadTask download){
        // New tasks go to index 0, so the listener is always told position 0 and the existing
        // items shift down by one.
        downloads.add(0, download);
        if(changeListener != null){
            changeListener.onAdd(0);
        }
    }

    public void removeById(int id){
        // -1 marks no match; an unknown id removes nothing and sends no event.
        int index = -1;
        for (int i = 0; i < downloads.size(); i++){
            if(downloads.get(i).getId() == id){
                index = i;
                break;
            }

        }
        if(index != -1){
            downloads.remove(index);
            if(changeListener != null){
                changeListener.onRemove(index);
            }
        }

    }

    /**
     * An index outside the list throws from ArrayList.remove before the listener is called.
     */
    public void remove(int index){
            downloads.remove(index);
            if(changeListener != null){
                changeListener.onRemove(index);
            }
    }

    public void cancel(int index){
        DownloadTask download = get(index);
        if (download != null) {
            download.cancel();
        }
    }

    public void cancelById(int id){
        // An unknown id gives null from getById, so nothing is canceled.
        DownloadTask download = getById(id);
        if (download != null) {
            download.cancel();
        }
    }

    public void setChangeListener(ChangeListener changeListener){
        this.changeListener = changeListener;
    }

    public int size(){
        return downloads.size();
    }

    interface ChangeListener{
        void onAdd(int position);
        void onRemove(int position);
    }
}
